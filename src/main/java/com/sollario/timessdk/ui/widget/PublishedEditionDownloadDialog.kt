/*
 * Asks the user whether to download an edition while reading, sliding its dialog box in from and
 * out to the bottom. Both choice handlers let the base dialog act first, then broadcast an
 * OPEN_CUSTOM_VIEW action carrying the choice and the edition GUID through the SDK's action
 * manager. initView colours the download and cancel buttons, passing the config theme colour as
 * the default to mStylingManager.getColor. showView makes the view visible before the base show
 * runs, and the dialog never downloads automatically.
 */
package com.sollario.timessdk.ui.widget

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.widget.DownloadEditionDialog
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class PublishedEditionDownloadDialog
/**
 * View to display dialog to user to ask if they want to download the edition while reading
 */
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null)
    : DownloadEditionDialog(context, attrs) {

    companion object {
    }

    override fun getLayout(): Int {
        return R.layout.widget_published_download_dialog
    }

    // Animations are applied to mDialogBox rather than the whole view, so only the box slides.
    override fun getAnimationTarget(): View {
        return mDialogBox
    }

    override fun getShowAnimation(): Int {
        return R.anim.in_from_bottom
    }

    override fun getHideAnimation(): Int {
        return R.anim.out_to_bottom
    }


    /**
     * @return The typeface style: Typeface.NORMAL, Typeface.BOLD etc
     */
    override fun getTitleTypefaceStyle(): Int { return Typeface.BOLD }

    /**
     * This dialog does not download automatically
     */
    final override fun shouldAutoDownload() = false

    /**
     * Method called once the user has clicked to download the content
     *
     */
    final override fun clickedYes() {
        super.clickedYes()
        // Runs after the base handling, so listeners hear the choice only once the base class has
        // acted on it.
        notifyDownloadChoice(true)
    }

    /**
     * Method called once the user has clicked to not download the content
     *
     */
    final override fun clickedNo() {
        super.clickedNo()
        notifyDownloadChoice(false)
    }

    /**
     * Method to notify UI of user choice
     */
    fun notifyDownloadChoice(isDownloadChecked : Boolean) {
        try {
            // The action is named OPEN_CUSTOM_VIEW with this class's simple name as its source;
            // listeners tell this event apart by the "downloadWhileReading" flag and custom view
            // parameters.
            val action = Action(
                Action.ActionName.OPEN_CUSTOM_VIEW,
                PublishedEditionDownloadDialog::class.java.simpleName
            )
            action.addParam(
                Action.ActionParam.FLAG,
                "downloadWhileReading"
            )
            action.addParam(
                Action.ActionParam.CUSTOM_VIEW,
                "downloadWhileReading"
            )
            // VALUE is true from clickedYes and false from clickedNo.
            action.addParam(
                Action.ActionParam.VALUE,
                isDownloadChecked
            )
            action.addParam(Action.ActionParam.EDITION_GUID, editionGuid)
            val sdkManager = SdkManagerInstance.sdkManager
            // If the SDK manager, its reader manager or its action manager is missing, nobody is
            // notified and no error is raised.
            sdkManager?.readerManager?.actionManager?.notify(action)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
    // Key handed to the base dialog for this prompt's show-prompt user preference, kept separate
    // for the published edition dialog.
    override fun getUserPrefShowPrompt(): String { return "showPublishedDownloadPrompt" }

    /**
     * Sets up the default ui for this dialog
     */
    final override fun initView() {
        super.initView()
        try {
            val sdkManager = SdkManagerInstance.sdkManager
            var colourValue = sdkManager?.configModel?.app?.theme?.primaryColour

            //Try to get the app colour from the config theme
            var appColour: Int? = null
            // A missing or empty theme colour skips parsing, leaving appColour null so the
            // Integer.MAX_VALUE fallback below applies.
            if(colourValue != null && colourValue.length > 0) {
                appColour = ColourUtils.parseColour(colourValue);
            }

            //If there is no theme colour, fall back to Integer.MAX_VALUE
            appColour = appColour ?: Integer.MAX_VALUE

            //Style the download button with the theme colour and the text white by default
            tvYes?.setBackgroundColor(mStylingManager.getColor("reader_text_primary", appColour))
            // The download text uses its own key, reader_text_primary_dark, with -1 as the default
            // rather than the theme colour.
            tvYes?.setTextColor(mStylingManager.getColor("reader_text_primary_dark", Color.WHITE))

            //Tint the cancel button background and text with the theme colour
            tvNo?.let {
                // mutate gives this button its own drawable state, so the tint does not spread to
                // other views that share the same background drawable.
                it.background.mutate().colorFilter = PorterDuffColorFilter(mStylingManager.getColor("reader_text_primary", appColour), PorterDuff.Mode.SRC_ATOP)
                it.setTextColor(mStylingManager.getColor("reader_text_primary", appColour))
            }
        } catch (e : Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Makes this view visible before showing it
     *
     */
    final override fun showView() {
        // Set before super.showView, so the view is already visible when the base show logic runs.
        visibility = View.VISIBLE
        super.showView()
    }
}
