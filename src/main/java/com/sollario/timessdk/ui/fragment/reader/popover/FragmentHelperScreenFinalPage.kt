/*
 * Final page of the helper screens. It adds an exit button that calls finishSdk when tapped and
 * styles that button from the optional buttonStyle in mConfig. It uses the base helper-screen
 * setup and its own layout. Any failure during setup is reported instead of thrown.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.sollario.configlib.model.Font
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.utilities.ColourUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

open class FragmentHelperScreenFinalPage : FragmentHelperScreen() {

    final override fun setupViews(v: View) {
        super.setupViews(v)
        try {
            v.findViewById<AppCompatButton>(R.id.helperScreen_exitButton)?.let {
                it.setOnClickListener {
                    finishSdk()
                }
                // Without a buttonStyle the button keeps its layout styling, and only the click
                // handler is attached.
                content?.buttonStyle?.let { button ->
                    val buttonText = button.text
                    val buttonFont: Font? = button.font
                    val buttonTextColour = button.textColour

                    //Set button styling
                    it.setBackgroundColor(ColourUtils.parseColour(button.backgroundColour))

                    // The font's colour is used when it is non-empty; otherwise textColour is
                    // used. A parsed colour equal to 0 leaves the button's existing text colour.
                    val txtColour = if (!TextUtils.isEmpty(buttonFont?.fontColor)) buttonFont?.fontColor else buttonTextColour
                    ColourUtils.parseColour(txtColour).takeUnless { color -> color == 0 }?.let { color ->
                        it.setTextColor(color)
                    }

                    // Null or empty text keeps the layout's label.
                    if (!TextUtils.isEmpty(buttonText)) {
                        it.text = buttonText
                    }

                    buttonFont?.let { font ->
                        font.fontName?.let { fontName ->
                            if (!TextUtils.isEmpty(fontName)) {
                                it.typeface = SdkManagerInstance.sdkManager?.readerManager?.stylingManager?.getFont(fontName)
                            }
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, "FragmentHelperScreen", t))
        }
    }

    /** Ends the helper screens: the host closes the view named after this class. */
    fun finishSdk() {
        ReaderManagerInstance.getInstance().actionManager.notify(Action(Action.ActionName.CLOSE_VIEW, javaClass.simpleName))
    }

    final override fun getLayout(): Int {
        return R.layout.fragment_reader_helperscreen_finalpage
    }
}
