/*
 * The styling manager: a key's colour is the app's colour resource of that name (night variants
 * follow the theme mode), else the caller's default; fonts are loaded from assets/fonts.
 */
package com.sollario.reader_sdk.component.styling

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

class PSStylingManager(private val context: Context) : IStylingManager {
    private val fonts = HashMap<String, Typeface?>()

    /**
     * Looks the key up as a colour resource of that name in the app's package and reads it through
     * the context, so resource qualifiers such as night mode choose the variant; getIdentifier
     * gives 0 for an unknown name, and null then means the theme does not define the key.
     */
    private fun themeColor(key: String?): Int? {
        key ?: return null
        val id = context.resources.getIdentifier(key, "color", context.packageName)
        return if (id != 0) context.getColor(id) else null
    }

    override fun getColor(key: String?): Int = themeColor(key) ?: 0

    override fun getColor(key: String?, defaultColor: Int): Int = themeColor(key) ?: defaultColor

    /**
     * The overloads without a default leave the view unchanged when the key is undefined, while
     * the ones with a default always set a colour.
     */
    override fun applyBackgroundColor(view: View?, key: String?) {
        themeColor(key)?.let { view?.setBackgroundColor(it) }
    }

    override fun applyBackgroundColor(view: View?, key: String?, defaultColor: Int) {
        view?.setBackgroundColor(getColor(key, defaultColor))
    }

    override fun applyTextColor(view: TextView?, key: String?) {
        themeColor(key)?.let { view?.setTextColor(it) }
    }

    override fun applyTextColor(view: TextView?, key: String?, defaultColor: Int) {
        view?.setTextColor(getColor(key, defaultColor))
    }

    override fun applyImageTint(view: View?, key: String?) {
        themeColor(key)?.let { tint(view, it) }
    }

    override fun applyImageTint(view: View?, key: String?, defaultColor: Int) {
        tint(view, getColor(key, defaultColor))
    }

    override fun applyImageTint(view: View?, key: String?, stateName: String?, defaultColor: Int) {
        // With key "reader_secondary" and stateName "ACTIVE" this tries "reader_secondary_active"
        // first; when that is undefined or stateName is null, it falls back to the key's colour,
        // then to defaultColor.
        tint(view, stateName?.let { themeColor(key + "_" + it.lowercase()) } ?: getColor(key, defaultColor))
    }

    /**
     * An ImageView gets a colour filter and a TextView gets its compound drawables tinted; any
     * other view is left as it is.
     */
    private fun tint(view: View?, color: Int) {
        when (view) {
            is ImageView -> view.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            is TextView -> view.compoundDrawables.forEach { it?.setTint(color) }
        }
    }

    override fun getFont(fontName: String?): Typeface? {
        fontName ?: return null
        // getOrPut treats a stored null as absent, so a font that failed to load is tried again on
        // each call, in turn as named, then with ".ttf", then with ".otf".
        return fonts.getOrPut(fontName) {
            listOf(fontName, "$fontName.ttf", "$fontName.otf").firstNotNullOfOrNull { name ->
                runCatching { Typeface.createFromAsset(context.assets, "fonts/$name") }.getOrNull()
            }
        }
    }
}
