/*
 * Shows the user's bookmarked template pages in a swipeable pager and reacts to app-wide actions
 * while it is on screen. setupViews finds the pager and progress bar, then setupComponents, run
 * once, registers an action observer and a page-change listener and starts loadContentFromDb. That
 * query fetches bookmarked template pages asynchronously and hands them to loadContent, which
 * binds them to the pager on the UI thread and picks the start page from currentPageId. Page
 * selections broadcast a PAGE_CHANGED action filled in by prepareAction, while incoming actions go
 * through actionHandler. The observer is enabled in onResume, disabled in onPause and removed in
 * onDestroy.
 */
package com.sollario.timessdk.ui.fragment.reader.bookmark

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import com.sollario.reader_sdk.component.action.IActionListener
import androidx.transition.TransitionInflater
import androidx.viewpager.widget.ViewPager
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.action.Action.ActionName
import com.sollario.reader_sdk.component.action.Action.ActionParam
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.listener.BaseQueryListener
import com.sollario.reader_sdk.component.`object`.config.PSConfigItemState
import com.sollario.reader_sdk.component.`object`.content.BaseContent
import com.sollario.reader_sdk.component.`object`.content.BaseReaderPage
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.MediaObject
import com.sollario.reader_sdk.component.`object`.content.ReaderEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplateArticle
import com.sollario.reader_sdk.component.`object`.content.template.TemplateEdition
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePage
import com.sollario.reader_sdk.component.reader.PSReaderPager
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.widget.PSImageFeed
import com.sollario.reader_sdk.widget.video.SimpleMediaPlayer
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.adapter.pages.SdkPublishedTemplatesPagesAdapter
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePageFragment
import com.sollario.timessdk.ui.fragment.reader.content.TemplatePdfPage
import com.sollario.timessdk.util.ContentManipUtils
import com.sollario.timessdk.util.IContentDelegate
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R
import java.io.File
import java.io.FileOutputStream

open class BookmarkReader : BaseFragment() {
	
	var readerPager: PSReaderPager? = null
	/**
	 * Id of the page to show or restore: seeded from the "currentpageid" argument, refreshed on
	 * each page selection and in onPause, and matched case-insensitively by loadContent to pick
	 * the start position.
	 */
	var currentPageId: String? = null
	/**
	 * Replaced wholesale by each database result and edited in place when a bookmark is removed,
	 * after which loadContent rebuilds the adapter over it; pager positions index straight into
	 * this list.
	 */
	var pages: MutableList<BaseReaderPage>? = null
	/**
	 * The page under the pager's current item; prepareAction, notifyPageChanged and
	 * sharePageAction all read their page details from it, so it must be updated before they run.
	 */
	var currentPage: TemplatePage? = null
	var pagesAdapter: SdkPublishedTemplatesPagesAdapter? = null
	var progressBar: ProgressBar? = null
	/**
	 * Created once in setupComponents and reused as the key for the enable, disable and remove
	 * calls on the action manager, so replacing it after registration would strand the registered
	 * instance.
	 */
	var actionObserver: IActionListener? = null
	/**
	 * Set only when an OPEN_VIDEO action yields a lightbox player added to the root view; goBack
	 * puts it back and clears it, and onDestroy tears it down.
	 */
	var mediaView: View? = null
	var contentDelegate: IContentDelegate? = null
	
	/**
	 * Gates the handling of bookmark-removal actions in actionHandler; it starts true and nothing
	 * in this class changes it.
	 */
	var isLoaded = true
	
	public override fun getLayout(): Int {
		return R.layout.fragment_template_bookmark
	}
	
	final override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A failure while building the enter transition is reported rather than thrown, so the
		// fragment is still created, just without the transition.
		try {
			val context = requireContext()
			setEnterTransition(TransitionInflater.from(context).inflateTransition(android.R.transition.fade))
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	override fun onDestroy() {
		try {
			//Dismiss event
			val dismissAction = Action(ActionName.CUSTOM_ACTION, javaClass.simpleName)
			// Broadcast before the observer is removed below; actionHandler has no case for
			// CUSTOM_ACTION, so this fragment ignores its own dismissal.
			dismissAction.addParam(ActionParam.CUSTOM_ACTION_NAME, "bookmarksDismissed")
			SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(dismissAction)
			
			//Remove observer
			SdkManagerInstance.sdkManager?.readerManager?.actionManager?.removeObserver(actionObserver)
			
			//Cleanup media if required
			if (mediaView != null) {
				// A player view is destroyed so its playback is released; any other embed is only
				// detached from the root view.
				if (mediaView is SimpleMediaPlayer) {
					(mediaView as SimpleMediaPlayer).onDestroy()
				}
				
				(mRootView as? ViewGroup)?.removeView(mediaView)
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
		
		super.onDestroy()
	}
	
	final override fun onPause() {
		super.onPause()
		try {
			// Keeps the last known id when currentPage is still null, so a later reload lands on
			// the same page.
			currentPageId = currentPage?.id ?: currentPageId
			// Disabling rather than removing keeps the registration, so onResume can re-enable the
			// same instance without adding it twice.
			SdkManagerInstance.sdkManager?.readerManager?.actionManager?.disableObserver(actionObserver)
			
			if (mediaView is SimpleMediaPlayer) {
				(mediaView as SimpleMediaPlayer).mediaPlayer!!.pause()
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	final override fun onResume() {
		super.onResume()
		try {
			SdkManagerInstance.sdkManager?.readerManager?.actionManager?.enableObserver(actionObserver)
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	public override fun setupArguments(arguments: Bundle?) {
		super.setupArguments(arguments)
		try {
			if (arguments != null) {
				// A missing key gives null, which leaves loadContent starting at the first page.
				currentPageId = arguments.getString("currentpageid", null)
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	public final override fun setupComponents() {
		super.setupComponents()
		try {
			//Only running once
			if (mIsFirstLoad) {
				// Clearing the flag first means later calls to setupComponents skip the observer,
				// listener and database load, so none of them is duplicated.
				mIsFirstLoad = false
				
				//Setup our observer
				actionObserver = object : IActionListener {
					override fun handleAction(action: Action?): Boolean {
						actionHandler(action)
						return false
					}
				}
				
				// Registered before the load starts, so removal and open actions can be handled as
				// soon as pages are shown.
				SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addObserver(actionObserver)
				
				//Setup pager listener
				readerPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
					override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
					// This listener exists only if setupViews found readerPager before
					// setupComponents ran; otherwise page changes are never broadcast.
					override fun onPageSelected(position: Int) {
						// The position indexes pages directly, matching the adapter that
						// loadContent built from the same list.
						currentPage = pages?.get(position) as TemplatePage?
						if (currentPage != null) {
							// A null page keeps the previous id, but notifyPageChanged still fires
							// with the new position.
							currentPageId = currentPage!!.id
						}
						notifyPageChanged(position)
					}
					
					override fun onPageScrollStateChanged(state: Int) {}
				})
				
				//Setup our content
				loadContentFromDb()
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	public override fun setupViews(rootView: View?) {
		super.setupViews(rootView)
		if (rootView != null) {
			try {
				//Setup pager
				readerPager = rootView.findViewById(R.id.readerPager)
				
				//Setup progress bar
				progressBar = rootView.findViewById(R.id.progress_bar)
			} catch (t: Throwable) {
				ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
			}
		}
	}
	
	/**
	 * Fills an outgoing action with edition GUID, bookmark state, page number and, for clicked
	 * images, the first article GUID. Values default to the current page; for a bookmark removal
	 * they come from the page named by PAGE_GUID, so the action reports that page as no longer
	 * bookmarked even if another page is on screen.
	 */
	open fun prepareAction(action: Action?) {
		if (action != null) {
			try {
				var editionGuid: String? = currentPage?.editionGuid
				var isBookmarked: Boolean? = currentPage?.isBookmarked()
				var pageNum: Int? = currentPage?.pageNum
				
				when (action.getName()) {
					ActionName.BOOKMARK_REMOVED, ActionName.REMOVE_BOOKMARK -> {
						val params = action.params
						if (params != null) {
							val pageParam = params[ActionParam.PAGE_GUID]
							// PAGE_GUID counts only when present and a String; any other value
							// leaves pageId null and keeps the current page's details.
							val pageId = if (params.containsKey(ActionParam.PAGE_GUID) && pageParam is String) pageParam else null
							
							try {
								var foundPage: BaseReaderPage? = null
								var foundPageIdx = -1
								// An empty or missing id skips the lookup, so the current-page
								// defaults are sent.
								if (pages != null && pageId != null && !pageId.isEmpty()) {
									//Find page and update it's details
									for (p in pages!!) {
										// Matches on pageId, whereas loadContent and scrollToPage
										// match on id.
										if (p.pageId == pageId) {
											foundPage = p
											break
										}
									}
									
									if (foundPage != null) {
										foundPageIdx = if (pages != null) pages!!.indexOf(foundPage) else -1
										if (foundPageIdx >= 0) {
											// Flags the entry in the shared list as not
											// bookmarked, so later reads of that page see the
											// removal.
											pages?.get(foundPageIdx)?.setIsBookmarked(false)
										}
										
										editionGuid = foundPage.editionGuid
										isBookmarked = false
										pageNum = foundPage.pageNum
									}
								}
							} catch (t: Throwable) {
								// A failure here is only printed; the parameters below are still
								// added from whatever values were set by then.
								t.printStackTrace()
							}
						}
					}
					
					else -> {
					}
				}
				
				action.addParam(ActionParam.EDITION_GUID, editionGuid)
				// isBookmarked true gives ACTIVE; false, or null when there is no current page,
				// gives DEFAULT.
				action.addParam(ActionParam.IS_BOOKMARKED_STATE, if (isBookmarked == true) PSConfigItemState.ITEM_STATE.ACTIVE else PSConfigItemState.ITEM_STATE.DEFAULT)
				action.addParam(ActionParam.IS_BOOKMARKED, isBookmarked)
				action.addParam(ActionParam.PAGE_NUM, pageNum)
				
				//Add the first article guid as page guid when triggered from a clicked image
				val actionParams =
					action.params
				if (actionParams != null) {
					if (actionParams.containsKey(ActionParam.CUSTOM_VIEW)) {
						val param = actionParams[ActionParam.CUSTOM_VIEW]
						if (param is String) {
							// Only a CUSTOM_VIEW of exactly "clickedImage" triggers this, and it
							// overwrites any PAGE_GUID the caller set with the current page's
							// first article GUID.
							if (!TextUtils.isEmpty(param) && "clickedImage" == param) {
								action.addParam(ActionParam.PAGE_GUID, currentPage?.articles?.get(0)?.articleGuid)
							}
						}
					}
				}
			} catch (t: Throwable) {
				ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
			}
		}
	}
	
	/**
	 * Requests pages of type "template" flagged as bookmarked; the progress bar stays visible
	 * until loadContent finishes a non-empty load.
	 */
	open fun loadContentFromDb() {
		try {
			showProgress()
			val options = ContentOptions()
			options.pageType = "template"
			options.bookmarked = true
			ReaderManagerInstance.getInstance().bookmarkManager?.getAllBookmarks(options, object : Observer<Any?> {
				override fun onChanged(content: Any?) {
					try {
						// A non-list result keeps the previous pages, yet loadContent still runs,
						// so a null list at this point closes the screen.
						if (content is List<*>) {
							pages = content as MutableList<BaseReaderPage>
						}
						
						loadContent()
					} catch (t: Throwable) {
						ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
					}
				}
			})
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	/**
	 * Rebuilds the adapter on every call, after both the first database load and each bookmark
	 * removal, and does all view work through submitOnUiThread.
	 */
	public override fun loadContent() {
		// Nothing is shown before the bookmarks are read (the first call comes with the view).
		if (pages == null) return
		PSThreadManager.getInstance().submitOnUiThread {
			try {
				//Setup adapters
				pagesAdapter = SdkPublishedTemplatesPagesAdapter(contentDelegate, pages, childFragmentManager, readerPager)
				// The adapter is attached before the empty check, so the pager is emptied even
				// when the screen then backs out.
				readerPager?.adapter = pagesAdapter
				
				//Finish the activity as there are no bookmarks to show
				if (pages.isNullOrEmpty()) {
					// With no bookmarks left the screen backs out, and hideProgress and
					// onLoadFinished are skipped.
					activity?.onBackPressed()
					return@submitOnUiThread
				}
				
				//Get the starting page
				var pageIdx = 0
				if (!TextUtils.isEmpty(currentPageId)) {
					// With page ids A, B, C and currentPageId "b", idx is 1; an unknown id leaves
					// pageIdx at 0.
					val idx = pages!!.indexOfFirst { it.id.equals(currentPageId, ignoreCase = true) }
					if (idx >= 0) {
						pageIdx = idx
					}
				}
				
				//Update our current page
				currentPage = pages!![pageIdx] as TemplatePage?
				currentPageId = currentPage?.id
				
				//Make sure we get the right starting position
				readerPager?.currentItem = pageIdx
				// Setting the current item after the new adapter is attached moves the pager to
				// the restored page instead of the adapter's first page.
				readerPager?.invalidate()
				// The app hears of the start page as of a swipe, so its bars follow it.
				notifyPageChanged(pageIdx)
				
				hideProgress()
				onLoadFinished()
			} catch (t: Throwable) {
				ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
			}
		}
	}
	
	/**
	 * Subclass hook, called only after a non-empty load has set the start page and hidden the
	 * progress bar.
	 */
	open fun onLoadFinished() {
	}
	
	fun showProgress() {
		try {
			// The visibility check skips posting when the bar is already visible; the change
			// itself is posted to the view's queue, so it is applied on the UI thread.
			if (progressBar != null && progressBar!!.visibility != View.VISIBLE) {
				if (progressBar != null) {
					progressBar!!.post { progressBar?.visibility = View.VISIBLE }
				}
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	fun hideProgress() {
		try {
			// Same pattern as showProgress: post only when the bar is not already GONE.
			if (progressBar != null && progressBar!!.visibility != View.GONE) {
				if (progressBar != null) {
					progressBar!!.post { progressBar?.visibility = View.GONE }
				}
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	/**
	 * Builds a PAGE_CHANGED action from currentPage, which onPageSelected (or loadContent, for the
	 * start page) updates just before calling this, adds publication, first-article and position
	 * details, and broadcasts it.
	 */
	fun notifyPageChanged(position: Int) {
		try {
			val action = Action(ActionName.PAGE_CHANGED, javaClass.simpleName)
			prepareAction(action)
			
			// The publication name is looked up from the GUID only when the page has one.
			if (currentPage != null && currentPage!!.pubGuid != null) {
				action.addParam(ActionParam.PUBLICATION_GUID, currentPage!!.pubGuid)
				action.addParam(ActionParam.PUBLICATION_NAME, SdkManagerInstance.sdkManager?.readerManager?.getPublicationNameFromGuid(currentPage!!.pubGuid))
			}
			
			//Do we currently have articles
			if (currentPage != null && currentPage!!.articles != null && !currentPage!!.articles.isEmpty()) {
				// BOOKMARK carries the first article's GUID and is set only when the page has
				// articles.
				action.addParam(ActionParam.BOOKMARK, currentPage?.articles?.get(0)?.articleGuid)
			}
			
			action.addParam(ActionParam.PAGE_INDEX, position)

			SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	/**
	 * Shares the page under the pager's current item, and only when its fragment is a template or
	 * PDF page and either a resource flag allows every page type or the page was originally a
	 * "templateArticle". A page with full articles shares its first article's headline and link;
	 * otherwise the page's name and a page link are shared.
	 */
	fun sharePageAction(action: Action?) {
		try {
			// Without a pager, position 0 is used.
			val existingFragment = pagesAdapter?.getExistingFragment(if (readerPager != null) readerPager!!.currentItem else 0)
			if (existingFragment is TemplatePageFragment || existingFragment is TemplatePdfPage) {
				if (resources.getBoolean(R.bool.flags_reader_allowShareAllPageTypes) || currentPage?.originalTemplateName?.equals("templateArticle") == true) {
					val editionDownloaded = SdkManagerInstance.sdkManager?.isEditionDownloaded(currentPage?.editionGuid) ?: false
					
					val edition: ReaderEdition? = contentDelegate?.getEdition() as TemplateEdition?
					val articles = currentPage?.getFullArticles()
					val article: TemplateArticle?
					
					//Share article if it's an article page if not then share page
					article = articles?.firstOrNull()
					
					if (article != null) {
						// The headline with "<br />" as a space is both the share text and the
						// cached image's file name.
						val share = article.headline?.replace("<br />", " ")

						//Setup share link
						val shareLink = if (ReaderManagerInstance.getInstance().securityManager.isLoggedIn && NetworkUtils.isNetworkAvailable(context)) {
							article.uniqueId
						} else if (!TextUtils.isEmpty(article.shareLink)) {
							article.shareLink
						} else {
							// uniqueId is preferred, and id is used when it is empty.
							val articleId = if (TextUtils.isEmpty(article.uniqueId)) article.id else article.uniqueId
							
							var articleLink = getString(R.string.defaults_sharing_articleLink)
							// Each {{{token}}} in the template is replaced and missing values
							// become empty strings; a template "{{{urlMask}}}/a/{{{articleId}}}"
							// with mask "m" and id "42" becomes "m/a/42".
							articleLink = articleLink.replace("{{{urlMask}}}", SdkManagerInstance.sdkManager?.readerManager?.sharingManager?.urlMask ?: "")
							articleLink = articleLink.replace("{{{articleId}}}", articleId!!)
							articleLink = articleLink.replace("{{{pageId}}}", currentPage?.id ?: "")
							articleLink = articleLink.replace("{{{editionId}}}", currentPage?.editionGuid ?: "")
							articleLink = articleLink.replace("{{{shortcode}}}", contentDelegate?.getAppId() ?: "")
							articleLink
						}
						
						//Setup image
						val shareImageUrl = SdkManagerInstance.sdkManager?.getShareImageUrl(article.images?.getOrNull(0)?.image, article.images?.getOrNull(0)?.imageSmall, editionDownloaded, edition?.editionGuid)
						
						// The image URL comes from the first article image's full and small
						// variants; a null URI from cacheImageForShare shares without an image.
						ReaderManagerInstance.getInstance().sharingManager.share(activity, share, "", shareLink, cacheImageForShare(edition?.editionGuid, share, shareImageUrl), mRootView)
					} else {
						// Falls back from displayName to name to pageNum; if all are null,
						// toString yields the text "null".
						val share = (currentPage?.displayName ?: currentPage?.name ?: currentPage?.pageNum).toString()
						
						var shareLink = getString(R.string.defaults_sharing_pageLink)
						shareLink = shareLink.replace("{{{urlMask}}}", SdkManagerInstance.sdkManager?.readerManager?.sharingManager?.urlMask ?: "")
						shareLink = shareLink.replace("{{{pageId}}}", currentPage?.id ?: "")
						shareLink = shareLink.replace("{{{editionId}}}", currentPage?.editionGuid ?: "")
						shareLink = shareLink.replace("{{{shortcode}}}", contentDelegate?.getAppId() ?: "")
						
						//Setup image
						val shareImageUrl = currentPage?.image
						
						// The page id serves as the cached image's file name here.
						ReaderManagerInstance.getInstance().sharingManager.share(activity, share, "", shareLink, cacheImageForShare(edition?.editionGuid, currentPage?.id, shareImageUrl), mRootView)
					}
				}
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	/**
	 * Copies an already cached edition image into the app cache directory and returns a content
	 * URI for it. Returns null when thumbnails are disabled by the resource flag, the URL is
	 * empty, the edition is not found, or any step throws.
	 */
	fun cacheImageForShare(editionId: String?, fileName: String?, imageUrl: String?): Uri? {
		try {
			if (!resources.getBoolean(R.bool.flags_disable_sharePageThumbnail) && imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
				// A null editionId is looked up as an empty string.
				val edition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.let {
					it.findEditionByGuid(editionId ?: "", it.findEditionsModel(null, editionId))
				}
				if (edition != null) {
					// The bytes are read from disk, from the edition's persistent directory plus
					// the hashed URL name, and never downloaded here.
					val imageFileName = SdkManagerInstance.sdkManager?.readerManager?.cacheManager?.getHashedName(imageUrl)
					val persistantPath = SdkManagerInstance.sdkManager?.readerManager?.pathManager?.getPersistentDirFor(edition.publicationGuid, edition.editionGuid, edition.templateGuid)
					val data = SdkManagerInstance.sdkManager?.readerManager?.cacheManager?.getCachedBytesFromDisk(persistantPath + imageFileName, false)
					
					//Get mime type from the first byte of the data
					var mimeType = (ContentManipUtils.mimeTypes as Map<*, *>)[data?.get(0)] as String?
					if (mimeType == null) {
						// A missing or unrecognised first byte falls back to a generic binary
						// type.
						mimeType = "application/octet-stream"
					}
					
					// The file name is fileName followed directly by the mime type string, and the
					// URI below repeats exactly that name after the package name, so the file and
					// URI stay in step.
					// The file takes the type's extension (image/jpeg gives .jpeg); the type itself
					// holds a '/' and can't be part of a file name.
					val fileType = "." + mimeType.substringAfter('/')
					val imagePath = context?.cacheDir.toString() + File.separator + fileName + fileType
					
					// Any write failure lands in the catch, which reports it and returns null.
					FileOutputStream(File(imagePath)).use { outfile ->
						outfile.write(data)
						outfile.flush()
					}
					
					return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context?.packageName + "/" + fileName + fileType)
				}
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
		
		return null
	}
	
	fun goBack() {
		try {
			// Does nothing unless a lightbox media view is held.
			if (mediaView != null) {
				//Remove from current display
				if (mediaView?.getParent() is ViewGroup) {
					(mediaView!!.getParent() as ViewGroup).removeView(mediaView)
				}
				
				//Add back to the view we originally removed it from.
				val originalParent = mediaView?.getTag(R.id.tag_metaItem)
				// The original parent is read from the tag_metaItem tag; the view was detached
				// above because a view can have only one parent, and addView would throw
				// otherwise.
				if (originalParent is ViewGroup) {
					originalParent.addView(mediaView)
				}
				
				// Fullscreen is switched off on the player's controls once it is back inline.
				if (mediaView is SimpleMediaPlayer && (mediaView as SimpleMediaPlayer).mediaControls != null) {
					(mediaView as SimpleMediaPlayer).mediaControls?.setFullscreenStatus(false)
				}
				
				// Clearing the tag and field drops the references to the old parent and player, so
				// onDestroy then finds nothing to tear down.
				mediaView?.setTag(R.id.tag_metaItem, null)
				mediaView = null
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	fun scrollToPage(pageId: String?) {
		try {
			if (!TextUtils.isEmpty(pageId)) {
				if (pages != null && !pages!!.isEmpty()) {
					// Matches id exactly and is case-sensitive, unlike loadContent; an empty id,
					// an empty list or an unknown id leaves the pager where it is.
					val positionIdx = pages?.indexOfFirst {
						it.id == pageId
					} ?: -1
					
					if (positionIdx != -1) {
						readerPager?.setCurrentItem(positionIdx)
					}
				}
			}
		} catch (t: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
		}
	}
	
	/**
	 * Handles actions that reach the enabled observer. Returns true for OPEN_URI, OPEN_EMAIL and
	 * OPEN_VIDEO even when nothing was launched, and false for removals, galleries and everything
	 * else; the observer in setupComponents discards this result.
	 */
	fun actionHandler(action: Action?): Boolean {
		if (action != null) {
			try {
				if (action.getName() != null) {
					when (action.getName()) {
						ActionName.OPEN_URI -> {
							val params =
								action.params
							if (params != null) {
								if (params[ActionParam.URI] is String) {
									// The URI must be a non-empty String; a String MIME_TYPE is
									// attached when present.
									val uri = params[ActionParam.URI] as String?
									if (!TextUtils.isEmpty(uri)) {
										val intent = Intent(Intent.ACTION_VIEW)
										val mimeType =
											if (params[ActionParam.MIME_TYPE] is String) params[ActionParam.MIME_TYPE] as String? else null
										if (mimeType != null) {
											// setDataAndType is needed because Intent.setData
											// alone clears any type, and setType alone clears the
											// data.
											intent.setDataAndType(Uri.parse(uri), mimeType)
										} else {
											intent.setData(Uri.parse(uri))
										}
										
										startActivity(intent)
									}
								}
							}
							return true
						}
						
						ActionName.OPEN_EMAIL -> {
							val params =
								action.params
							if (params != null) {
								if (params[ActionParam.EMAIL] is String) {
									val email = params[ActionParam.EMAIL] as String?
									val subject = params[ActionParam.TITLE] as? String
									// Subject and content are optional and become null when absent
									// or not Strings.
									val content = params[ActionParam.CONTENT] as? String
									if (!TextUtils.isEmpty(email)) {
										ReaderManagerInstance.getInstance().sharingManager.email(activity, email, subject, content)
										return true
									}
								}
							}
							return true
						}
						
						ActionName.OPEN_VIDEO -> {
							val params =
								action.params
							if (params != null) {
								if (params[ActionParam.MEDIA_OBJECT] is MediaObject) {
									val mediaObject = params[ActionParam.MEDIA_OBJECT] as MediaObject
									// Only VIMEO and VIDEO media types are handled; any other type
									// is ignored.
									if (mediaObject.mediaType.equals("VIMEO", ignoreCase = true)) {
										val target = mediaObject.target
										val targetUrl = target.replace("http://", "").replace("tel://", "").replace("https://", "")
										if (!TextUtils.isEmpty(targetUrl)) {
											val embedded = getString(R.string.urls_vimeo)
											
											val vimeoVideoUrl = embedded.replace("{{{ID}}}", targetUrl)
											val intent = Intent(Intent.ACTION_VIEW)
											val mimeType =
												if (params[ActionParam.MIME_TYPE] is String) params[ActionParam.MIME_TYPE] as String? else null
											if (mimeType != null) {
												intent.setDataAndType(Uri.parse(vimeoVideoUrl), mimeType)
											} else {
												intent.setData(Uri.parse(vimeoVideoUrl))
											}
											
											startActivity(intent)
											return true
										}
									} else if (mediaObject.mediaType.equals("VIDEO", ignoreCase = true)) {
										if (ReaderManagerInstance.getInstance() != null && ReaderManagerInstance.getInstance().embeddingManager != null) {
											// The embed is added over the root view and kept in
											// mediaView for goBack and onDestroy; when no embed is
											// built, the target is opened with an external view
											// intent.
											mediaView = ReaderManagerInstance.getInstance().embeddingManager.getLightboxVideoPlayerEmbed(context, mediaObject)
											if (mediaView != null) {
												(mRootView as? ViewGroup)?.addView(mediaView)
												return true
											} else {
												val target = mediaObject.target
												if (!TextUtils.isEmpty(target)) {
													startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
													return true
												}
											}
										} else {
											val target = mediaObject.target
											if (!TextUtils.isEmpty(target)) {
												startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
												return true
											}
										}
									}
								}
							}
							return true
						}
						
						ActionName.BOOKMARK_REMOVED, ActionName.REMOVE_BOOKMARK -> {
							val params = action.params
							if (params != null) {
								val pageParam = params[ActionParam.PAGE_GUID]
								val pageId = if (params.containsKey(ActionParam.PAGE_GUID) && pageParam is String) pageParam else null
								// The removed page is dropped from the list, and the pager is
								// rebuilt only when the page is found.
								if (isLoaded) {
									//Find related page and remove the page from current view and notify request source
									var foundPage: BaseReaderPage? = null
									var foundPageIdx = -1
									if (pages != null) {
										for (p in pages!!) {
											if (p.pageId == pageId) {
												foundPage = p
												break
											}
										}
										
										if (foundPage != null) {
											foundPageIdx = if (pages != null) pages!!.indexOf(foundPage) else -1
											if (foundPageIdx >= 0) {
												// Removes the page from the shared list in place, so
												// loadContent below rebuilds the adapter without it.
												pages?.removeAt(foundPageIdx)
											}
											
											if (pages != null && !pages!!.isEmpty()) {
												// The current page moves only when the removed page
												// was the one on screen; otherwise loadContent
												// restores the same page by id.
												if (foundPage.id == currentPage?.id) {
													//Keep the index inside the list when the last page was removed
													val idx =
														Math.min(Math.max(foundPageIdx, 0), pages!!.size - 1)
													currentPage = pages?.get(idx) as TemplatePage?
													currentPageId = if (currentPage != null) currentPage!!.id else null
												}
												
												loadContent()
												//Continue to the relevant pages
											} else {
												//Finish the activity as there are no bookmarks to show
												activity?.onBackPressed()
											}
										}
									}
								}
							}
						}
						
						// Requests the feed at the media object's target and shows the returned
						// items in an image gallery.
						ActionName.OPEN_GALLERY -> if (action.params != null) {
							val mediaObject = action.getParam(ActionParam.MEDIA_OBJECT)
							if (mediaObject is MediaObject) {
								val target = mediaObject.target
								ReaderManagerInstance.getInstance().contentManager.getFeed(target, object : BaseQueryListener<Any?>() {
									override fun onSuccess(action: ActionName, headers: MutableMap<String?, String?>, response: Any?) {
										super.onSuccess(action, headers, response)
										// Only a FEED response builds the gallery; any other
										// action name is reported as a failed gallery load.
										if (action == ActionName.FEED) {
											try {
												if (response is List<*>) {
													// The gallery is built on the UI thread from a copy
													// of the response list, with a resource flag
													// choosing vertical layout.
													activity?.runOnUiThread {
														val itemList = ArrayList(response as List<BaseContent?>)
														
														//Image Feed not required to re-add the image as it will be in the list passed in
														PSImageFeed().setItems(target, itemList, resources.getBoolean(R.bool.flags_reader_enableVerticalGallery), false)
													}
												}
											} catch (t: Throwable) {
												ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
											}
										} else {
											ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, RuntimeException("Unable to load gallery")))
										}
									}
									
									override fun onFailure(action: ActionName, errorCode: Int, cause: Throwable?) {
										ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, cause))
									}
								})
							}
						}
						
						else -> {
						}
					}
				}
			} catch (t: Throwable) {
				ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, t))
			}
		}
		
		return false
	}
}
