/*
 * Shows a video popover for one helper screen. The base player fragment plays the video, and this
 * subclass adds a title and a scrollable description taken from a HelperScreen record. The record
 * arrives through setupArguments under "arg_popup", and setupViews looks up the detail views.
 * setupComponents then styles the title and caption from the configured fonts and fills them from
 * the record, so it depends on both earlier steps having run. The details scroll view is reset to
 * the top by scrollToTop after setup and after an orientation change. Page views are sent as an
 * analytics action and, behind a FirebaseApp check, written as a Crashlytics log line.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.content.res.Configuration
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.brightcove.player.event.EventListener
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sollario.configlib.model.HelperScreen
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentHelperScreenBrightcovePlayer : FragmentBrightcovePlayer() {

    /**
     * Set only in setupArguments, and only when the "arg_popup" parcel is a HelperScreen. It stays
     * null otherwise, and setupComponents then leaves the title and caption as the layout has
     * them.
     */
    var helperScreen: HelperScreen? = null
    /**
     * The title and scroll views are looked up inside detailsContainer, so both stay null when the
     * helperScreen_itemDetails container is not in the layout.
     */
    var titleView: TextView? = null
    var detailsContainer: ViewGroup? = null
    var detailsScrollView: ScrollView? = null

    final override fun getLayout(): Int {
        return R.layout.fragment_reader_helpscreen_brightcove
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        // Read before super runs, so the comparison uses the orientation recorded before this
        // change. A configuration change that keeps the same orientation skips the scroll reset.
        val hasScreenChanged = (mCurrentOrientation != newConfig.orientation)
        super.onConfigurationChanged(newConfig)
        if (hasScreenChanged) {
            try {
                scrollToTop()
            } catch (ex: Exception) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
            }
        }
    }

    final override fun onPageViewed() {
        try {
            ReaderManagerInstance.getInstance().actionManager.notify(createPageViewedAction())
            if (!FirebaseApp.getApps(ReaderManagerInstance.getInstance().applicationContext).isEmpty()) {
                // helperScreen may be null here; string concatenation then logs the title as
                // "null".
                FirebaseCrashlytics.getInstance().log(javaClass.simpleName + ".onPageViewed: " + helperScreen?.title)
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /** Builds the page-viewed analytics action  */
    final override fun createPageViewedAction(): Action {
        val action = Action(Action.ActionName.PAGE_VIEWED, javaClass.simpleName)
        // mContent comes from the base player fragment. The event name is fixed, so every helper
        // video reports the same screen name.
        action.addParam(Action.ActionParam.CONTENT, mContent)
        action.addParam(Action.ActionParam.EVENT_NAME, "screen.Video.VideoView")
        return action
    }

    fun scrollToTop() {
        try {
            detailsScrollView?.let {
                // The scroll runs 500 ms later on the view's message queue instead of at once.
                // When no scroll view was found, nothing is scheduled.
                it.postDelayed({
                    it.fullScroll(View.FOCUS_UP)
                }, 500)
            }
        } catch (ex: java.lang.Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {
            args?.let {
                // super runs first so the base player reads its own arguments. A missing key, or a
                // parcel of another type, leaves helperScreen unchanged.
                if (it.containsKey("arg_popup")) {
                    it.getParcelable<Parcelable>("arg_popup")?.let { parcel ->
                        if (parcel is HelperScreen) {
                            helperScreen = parcel
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            // Errors in this class's setup steps are tagged with the base class name rather than
            // this class's simple name.
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "FragmentBrightcovePlayer", t))
        }
    }

    final override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            view?.let {
                detailsContainer = it.findViewById(R.id.helperScreen_itemDetails)
                titleView = detailsContainer?.findViewById(R.id.image_title)
                detailsScrollView = detailsContainer?.findViewById(R.id.image_details_scroll)
            }

            // One listener handles both full-screen events and recomputes visibility from
            // m360Video's state each time. The view is visible while mIsExiting or isInFullScreen
            // is true, and gone otherwise.
            val playerFSListener = EventListener {
                m360Video?.let { video ->
                    video.visibility = if (video.mIsExiting || video.isInFullScreen) View.VISIBLE else View.GONE
                }
            }
            videoView?.addListener("enterFullScreen", playerFSListener)
            videoView?.addListener("exitFullScreen", playerFSListener)
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "FragmentBrightcovePlayer", t))
        }
    }

    final override fun setupComponents() {
        super.setupComponents()
        try {
            // Fonts come from the SDK's styling manager, which may be null; a null manager assigns
            // a null typeface.
            val stylingManager = SdkManagerInstance.sdkManager?.readerManager?.stylingManager
            //Style title and description textviews
            SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.styleSettings?.let { styleSettings ->
                styleSettings.fonts?.let { fontConfig ->
                    //Set title styling
                    if (fontConfig.containsKey(TemplateConsts.TemplateFonts.FONT_TITLE)) {
                        //Get font
                        val fontTitle = fontConfig[TemplateConsts.TemplateFonts.FONT_TITLE]
                        if (fontTitle != null) {
                            val typefaceName = fontTitle.fontName
                            titleView?.let { titleText ->
                                val fontColor = ColourUtils.parseColour(fontTitle.fontColor)
                                // The title colour goes through the reader styling manager, which
                                // receives the "reader_text_primary" key and the parsed config
                                // colour together.
                                ReaderManagerInstance.getInstance().stylingManager.applyTextColor(titleText, "reader_text_primary", fontColor)
                                if (!TextUtils.isEmpty(typefaceName)) {
                                    titleText.typeface = stylingManager?.getFont(typefaceName)
                                }
                                val fontSize = fontTitle.fontSize
                                // A size of zero or less keeps the layout's size. A positive size
                                // is applied in sp, so 18 sets textSize to 18f.
                                if (fontSize > 0) {
                                    titleText.textSize = fontSize.toFloat()
                                }
                            }
                        }
                    }
                    if (fontConfig.containsKey(TemplateConsts.TemplateFonts.FONT_DESCRIPTION)) {
                        //Get font
                        val fontDescription = fontConfig[TemplateConsts.TemplateFonts.FONT_DESCRIPTION]
                        if (fontDescription != null) {
                            val typefaceName = fontDescription.fontName
                            // Follows the same steps as the title, except that the colour is
                            // applied last, after typeface and size.
                            captionView?.let { captionText ->
                                val fontColor = ColourUtils.parseColour(fontDescription.fontColor)
                                if (!TextUtils.isEmpty(typefaceName)) {
                                    captionText.typeface = stylingManager?.getFont(typefaceName)
                                }
                                val fontSize = fontDescription.fontSize
                                if (fontSize > 0) {
                                    captionText.textSize = fontSize.toFloat()
                                }
                                ReaderManagerInstance.getInstance().stylingManager.applyTextColor(captionText, "reader_text_primary", fontColor)
                            }
                        }
                    }
                }
            }

            helperScreen?.let { screen ->
                //Update UI
                titleView?.let {
                    // A null or empty title hides the title view and sets its text to the empty
                    // string. Any other title makes the view visible.
                    var title = screen.title
                    val visibility: Int
                    if (TextUtils.isEmpty(title)) {
                        title = ""
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                    }
                    titleView?.text = title
                    titleView?.visibility = visibility
                }

                captionView?.let {
                    // The description is assigned even when null. LinkMovementMethod makes any
                    // link spans in it respond to taps.
                    it.text = screen.description
                    captionView?.setMovementMethod(LinkMovementMethod.getInstance())
                }
            }
            // Called after the text is filled, so the delayed scroll acts on the populated
            // details.
            scrollToTop()
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "FragmentBrightcovePlayer", t))
        }
    }
}
