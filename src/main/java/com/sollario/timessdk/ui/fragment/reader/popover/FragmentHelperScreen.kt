/*
 * Displays one helper screen from the configuration: a title, a description with links and an
 * image, over a background colour, all taken from the HelperScreen content held by the image base
 * class. setupViews styles the title and description views with fonts, colours and sizes from the
 * extended style settings. loadContent fills those views and picks an image for the device type
 * and orientation. onConfigurationChanged reruns loadContent, so rotating a phone swaps between
 * the portrait and landscape images. Page-view actions carry the event name "screen.Helper", and
 * all failures are reported under the class name instead of being thrown.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.content.res.Configuration
import android.graphics.Typeface
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import com.sollario.configlib.model.ExtendedStyleSettings
import com.sollario.configlib.model.Font
import com.sollario.configlib.model.HelperScreen
import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.sollario.utilities.DeviceUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentHelperScreen : FragmentImageAbstract<HelperScreen>() {

    /**
     * Kept from setupViews, which replaces it on every call; it is null when the reader settings
     * have no extended style settings.
     */
    var styleSettings: ExtendedStyleSettings? = null

    final override fun createPageViewedAction(): Action {
        val action = super.createPageViewedAction()
        action.addParam(Action.ActionParam.EVENT_NAME, "screen.Helper")
        return action
    }

    override fun getLayout(): Int {
        return R.layout.fragment_reader_helperscreen;
    }

    final override fun loadContent() {
        try {
            val content = content
            // With no content, nothing is filled, not even the background.
            if (content != null) {

                val textColour = content.textColour
                val backgroundColour = content.backgroundColour

                val intBackgroundColour = ColourUtils.parseColour(backgroundColour)
                // The content's background and text colours go through the styling manager under
                // the "reader_primary" and "reader_text_primary" keys, not directly onto the
                // views.
                ReaderManagerInstance.getInstance().getStylingManager()?.applyBackgroundColor(mRootView, "reader_primary", intBackgroundColour)

                if (titleView != null) {

                    var title = content.title
                    var visibility = View.VISIBLE
                    // A null or empty title becomes "" and the view is set to GONE, so it takes no
                    // space instead of leaving a blank line.
                    if (TextUtils.isEmpty(title)) {
                        title = ""
                        visibility = View.GONE
                    }
                    titleView?.setText(title)
                    var intColour = ColourUtils.parseColour(textColour);
                    ReaderManagerInstance.getInstance().getStylingManager()?.applyTextColor(titleView, "reader_text_primary", intColour);

                    titleView?.setVisibility(visibility)
                }

                if (descriptionView != null) {
                    descriptionView?.setText(content.description)
                    var intColour = ColourUtils.parseColour(textColour);
                    ReaderManagerInstance.getInstance().getStylingManager()?.applyTextColor(descriptionView, "reader_text_primary", intColour);

                    // LinkMovementMethod makes link spans in the description clickable and lets
                    // the text scroll.
                    descriptionView?.setMovementMethod(LinkMovementMethod.getInstance());
                }

                if (imageView != null) {
                    var imageUrl: String? = null

                    // Image choice: tablets always get tabletImageUrl, whatever the orientation.
                    // Phones get portraitImageUrl in portrait and landscapeImageUrl in any other
                    // orientation, including undefined.
                    if (DeviceUtils.isTablet(context)) {
                        imageUrl = content.tabletImageUrl
                    } else {

                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            imageUrl = content.portraitImageUrl
                        } else {
                            imageUrl = content.landscapeImageUrl
                        }
                    }

                    // With an empty URL, no load is started.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        var options = ImageOptions()
                        options.placeholder = ReaderManagerInstance.getInstance().getImageManager().getPlaceholderDrawable()
                        // The URL is tagged on the view under tag_imageUrl before loading. The
                        // image manager's placeholder is passed in the options, and
                        // ImageLoadCallback receives the load result.
                        imageView?.setTag(com.sollario.reader_sdk.R.id.tag_imageUrl, imageUrl)
                        ReaderManagerInstance.getInstance().getImageManager().loadImage(imageView, imageUrl, options, ImageLoadCallback())
                    }
                }
            }
        } catch (th: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "FragmentHelperScreen", th))
        }
    }

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The reload reapplies the colours and the title visibility as well as choosing the image
        // again.
        loadContent();
    }

    override fun setupViews(root: View) {
        super.setupViews(root)

        try {
            var fontSize: Float
            var fontColourString: String?
            var fontColourInt: Int
            var fontName: String?
            var font: Typeface? = null
            var fonts: Map<TemplateConsts.TemplateFonts, Font>?

            var stylingManager = SdkManagerInstance.sdkManager?.readerManager?.getStylingManager()

            styleSettings = SdkManagerInstance.sdkManager?.configModel?.appStyle?.readerSettings?.extendedStyleSettings
            // With no extended style settings or no font map, both views keep their layout
            // styling.
            if (styleSettings != null) {
                fonts = styleSettings?.fonts
                if (fonts != null) {
                    if (fonts.containsKey(TemplateConsts.TemplateFonts.FONT_TITLE)) {
                        var titleFont = fonts[TemplateConsts.TemplateFonts.FONT_TITLE]
                        if (titleFont != null) {
                            // A null font name becomes "", which the isEmpty check below treats as
                            // a reason to keep the current typeface.
                            fontName = titleFont.fontName ?: "";

                            var view = titleView;

                            if (view != null) {

                                fontColourString = titleFont.fontColor;
                                fontColourInt = ColourUtils.parseColour(fontColourString)
                                // Each property applies on its own terms: the colour only when
                                // ColourUtils gives a non-zero value, the typeface only with a
                                // non-empty name, and the size only when it is positive.
                                if (fontColourInt != 0) {
                                    view.setTextColor(fontColourInt);
                                }
                                if (!TextUtils.isEmpty(fontName)) {
                                    font = stylingManager?.getFont(fontName);
                                    view.setTypeface(font);
                                }
                                fontSize = titleFont.fontSize
                                if (fontSize > 0) {
                                    // setTextSize(float) takes scaled pixels, so a configured size
                                    // of 18 becomes 18sp.
                                    view.setTextSize(fontSize)
                                }
                            }
                        }
                    }

                    // The description is styled the same way from FONT_DESCRIPTION, whether or not
                    // a title font exists.
                    if (fonts.containsKey(TemplateConsts.TemplateFonts.FONT_DESCRIPTION)) {
                        var descriptionFont = fonts[TemplateConsts.TemplateFonts.FONT_DESCRIPTION]
                        if (descriptionFont != null) {
                            fontName = descriptionFont.fontName ?: "";

                            var view = descriptionView

                            if (view != null) {

                                fontColourString = descriptionFont.fontColor;
                                fontColourInt = ColourUtils.parseColour(fontColourString);
                                if (fontColourInt != 0) {
                                    view.setTextColor(fontColourInt);
                                }
                                if (!TextUtils.isEmpty(fontName)) {
                                    font = stylingManager?.getFont(fontName);
                                    view.setTypeface(font);
                                }
                                fontSize = descriptionFont.fontSize;
                                if (fontSize > 0) {
                                    view.setTextSize(fontSize);
                                }
                            }
                        }
                    }
                }
            }
        } catch (th: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "FragmentHelperScreen", th));
        }
    }
}
