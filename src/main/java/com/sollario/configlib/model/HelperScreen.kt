/*
 * A helper screen of the config, shown on first use: title, description, colours, the picture for
 * tablets, portrait and landscape phones, and the style of its button (the last screen's exit
 * button). Handed to its fragment in a Bundle.
 */
package com.sollario.configlib.model

import android.os.Parcel
import android.os.Parcelable
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import java.io.Serializable

class HelperScreen : Parcelable, Serializable {
    var title: String? = null
    var description: String? = null
    var textColour: String? = null
    var backgroundColour: String? = null
    var tabletImageUrl: String? = null
    var portraitImageUrl: String? = null
    var landscapeImageUrl: String? = null
    var buttonStyle: ButtonStyle? = null

    class ButtonStyle : Serializable {
        var text: String? = null
        var font: Font? = null
        var textColour: String? = null
        var backgroundColour: String? = null
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<HelperScreen> {
            override fun createFromParcel(source: Parcel): HelperScreen = source.readSerializable() as HelperScreen

            override fun newArray(size: Int): Array<HelperScreen?> = arrayOfNulls(size)
        }
    }

    /** The video a video helper screen plays (null for a picture screen). */
    var video: TemplateVideo? = null
}
