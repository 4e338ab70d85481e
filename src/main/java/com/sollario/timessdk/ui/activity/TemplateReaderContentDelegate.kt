/*
 * Gives the reader edition data, layout sizes, section details and placeholder images, all read
 * from the TemplateReaderActivity passed in. Height and offset queries combine the activity's
 * toolbar height for a page with the visible height of its footer or header bar. Section lookups
 * go through the reader fragment or, when bookmarks are shown, through the bookmark reader.
 * Placeholder images are encoded once and cached in activity fields, so later calls return the
 * stored string. Several methods catch any Throwable, report it to ReaderManager and return null.
 */
package com.sollario.timessdk.ui.activity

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
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.util.IContentDelegate
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import java.io.ByteArrayOutputStream

class TemplateReaderContentDelegate
 constructor(private val activity: TemplateReaderActivity) : IContentDelegate
 {

     override fun getEdition(): PageCollection? {
         return activity.getCurrentEdition()
     }

     // Returns -1 when there is no reader fragment or it holds no page groups; otherwise the index
     // comes from the page groups' own id lookup.
     override fun getPageGroupIndex(id: String?): Int {
         activity.let {
             val fragment = TemplateReaderActivity.readerFragmentOf(it)
             if (fragment != null && fragment.getPageGroups() != null && !fragment.getPageGroups().isEmpty()) {
                 return fragment.getPageGroups().getIndexForId(id)
             }
         }
         return -1
     }

     // Takes the larger of the toolbar height (asked for with false) and the footer bar height.
     // The footer counts as 0 when it is absent or not visible. For example, a toolbar of 56 and a
     // visible footer of 48 give 56; a hidden footer gives the toolbar value alone.
     override fun getPageHeight(page: TemplatePage?): Int {
         //1. check for visible toolbar
         activity.let {
             val navBarHeight = activity.getToolbarHeightForPage(page, false)

             @Suppress("IfThenToElvis")
             val footerHeight = TemplateReaderActivity.footerNavBarOf(it)?.run {
                 if (visibility == View.VISIBLE) height else 0
             } ?: 0

             return navBarHeight.coerceAtLeast(footerHeight)
         }
     }

     // Uses the same larger-value rule as getPageHeight, but asks for the toolbar height with true
     // and compares it with the header bar, mHeaderNavBar.
     override fun getPageHeightWithNavBar(page: TemplatePage?): Int {
         activity.let {
             val navBarHeight = activity.getToolbarHeightForPage(page, true)

             @Suppress("IfThenToElvis")
             val headerHeight =  TemplateReaderActivity.headerNavBarOf(it)?.run {
                 if (visibility == View.VISIBLE) height else 0
             } ?: 0

             return navBarHeight.coerceAtLeast(headerHeight)
         }
     }

    // Unlike getPageHeight, this does not take the larger value. Any toolbar height of 0 or more
    // is returned as is. Only a negative result, such as -1, falls through to the footer height,
    // which is 0 when the footer is missing or hidden.
    override fun getPageHeightFallback(page: TemplatePage?): Int? {
        activity.run {
            val navBarHeight = getToolbarHeightForPage(page, false)
            if(navBarHeight > -1) {
                return navBarHeight
            }
            @Suppress("IfThenToElvis")
            val footerHeight = TemplateReaderActivity.footerNavBarOf(this)?.run {
                if (visibility == View.VISIBLE) height else 0
            } ?: 0
            return footerHeight
        }
    }

     // Header-side counterpart of getPageHeightFallback. A toolbar height of 0 or more is returned
     // directly; otherwise the visible header bar height, or 0, is used. For example, -1 with a
     // visible header of 64 gives 64.
     override fun getPageOffset(page: TemplatePage?): Int? {
         //Check current nav bar visibility
         activity.let {
             val navBarHeight = activity.getToolbarHeightForPage(page, true)
             if(navBarHeight > -1) {
                return navBarHeight
             }
             @Suppress("IfThenToElvis")
             val headerHeight =  TemplateReaderActivity.headerNavBarOf(it)?.run {
                 if (visibility == View.VISIBLE) height else 0
             } ?: 0

            return headerHeight
         }
     }

     // Finds the section whose name equals the current page's section string. Returns null when
     // there is no fragment, the page is not a TemplatePage, no section matches, or any step
     // throws.
     override fun getCurrentSection(): TemplateSection? {
         activity.let {
             try {
                 if (!it.bookmarksShown) {
                     val fragment = TemplateReaderActivity.readerFragmentOf(it)
                     if (fragment != null) {
                         val templatePage = fragment.getCurrentPage()
                         if (templatePage is TemplatePage) {
                             // The cast expects the current edition to be a TemplateEdition; any
                             // exception here is caught below and null is returned.
                             val templateEdition = it.getCurrentEdition() as TemplateEdition
                             return templateEdition.templateSections.firstOrNull { section -> section.name.equals(templatePage.section) }
                         }
                     }
                 } else {
                     // In bookmark mode the matched section is not returned as is. A new
                     // TemplateSection is built whose title comes from the mycontent string
                     // resource, with its {{{sectionName}}} placeholder replaced by the matched
                     // section's name.
                     val fragment = it.bookmarkReader
                     if (fragment!=null) {
                         val templatePage = fragment.currentPage
                         if (templatePage!=null) {
                             val templateEdition = it.getCurrentEdition() as TemplateEdition
                             val templateSection = templateEdition.templateSections.firstOrNull { section -> section.name.equals(templatePage.section) }
                             if (templateSection!=null) {
                                 //Replace name with My Content
                                 val mySection = TemplateSection()
                                 mySection.name = (it.getString(R.string.browser_mycontent_sectionTitle)).replace("{{{sectionName}}}", templateSection.name)
                                 // The page colour is wrapped as an rgb() string, so "255, 0, 0"
                                 // becomes "rgb(255, 0, 0)"; a null or empty colour falls back to
                                 // black.
                                 if (!TextUtils.isEmpty(templatePage.sectionColour)) {
                                     mySection.colour = "rgb(${templatePage.sectionColour})"
                                 }else {
                                     mySection.colour = "rgb(0, 0, 0)"
                                 }
                                 return mySection
                             }
                         }
                     }
                 }
             } catch (e: Throwable) {
                 ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReaderActivity.popupTag(), e))
                 return null
             }
         }
         return null
     }
    
     // The action is not interpreted here; only its params are passed on to the activity's
     // standalone fragment.
     override fun applyAction(action: Action?) {
         action?.params?.let { activity.showStandaloneFragment(it) }
     }

    override fun getAppId(): String? {
        // Null when the config model or its app entry is not set.
        return activity.configModel?.app?.appId
    }

     // A non-empty placeholderImageBase64 is treated as the cached result. Otherwise the bitmap
     // is decoded from the transparent gallery drawable if it is not yet held, then compressed as
     // PNG, which keeps its transparency. It is then Base64-encoded with the DEFAULT flag, which
     // wraps lines, and stored back in placeholderImageBase64 so the work runs once.
     override fun getPlaceholderImageBase64(): String? {
         activity.run {
             try {
                 if (!placeholderImageBase64.isNullOrEmpty()) {
                     return placeholderImageBase64
                 }else {
                     if (placeholderBitmap == null) placeholderBitmap = BitmapFactory.decodeResource(resources, R.drawable.image_gallery_transparent)
                     val byteArrayOutputStream = ByteArrayOutputStream()
                     placeholderBitmap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                     val byteArray = byteArrayOutputStream.toByteArray()
                     placeholderImageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
                     return placeholderImageBase64
                 }
             } catch (e: Throwable) {
                 ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReaderActivity.popupTag(), e))
                 return null
             }
         }
     }

     // Same caching scheme as getPlaceholderImageBase64, using videoPlaceholderBitmap decoded
     // from the video drawable and cached in videoPlaceholderImageBase64.
     override fun getVideoPlaceholderImageBase64(): String? {
         activity.run {
             try {
                 if (!videoPlaceholderImageBase64.isNullOrEmpty()) {
                     return videoPlaceholderImageBase64

                 }else {
                     if (videoPlaceholderBitmap == null) videoPlaceholderBitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.video_transparent)
                     val byteArrayOutputStream = ByteArrayOutputStream()
                     videoPlaceholderBitmap?.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                     val byteArray = byteArrayOutputStream.toByteArray()
                     videoPlaceholderImageBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT)
                     return videoPlaceholderImageBase64
                 }
             } catch (e: Throwable) {
                 ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, TemplateReaderActivity.popupTag(), e))
                 return null
             }
         }
     }
     // Looks up the editions model holding the edition, with null as the first argument, and
     // returns its first edition; null without the SDK manager, its editions manager or a model.
     override fun getPublishedEdition(editionGuid: String?): PublishedEdition? {
         activity.sdkManager?.publishedEditionsManager?.let {
             val model = it.findEditionsModel(null, editionGuid)
             return model?.editions?.firstOrNull()
         }
         return null
     }

 }
