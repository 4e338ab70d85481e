/*
 * Customises the bookmarks list so that template pages, popup pages and reader pages each show a
 * suitable thumbnail, title and time stamp. The overrides getContentImageUrl, getContentTimeStamp
 * and getContentTitle check the content type, hand template pages to the two private helpers, and
 * otherwise fall back to the base adapter.
 * getItemViewType and getLayout work as a pair: article-style template pages get view type 3,
 * which getLayout turns into the feed-article layout. Editions are looked up in editionsByGuid by
 * edition guid.
 * Published editions are read from editionCache under a key made of the edition guid plus the
 * epoch pub date.
 */
package com.sollario.psreadersdkcontainer.adapter

import android.net.Uri
import android.text.Html
import android.text.TextUtils
import android.widget.TextView
import app.views.ArchiveCallbacks
import com.sollario.reader_sdk.IReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.downloads2.IEndpointManager
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.PopupPage
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateImage
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import com.sollario.reader_sdk.component.styling.IStylingManager
import com.sollario.readerui.component.adapter.BookmarksAdapter
import com.sollario.readerui.component.viewholder.BookmarkViewHolder
import com.sollario.readerui.component.viewholder.ContentViewHolder
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.sdk.SdkManager
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.util.Calendar
import java.util.Date

/**
 * Only the callbacks are passed on; the base adapter's other two constructor arguments are always
 * null.
 */
open class SollaRioBookmarksAdapter(callbacks: ArchiveCallbacks) : BookmarksAdapter(callbacks, null, null) {

    //Published editions, keyed by edition guid and pub date
    @JvmField
    val editionCache: HashMap<String?, PublishedEdition> = HashMap<String?, PublishedEdition>()

    //Get thumbnail
    override fun getEditionMap(): MutableMap<String?, PublishedEdition>? = editionCache

    final override fun getContentImageUrl(content: BaseContent): String? {
        // Template pages take their thumbnail from handleTemplatePageThumbnail, which never
        // returns null but may return an empty string; every other content type keeps the base
        // result.
        if (content is TemplatePage) {
            return handleTemplatePageThumbnail(content)
        }
        return super.getContentImageUrl(content)
    }

    //Time stamp (if applicable)
    final override fun getContentTimeStamp(content: BaseContent): String? {
        // Template pages take their time stamp from handleTemplatePageTimeStamp; other types keep
        // the base behaviour.
        if (content is TemplatePage) {
            return handleTemplatePageTimeStamp(content)
        }
        return super.getContentTimeStamp(content)
    }

    //Feed/Editon title
    final override fun getContentTitle(content: BaseContent): String? {
        // Article template pages use the first article's headline. Other template pages use the
        // ReaderEdition name found in editionsByGuid, popup pages use their decoded name, and other reader
        // pages use the edition's publication name. Any case that finds nothing falls through to
        // the base getContentTitle.
        if (content is TemplatePage) {
            //If article, use headline
            if (content.originalTemplateName == "templateArticle"
                || content.originalTemplateName == "templateMultiArticles"
            ) {
                // Only the first article is considered; an empty list, a null first article or a
                // null headline all fall back to super.getContentTitle.
                val articles: List<TemplateArticle?>? =
                    content.fullArticles
                if (articles != null && articles.isNotEmpty()) {
                    val article: TemplateArticle? = articles.get(0)
                    if (article != null && article.headline != null) {
                        return article.headline
                    }
                }
            } else if (editionsByGuid?.containsKey(content.editionGuid) == true) {
                // The containsKey check also covers a null editionsByGuid. An entry that is not a
                // ReaderEdition falls through to the base title.
                val edition: PageCollection? = editionsByGuid?.get(content.editionGuid)
                if (edition is ReaderEdition) {
                    return edition.name
                }
            }
        } else if (content is PopupPage) {
            // displayName takes priority over name; if both are null, the base title is used.
            var name: String? = content.displayName
            if (name == null) {
                name = content.name
            }
            if (name != null) {
                name = Html.fromHtml(name, 0).toString()
                // Decoding a second time unwraps text that was escaped twice, so "&amp;amp;"
                // becomes "&amp;" after the first pass and "&" after the second.
                name = Html.fromHtml(name, 0).toString()
                return name
            }
        } else if (content is BaseReaderPage) {
            //Return the publication name of the page's edition
            if (editionsByGuid?.containsKey(content.editionGuid) == true) {
                val edition: PageCollection? = editionsByGuid?.get(content.editionGuid)
                if (edition is ReaderEdition) {
                    return edition.publicationName
                }
            }
        }
        return super.getContentTitle(content)
    }

    //Bind time stamp color to match timestamp
    final override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        // The base binding runs first, so the time stamp view already holds its text colour when
        // the tint is read from it.
        super.onBindViewHolder(holder, position)
        try {
            if (holder is BookmarkViewHolder) {
                val stylingManager: IStylingManager? = ReaderManagerInstance.getInstance().stylingManager
                if (stylingManager != null) {
                    val timeStamp: TextView? = holder.timeStamp
                    // The tint uses the view's current text colour so the icon matches the time
                    // stamp; when the view is missing, 0 is passed.
                    stylingManager.applyImageTint(
                        timeStamp,
                        "reader_icon_primary",
                        timeStamp?.currentTextColor ?: 0
                    )
                }
            }
        } catch (e: Throwable) {
            // A styling failure is only printed, so it never stops the row from binding.
            e.printStackTrace()
        }
    }

    //Bind the title text
    final override fun bindTitle(holder: ContentViewHolder?, content: BaseContent) {
        try {
            // The title comes from super.getContentTitle, not from the override above, so headlines, edition
            // names and popup names never reach this view; holders that are not BookmarkViewHolder
            // get no title.
            if (holder is BookmarkViewHolder) {
                holder.contentTitle?.setText(super.getContentTitle(content))
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    final override fun getItemViewType(position: Int): Int {
        // Every item is assumed to be a BaseContent; any other type would fail this cast.
        val content: BaseContent = items.get(position) as BaseContent
        if (content is TemplatePage) {
            // Both article templates map to view type 3; all other template pages use type 1, and
            // non-template content keeps the base type.
            if (content.originalTemplateName == "templateArticle"
                || content.originalTemplateName == "templateMultiArticles"
            ) {
                return 3
            } else {
                return 1
            }
        } else {
            return super.getItemViewType(position)
        }
    }

    final override fun getLayout(viewType: Int): Int {
        // Only view type 3 gets a layout of its own here; every other type uses the base mapping.
        if (viewType == 3) {
            return R.layout.ps_item_bookmark_feedarticle
        } else {
            return super.getLayout(viewType)
        }
    }

    /**
     * Handle the editions thumbnails.
     *
     * @param content
     * @return
     */
    private fun handleTemplatePageThumbnail(content: TemplatePage): String? {
        // dataUrl is filled only while it is still empty, which sets the priority order: webview
        // thumbnail, article lead asset, first article video, first article image, page jpg
        // endpoint, and finally the page thumbnail URL.
        var dataUrl: String? = null

        // The value named encrypted comes from isEditionDownloaded for the page's edition guid, is
        // false when there is no SDK manager, and is passed to every getImageUrl call below.
        val encrypted: Boolean =
            SdkManagerInstance.sdkManager?.isEditionDownloaded(content.getEditionGuid()) ?: false

        //Check page type
        if (content.originalTemplateName == "templateWebview") {
            //get thumbnail url
            dataUrl = content.thumbnailUrl
        } else if (content.originalTemplateName == "templateArticle"
            || content.originalTemplateName == "page_pdf" || content.originalTemplateName == "replica_pdf_page"
        ) {
            //Check whether we have an article
            if (content.fullArticles != null && content.fullArticles.size > 0) {
                //Get article
                val article: TemplateArticle? = content.fullArticles.get(0)
                // When the first article is null, all article lookups are skipped and only the
                // page fallbacks below remain.
                if (article != null) {
                    //Check if we have a thumbnail url given by the page already
                    if (TextUtils.isEmpty(dataUrl)) {
                        //Temporary value placeholders
                        var largeImageStr: String?
                        var smallImageStr: String?
                        val leadAsset: IContent? = article.getLeadAsset()

                        //Check if we have a lead asset
                        if (leadAsset is TemplateImage) {
                            //Get lead asset, image
                            largeImageStr = leadAsset.getImage()
                            smallImageStr = leadAsset.getImageSmall()

                            // Both the large and small image strings, the encrypted value and the
                            // edition guid go to getImageUrl; the result is null when SdkManagerInstance.sdkManager
                            // is null.
                            dataUrl = SdkManagerInstance.sdkManager?.getImageUrl(
                                largeImageStr,
                                smallImageStr,
                                encrypted,
                                content.getEditionGuid()
                            )
                        } else if (leadAsset is TemplateVideo) {
                            //Get lead asset, image
                            largeImageStr = leadAsset.getVideoImageUrl()
                            smallImageStr = leadAsset.getVideoImageUrlSmall()

                            dataUrl = SdkManagerInstance.sdkManager?.getImageUrl(
                                largeImageStr,
                                smallImageStr,
                                encrypted,
                                content.getEditionGuid()
                            )
                        } else {
                            // A missing lead asset, or one that is neither an image nor a video,
                            // leaves no URL, so the article's video and image lists are tried
                            // next.
                            dataUrl = null
                        }

                        //Check if we have a lead asset url to use
                        if (TextUtils.isEmpty(dataUrl)) {
                            //Check if we have a video thumbnail
                            val videos = article.videos
                            val images = article.images
                            // Videos are checked before images, and only the first entry of each
                            // list is used.
                            if (videos != null && videos.size > 0) {
                                val sdkManager: SdkManager? =
                                    SdkManagerInstance.sdkManager
                                dataUrl = sdkManager?.getImageUrl(
                                    (article.videos.get(0) as TemplateVideo).getVideoImageUrl(),
                                    (article.videos.get(0) as TemplateVideo).getVideoImageUrlSmall(),
                                    encrypted,
                                    content.getEditionGuid()
                                )
                            } else if (images != null && images.size > 0) {
                                //No video, check for image to use as thumb
                                val sdkManager: SdkManager? =
                                    SdkManagerInstance.sdkManager
                                dataUrl = sdkManager?.getImageUrl(
                                    (article.images.get(0) as TemplateImage).getImage(),
                                    (article.images.get(0) as TemplateImage).getImageSmall(),
                                    encrypted,
                                    content.getEditionGuid()
                                )
                            }
                        }
                    }
                }
            }
        }
        //Fall back to the page image, then to the page's own thumbnail
        if (TextUtils.isEmpty(dataUrl)) {
            // A non-empty iOS pid wins over the page thumbnail URL, even when no endpoint manager
            // is available.
            if (!TextUtils.isEmpty(content.getIosPid())) {
                var uri: Uri? = null
                val readerManager: IReaderManager? = SdkManagerInstance.sdkManager?.readerManager
                val endpointManager: IEndpointManager? = readerManager?.getEndpointManager()
                if (endpointManager != null) {
                    // The page's own encrypted flag is used here, not the value from isEditionDownloaded.
                    uri = endpointManager.getPageJpgEndpoint(
                        content.getIosPid(),
                        content.isEncrypted(),
                        0L
                    )
                }
                dataUrl = uri?.toString()
            } else if (!TextUtils.isEmpty(content.getThumbnailUrl())) {
                dataUrl = content.getThumbnailUrl()
            }
        }
        // A null result is turned into an empty string, so callers never get null from this
        // helper.
        return dataUrl ?: ""
    }

    /**
     * Handle the time stamp display.
     *
     * @param content
     * @return
     */
    private fun handleTemplatePageTimeStamp(content: TemplatePage): String? {
        //Check whether we have a date
        if (!TextUtils.isEmpty(content.date)) {
            // The page's own date wins. It is formatted by formatDate, and when that gives null, or there
            // is no SDK manager, the raw date string is returned.
            val sdkManager: SdkManager? = SdkManagerInstance.sdkManager
            val dateStr: String? = sdkManager?.formatDate(content.getDate())
            if (dateStr != null) {
                return dateStr
            }
            return content.getDate() ?: ""
        } else {
            var edition: PageCollection? = null
            // With no page date, the edition is found in editionsByGuid by edition guid; a null
            // editionsByGuid or an unknown guid goes straight to the article fallback.
            edition = editionsByGuid?.get(content.editionGuid)

            if (edition != null) {
                //If a feed item - start with the edition
                if (edition is TemplateEdition) {
                    //Attempt to pull the edition from the Publdhed Editions by edition guid and pub date - from what we know for sure, we can only generate the start of the date in Epoch
                    val cacheKey: String? =
                        (content.getEditionGuid() + edition.getEpochPubDate())
                    // For example, guid "abc" with epoch pub date 1000 gives the key "abc1000", so
                    // the cache only hits when it is filled with the same concatenation.
                    val publishedEdition: PublishedEdition? =
                        if ((editionCache.containsKey(cacheKey))) editionCache.get(cacheKey) else null
                    if (publishedEdition == null) {
                        //Fall back to the Epoch date - though the format may vary from Epoch format on Feed - We cannot verify as we cannot guarantee that we will have the correct edition data
                        val cal: Calendar = Calendar.getInstance()
                        // With no cached edition, the epoch pub date is formatted by outputDateFormat and
                        // returned directly. The collection date and article fallbacks below are
                        // never reached for a TemplateEdition with no cache entry.
                        cal.setTimeInMillis(edition.getEpochPubDate())
                        return outputDateFormat?.format(cal.getTime())
                    } else {
                        val dateStr: String = publishedEdition.date
                        try {
                            // The published edition date is parsed by inputDateFormat and reformatted
                            // by outputDateFormat; a null parse result falls through to the collection
                            // date below.
                            val date: Date? = inputDateFormat?.parse(dateStr)
                            if (date != null) {
                                return outputDateFormat?.format(date)
                            }
                        } catch (t: Throwable) {
                            try {
                                //Make a full edition date and so that we can parse it in the case that the archive does not return a compatible format
                                val dt: String = dateStr.split(" - ")
                                    .get(0)
                                // "22nd June - Morning" splits to "22nd June", then "nd " is
                                // replaced, leaving "22 June" for secondInputDateFormat to parse.
                                val dComp: Date? = secondInputDateFormat?.parse(
                                    dt.replace("th ", " ").replace("nd ", " ")
                                        .replace("rd ", " ").replace("st ", " ")
                                )
                                if (dComp != null) {
                                    return outputDateFormat?.format(dComp)
                                }
                            } catch (t2: Throwable) {
                                //Could not handle this case
                            }
                        }
                    }
                }

                //As backup and for non edition content
                if (!TextUtils.isEmpty(edition.date)) {
                    // Non-template editions and failed parses use the collection's date through formatDate,
                    // with the raw date as a fallback.
                    val sdkManager: SdkManager? = SdkManagerInstance.sdkManager
                    val dateStr: String? =
                        sdkManager?.formatDate(edition.getDate())
                    if (dateStr != null) {
                        return dateStr
                    }
                    return edition.getDate() ?: ""
                }
            }
            //Final Backup - from article
            val articles: List<TemplateArticle?>? = content.fullArticles
            // As a last resort, the first article's publishDatetime is formatted by formatDate; otherwise
            // the raw value is returned, or an empty string.
            val articleCount: Int = if (articles != null) articles.size else 0
            if (articleCount > 0) {
                val article: TemplateArticle? = content.fullArticles?.get(0)
                val sdkManager: SdkManager? = SdkManagerInstance.sdkManager
                val dateStr: String? = sdkManager?.formatDate(article?.publishDatetime)
                if (dateStr != null) {
                    return dateStr
                }
                return article?.publishDatetime ?: "" //Non null return
            }
        }
        // Reached only when there is no page date, no usable edition date and no articles.
        return super.getContentTimeStamp(content)
    }
}
