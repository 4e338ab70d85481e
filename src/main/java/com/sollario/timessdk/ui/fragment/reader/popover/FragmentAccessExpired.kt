/*
 * A popover fragment that shows an access-expired notice made of a title, a description and an OK
 * button. setupArguments stores two strings from the argument bundle, setupViews finds the three
 * views, and setupComponents fills and styles them from the SDK's reader style settings and app
 * theme. setupComponents only touches views that setupViews has already found, so that order
 * matters. Every step catches any Throwable and reports it through ReaderManager.reportError
 * instead of letting it escape the fragment lifecycle.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import listeners.PositionClickListener

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.sollario.configlib.util.TemplateConsts
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentAccessExpired : FragmentWorking() {

    /**
     * content becomes the title text and popup the description text. Both stay null when the
     * bundle lacks the key, and the layout's own text is then kept.
     */
    var popup: String? = null
    var descriptionView: AppCompatTextView? = null
    var okButton: AppCompatButton? = null

    final override fun getLayout(): Int = R.layout.fragment_access_expired

    final override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {
            args?.let {
                // The safe cast gives null for a missing key or a non-String value, so a wrongly
                // typed argument clears the field instead of throwing.
                content = it.get("arg_content") as? String
                popup = it.get("arg_popup") as? String
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun setupComponents() {
        super.setupComponents()
        try {
            val sdkManager = SdkManagerInstance.sdkManager
            val styleSettings = sdkManager?.configModel?.appStyle?.readerSettings?.styleSettings
            // Any null along the chain (no SDK instance, config, settings or font entry)
            // short-circuits, so the font name passed on may be null.
            val headlineFont = sdkManager?.readerManager?.stylingManager?.getFont(styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_HEADLINE)?.fontName)
            val descriptionFont = SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.getFont(styleSettings?.fonts?.get(TemplateConsts.TemplateFonts.FONT_DESCRIPTION)?.fontName)

            val primaryColor = ColourUtils.parseColour(SdkManagerInstance.sdkManager?.configModel?.app?.theme?.primaryColour)

            //Set content
            titleView?.let {
                // Null or empty text leaves the layout's default text in place, and a null font
                // leaves the default typeface.
                if (!TextUtils.isEmpty(content)) it.text = content
                if (null != headlineFont) it.typeface = headlineFont
            }

            descriptionView?.let {
                if (!TextUtils.isEmpty(popup)) it.text = popup
                if (null != descriptionFont) it.typeface = descriptionFont
            }

            okButton?.let {
                it.setBackgroundColor(primaryColor)

                it.setOnClickListener(PositionClickListener(this, 28))
            }

        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            view?.let {
                // titleView is declared in the superclass and is assigned here, together with this
                // class's own two views.
                titleView = it.findViewById(R.id.accessExpired_title)
                descriptionView = it.findViewById(R.id.accessExpired_description)
                okButton = it.findViewById(R.id.accessExpired_okButton)
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    interface IClickHandler
}
