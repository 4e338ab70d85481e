/*
 * Gives reader content the layout values and assets it needs, taken from an
 * EditionsWithToolbarFragment. It provides toolbar and header heights, the current section, page
 * group index, app key, a published-edition lookup, and placeholder images. Height lookups prefer
 * a per-template configured height scaled by the SDK scale, and fall back to the measured height
 * of the visible view. The placeholder images are cached on the fragment as Base64 PNG strings.
 * Errors are reported and then resolve to null or to the fallback.
 */
package com.sollario.timessdk.ui.fragment.withtoolbar

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Base64
import android.view.View
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateSection
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.util.IContentDelegate
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.io.ByteArrayOutputStream

class FragmentContentDelegate(val fragment: EditionsWithToolbarFragment) : IContentDelegate {

    override fun getPageHeight(page: TemplatePage?): Int {
        // getToolbarHeight returns a number on every path, so this assertion does not fail.
        return getPageHeightFallback(page)!!
    }

    override fun getPlaceholderImageBase64(): String? {
        try {
            // A cached string is returned at once, so decoding and compression run only while the
            // cache is empty.
            if (!TextUtils.isEmpty(fragment.placeholderImageBase64)) {
                return fragment.placeholderImageBase64
            }

            // The bitmap is decoded once and kept on the fragment for later calls.
            if (fragment.placeholderBitmap == null) {
                fragment.placeholderBitmap = BitmapFactory.decodeResource(
                    fragment.resources,
                    R.drawable.image_gallery_transparent
                )
            }
            val baos = ByteArrayOutputStream()
            fragment.placeholderBitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val imageBytes: ByteArray = baos.toByteArray()
            // If no bitmap was produced, the byte array is empty and so is the cached string,
            // which makes the next call try again.
            fragment.placeholderImageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)

            return fragment.placeholderImageBase64
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    throwable
                )
            )
        }
        return null
    }

    override fun getEdition(): PageCollection? {
        return fragment.mReaderFragment?.pageCollection
    }

    override fun getCurrentSection(): TemplateSection? {
        try {
            // In bookmark mode, a new section is built from the bookmark reader's current page.
            // Its name fills {{{sectionName}}} in browser_mycontent_sectionTitle, e.g. a title of
            // "My {{{sectionName}}}" with section "Sports" gives "My Sports".
            if (fragment.bookmarkMode) {
                val page = fragment.bookmarkReader?.currentPage
                page?.also {
                    (fragment.mReaderFragment?.pageCollection as TemplateEdition).templateSections.firstOrNull { section ->
                        section.name.equals(it.section)
                    }?.also { section ->
                        TemplateSection().apply {
                            name = fragment.getString(R.string.browser_mycontent_sectionTitle)
                                .replace("{{{sectionName}}}", section.name)
                            if (!TextUtils.isEmpty(it.sectionColour)) {
                                // A sectionColour of "255, 0, 0" becomes "rgb(255, 0, 0)"; an
                                // empty one falls back to black.
                                colour = "rgb(${it.sectionColour})"
                            } else {
                                colour = "rgb(0, 0, 0)"
                            }
                            // Returns the new section from getCurrentSection, not the matched
                            // edition section.
                            return this
                        }
                    }
                }
            } else {
                (fragment.mReaderFragment?.currentPage as? TemplatePage)?.also { page ->
                    return (fragment.mReaderFragment?.pageCollection as TemplateEdition).templateSections.firstOrNull {
                        // Gives the edition's section whose name matches the current page's
                        // section, or null when none matches or the page is not a TemplatePage.
                        it.name.equals(page.section)
                    }
                }
            }
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    FragmentContentDelegate::class.java.simpleName,
                    throwable
                )
            )
        }

        return null
    }

    override fun getPageGroupIndex(id: String?): Int {
        // A null reader throws here, outside any catch.
        return fragment.mReaderFragment.getPageGroups().getIndexForId(id)
    }

    override fun getPageHeightWithNavBar(page: TemplatePage?): Int {
        return getPageOffset(page)!!
    }

    override fun applyAction(action: Action?) {
        // A null action throws here, outside any catch.
        fragment.showStandaloneFragment(action!!.params)
    }

    override fun getPageHeightFallback(page: TemplatePage?): Int? {
        try {
            // Without a template name no config is consulted and the measured toolbar height is
            // used.
            if (!TextUtils.isEmpty(page?.originalTemplateName)) {
                fragment.resolveFooterToolbar(page)?.let { config ->
                    config.height?.apply {
                        if (this == 0) {
                            return 0
                        }
                        // The config height is scaled and truncated, e.g. 45 at scale 1.5 gives
                        // 67; with no SDK instance the scale is 1.
                        return (this * (SdkManagerInstance.sdkManager?.scale ?: 1f)).toInt()
                    }
                }
            }
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    FragmentContentDelegate::class.java.simpleName,
                    throwable
                )
            )
        }

        // The fallback is the toolbar's measured height, used only while it is visible; a hidden
        // or missing toolbar gives 0.
        return fragment.mFooterNavBar.takeIf { it != null && it.visibility == View.VISIBLE }?.run {
            return fragment.mFooterNavBar?.height ?: 0
        } ?: 0
    }

    override fun getPageOffset(page: TemplatePage?): Int? {
        try {
            if (!TextUtils.isEmpty(page?.originalTemplateName)) {
                // Unlike getToolbarHeight, the config is looked up by template name rather than by
                // page.
                fragment.resolveHeaderToolbar(page?.originalTemplateName)?.let { config ->
                    config.height?.apply {
                        if (this == 0) {
                            return 0
                        }
                        return (this * (SdkManagerInstance.sdkManager?.scale ?: 1f)).toInt()
                    }
                }
            }
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    FragmentContentDelegate::class.java.simpleName,
                    throwable
                )
            )
        }

        // The fallback is the header bar's measured height, or 0 when it is hidden or missing.
        return fragment.mHeaderNavBar.takeIf { it != null && it.visibility == View.VISIBLE }?.run {
            return fragment.mHeaderNavBar?.height ?: 0
        } ?: 0
    }

    override fun getAppId(): String? {
        return fragment.configModel?.app?.appKey
    }

    override fun getPublishedEdition(editionGuid: String?): PublishedEdition? {
        return fragment.sdkManager
                ?.publishedEditionsManager?.findEditionsModel(null, editionGuid)?.editions?.first()
    }

    override fun getVideoPlaceholderImageBase64(): String? {
        try {
            if (!TextUtils.isEmpty(fragment.videoPlaceholderImageBase64)) {
                return fragment.videoPlaceholderImageBase64
            }

            // Works the same way as getPlaceholderImage, with its own cached bitmap and string.
            if (fragment.videoPlaceholderBitmap == null) {
                fragment.videoPlaceholderBitmap = BitmapFactory.decodeResource(
                    fragment.resources,
                    R.drawable.video_transparent
                )
            }
            val baos = ByteArrayOutputStream()
            fragment.videoPlaceholderBitmap?.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val imageBytes: ByteArray = baos.toByteArray()
            fragment.videoPlaceholderImageBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT)

            return fragment.videoPlaceholderImageBase64
        } catch (throwable: Throwable) {
            ReaderManager.reportError(
                ContentException(
                    ContentException.Reason.EXCEPTION,
                    javaClass.simpleName,
                    throwable
                )
            )
        }
        return null
    }

}
