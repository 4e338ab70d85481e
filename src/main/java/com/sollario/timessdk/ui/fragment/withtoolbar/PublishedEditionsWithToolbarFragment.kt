/*
 * Opens published editions in a template reader and manages the loading screen and download
 * progress shown while an edition is fetched. Edition lists for the browser come from the
 * published editions manager, online by request or offline from its cached model. loadContent and
 * openBrowsable pick the edition to show and either reuse the open reader, load a copy already on
 * disk, or download the edition behind a loading screen. Every download path ends in
 * loadCurrentEditionContent, whose completion hides the loading screen and the footer progress
 * bar. loadingScreenShown is set by showLoadingScreen and cleared by hideLoadingScreen, and
 * showNavBar reads it.
 */
package com.sollario.timessdk.ui.fragment.withtoolbar

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.transition.EditionsBrowserCallback

import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.content.ContentOptions
import com.sollario.reader_sdk.component.content.IContentManager
import com.sollario.reader_sdk.component.listener.IBrowsable
import com.sollario.reader_sdk.component.listener.ReaderLoadListener
import com.sollario.reader_sdk.component.`object`.config.IConfigNavigationBar
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.IContent
import com.sollario.reader_sdk.component.`object`.content.PageCollection
import com.sollario.reader_sdk.component.`object`.content.template.TemplatePullout
import com.sollario.reader_sdk.component.threading.PSThreadManager
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.data.model.PublishedEdition
import com.sollario.timessdk.data.model.PublishedEditionsModel
import com.sollario.timessdk.util.PublishedEditionsListener
import com.sollario.timessdk.ui.fragment.published.PublishedEditionLoadingScreen
import com.sollario.timessdk.ui.fragment.reader.TemplateReader
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.EditionsBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.MyContentBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.PublishedEditionsBrowserFragment
import com.sollario.timessdk.ui.fragment.reader.contentbrowser.PublishedMyContentBrowserFragment
import com.sollario.timessdk.ui.widget.TemplateNavigationBar
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import kotlin.math.roundToInt

@Deprecated(message = "Use com.sollario.timessdk.ui.fragment.published.PublishedEditionsFragment instead")
open class PublishedEditionsWithToolbarFragment : EditionsWithToolbarFragment() {

	/**
	 * True from showLoadingScreen until hideLoadingScreen; while it is true, showNavBar does
	 * nothing.
	 */
	@JvmField
	var loadingScreenShown: Boolean = false
	/**
	 * The screen added by showLoadingScreen and removed by hideLoadingScreen; each new download
	 * replaces it, so only the latest instance is ever removed.
	 */
	internal var loadingScreen: PublishedEditionLoadingScreen? = null
	/**
	 * When true, openBrowsable hides the item container instead of showing it.
	 */
	@JvmField
	var ignoreItemContainerVisibility: Boolean = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Starts each creation with content marked as not loaded.
		mContentLoaded = false
		ignoreItemContainerVisibility = resources.getBoolean(R.bool.flags_ui_shouldIgnoreItemContainerVisibility)
	}

	override fun setupFooter() {
		// Cleared before the parent's setup runs so the footer is not hidden there, then the
		// footer nav bar is shown explicitly.
		hideFooterOnSetup = false
		super.setupFooter()

		showFooterNavBar()
	}

	/**
	 * Only an OPEN_CUSTOM_VIEW action whose CUSTOM_VIEW param is "SelectEdition" is handled here.
	 * Both the edition and the pullout use safe casts, so either reaches showEditionPullout as
	 * null when its param is missing or has another type. The action is always passed on to the
	 * parent afterwards, handled or not.
	 */
	override fun handleAction(action: Action?): Boolean {
		if (action?.getName() == Action.ActionName.OPEN_CUSTOM_VIEW) {
			val params = action.getParams()

			if (params != null && params.containsKey(Action.ActionParam.CUSTOM_VIEW)) {
				val viewName = params[Action.ActionParam.CUSTOM_VIEW]

				if (viewName is String && !TextUtils.isEmpty(viewName)) {
					if (viewName == "SelectEdition") {
						val selectEdition = params[Action.ActionParam.CUSTOM_ACTION_NAME] as? PublishedEdition
						val selectedPullout = (params[Action.ActionParam.PULLOUT] as? TemplatePullout)
						showEditionPullout(this, selectEdition, selectedPullout)
					}
				}
			}
		}

		return super.handleAction(action)
	}

	/**
	 * Supplies the published variants of the editions and my-content browsers.
	 */
	override fun newEditionsBrowser(): EditionsBrowserFragment {
		return PublishedEditionsBrowserFragment()
	}

	override fun newContentBrowser(): MyContentBrowserFragment {
		return PublishedMyContentBrowserFragment()
	}

	/**
	 * Hands the edition list to callback.result exactly once per path: the loaded model when
	 * online, null if the download fails, or the cached model when offline. Account and
	 * application GUIDs come from string resources. Exceptions thrown inside the listener are
	 * reported rather than propagated to the editions manager.
	 */
	override fun loadEditionsForBrowser(loadListener: (List<IBrowsable>) -> Unit) {
		// The browser opens only with a list; a null result leaves it closed.
		val callback = EditionsBrowserCallback { editions -> editions?.let(loadListener) }
		try {
			val context = context

			if (NetworkUtils.isNetworkAvailable(context)) {
				val accountGuid = getString(R.string.accountGuid)
				val applicationGuid = getString(R.string.applicationGuid)

				val editionsListener = object : PublishedEditionsListener {
					override fun loaded(model: PublishedEditionsModel?) {
						try {
							callback.result(model?.editions)

						} catch (e: Throwable) {
							ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
						}

					}

					override fun failed(e: ContentException) {
						try {
							callback.result(null)

						} catch (e: Throwable) {
							ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
						}

					}
				}

				SdkManagerInstance.sdkManager?.publishedEditionsManager?.fetchEditions(applicationGuid, accountGuid, applicationGuid, null, editionsListener)

			} else {
				// Offline: fall back to the editions already known locally
				callback.result(sdkManager?.publishedEditionsManager?.findEditionsModel(null, null)?.editions)
			}

		} catch (ex: Exception) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
		}

	}

	/**
	 * When the parent supplies no footer config, the footer is resized to 4 times the SDK scale,
	 * rounded; scale 2.5 gives 10, and a missing SDK manager uses scale 1, giving 4. The parent's
	 * result is returned unchanged.
	 */
	override fun getConfigFooterNavBar(): IConfigNavigationBar? {
		var configNavBar = super.getConfigFooterNavBar()

		if (configNavBar == null) {
			val checkScale = SdkManagerInstance.sdkManager?.scale ?: 1.0f
			mFooterNavBar?.updateHeight((4 * checkScale).roundToInt())
		}

		return configNavBar
	}

	override fun onContentLoaded() {
		super.onContentLoaded()

		try {
			// Hiding is posted to the UI thread because it runs a fragment transaction.
			PSThreadManager.getInstance().submitOnUiThread(object: Runnable{
				override fun run() {
					try {
						hideLoadingScreen()

					} catch (e: Throwable) {
						ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
					}
				}
			})

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * Resolves the editions model from the requested edition GUID, or from the current edition's
	 * GUID when none is requested. A requested edition is opened directly; otherwise a fallback
	 * edition is loaded from disk or downloaded. The request fields are cleared at the end so that
	 * a later call falls back to the current edition.
	 */
	override fun loadContent() {
		try {
			val editionsManager = SdkManagerInstance.sdkManager?.publishedEditionsManager

			if (editionsManager != null) {
				val editionsModel = editionsManager.findEditionsModel(null, if (!TextUtils.isEmpty(mRequestedEditionGuid)) mRequestedEditionGuid else mCurrentEdition?.getEditionGuid())

				// Shown before any feed was fetched: the feed is fetched first, then the edition
				// picked again.
				if (editionsModel == null && editionsManager.findEditionsModel(null, null) == null && NetworkUtils.isNetworkAvailable(context)) {
					val applicationGuid = getString(R.string.applicationGuid)
					editionsManager.fetchEditions(applicationGuid, getString(R.string.accountGuid), applicationGuid, null, object : PublishedEditionsListener {
						override fun loaded(model: PublishedEditionsModel?) {
							if (model != null) mUiHandler.post { if (isAdded) loadContent() }
						}

						override fun failed(e: ContentException) = onContentException(e)
					})
					return
				}

				if (editionsModel != null) {
					// -1 means no page was requested. A requested page takes precedence over a
					// requested article: page 3 together with an article GUID sets only pageNum.
					if (mRequestedPnum > -1) {
						pendingPageJumpNum = mRequestedPnum
					} else if (mRequestedArticleGuid?.isNotEmpty() == true) {
						pendingPageId = mRequestedArticleGuid
					}

					var requestedEdition: PublishedEdition? = null

					if (!TextUtils.isEmpty(mRequestedEditionGuid)) {
						// The non-null assertion holds because the empty check just above rules
						// out null.
						requestedEdition = findEditionByGuid(mRequestedEditionGuid!!, editionsModel)

						if (requestedEdition != null) {
							openBrowsable(requestedEdition, null, pendingPageJumpNum)
						}
					}

					if (requestedEdition == null) {
						// Fall back to the current edition, or the first known one
						val currentGuid = mCurrentEdition?.getEditionGuid()
						val fallbackEdition = (if (currentGuid != null) findEditionByGuid(currentGuid, editionsModel) else null)
							?: editionsModel.editions.firstOrNull()

						if (fallbackEdition != null) {
							val readerFragment = mReaderFragment

							// If the reader already shows the current edition's page collection,
							// the fallback is simply reopened. The request fields are cleared here
							// because the return skips the reset at the end of the method.
							if (readerFragment != null && readerFragment.pageCollection.id == mCurrentEdition?.getId()) {
								openBrowsable(fallbackEdition, null, pendingPageJumpNum)

								mRequestedEditionGuid = null
								mRequestedPnum = -1
								mRequestedArticleGuid = null
								return
							}

							// These options point at the edition's persistent directory, built
							// from its unique id, GUID and date key, so the content manager can
							// report whether it is already downloaded.
							val options = ContentOptions()
							options.pageType = "template"
							options.uniqueId = fallbackEdition.publicationGuid
							options.requestedPath = ReaderManagerInstance.getInstance().pathManager
								.getPersistentDirFor(fallbackEdition.publicationGuid, fallbackEdition.editionGuid, fallbackEdition.templateGuid)

							SdkManagerInstance.sdkManager?.readerManager?.contentManager?.getEdition(fallbackEdition.editionGuid, options, object : IContentManager.IContentListener {
								override fun deliverContent(content: IContent?) {
									val pageCollection = content as PageCollection?

									try {
										// A downloaded edition is loaded from disk as a template
										// edition and shown with no network check.
										if (pageCollection != null && pageCollection.isDownloaded) {
											SdkManagerInstance.sdkManager?.publishedEditionsManager?.downloadEdition(fallbackEdition, { templateEdition ->
												mCurrentEdition = templateEdition
												loadCurrentEditionContent()
											}, null, false)
											return
										}

										if (NetworkUtils.isNetworkAvailable(SdkManagerInstance.sdkManager?.readerManager?.applicationContext)) {
											// The != false test means a missing SDK manager counts
											// as Wi-Fi only, so a mobile-only connection is
											// refused in that case.
											if (SdkManagerInstance.sdkManager?.isWifiOnly != false && !NetworkUtils.isWifiConnected(SdkManagerInstance.sdkManager?.readerManager?.applicationContext)) {
												showErrorMessage(getString(R.string.error_opening_titleWifiOnly), getString(R.string.error_opening_wifiOnly))
												return
											}

											// The reader is hidden and the nav bars are hidden
											// when there is no config or overlay mode is not
											// explicitly false. The loading screen is shown before
											// the download starts, so it covers the reader until
											// loadCurrentEditionContent completes.
											setReaderVisibility(View.GONE)

											val screen = PublishedEditionLoadingScreen()
											screen.publishedEdition = fallbackEdition
											screen.readerEdition = mCurrentEdition
											loadingScreen = screen

											hideNavBar(getConfigSettings() == null || getConfigSettings()?.navbarOverlayMode != false)
											hideFooterNavBar(getConfigSettings() == null || getConfigSettings()?.navbarOverlayMode != false)

											showLoadingScreen()

											downloadPublishedEdition(fallbackEdition)
											return
										}

										// Reached only when the edition is not downloaded and no
										// network is available.
										showErrorMessage(getString(R.string.error_opening_titleOffline), getString(R.string.error_opening_offline))

									} catch (e: Throwable) {
										ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
									}
								}

								// A content-manager failure is only printed; no alert or loading
								// screen is shown.
								override fun failed(e: ContentException?) {
									e?.printStackTrace()
								}
							})
						}
					}

					mRequestedEditionGuid = null
					mRequestedPnum = -1
					mRequestedArticleGuid = null
				}
			}

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * Scans the model's items in order and returns the first edition whose GUID equals targetGuid.
	 * It returns null for an empty model or when nothing matches; null entries never match because
	 * their GUID compares as null.
	 */
	fun findEditionByGuid(targetGuid: String, model: PublishedEditionsModel): PublishedEdition? {
		var matchingEdition: PublishedEdition? = null

		for (modelItem in model) {
			val itemEditions = modelItem.editions

			matchingEdition = itemEditions?.firstOrNull { it?.editionGuid == targetGuid }

			if (matchingEdition != null) {
				break
			}
		}

		return matchingEdition
	}

	/**
	 * Works on a copy of the initial options so that the position set here does not leak into
	 * later loads. The reader is made visible before loading and again in onLoaded, which also
	 * removes the loading screen and the footer progress bar.
	 */
	fun loadCurrentEditionContent() {
		try {
			val copyOpts = ContentOptions(mInitialContentOptions)

			val readerFragment = mReaderFragment
			if (readerFragment != null) {
				readerFragment.resetFirstLoad()

				// Position precedence: a section id is set on the reader itself, otherwise a page
				// number, otherwise a page id. With sectionId set and pageNum 5, only the section
				// is used. Without a reader fragment, no position is applied.
				if (!TextUtils.isEmpty(pendingSectionId)) {
					(mReaderFragment as TemplateReader).pendingSectionId = pendingSectionId
				} else if (pendingPageJumpNum > -1) {
					copyOpts.pageNum = pendingPageJumpNum

				} else if (!TextUtils.isEmpty(pendingPageId)) {
					copyOpts.pageId = pendingPageId
				}
			}

			copyOpts.layoutId = getReaderFragmentTarget()
			copyOpts.pageType = "template"

			// Template editions are shown by the template reader.
			copyOpts.fragmentClass = TemplateReader::class.java

			setReaderVisibility(View.VISIBLE)

			loadContent(mCurrentEdition, copyOpts, object : ReaderLoadListener {
				override fun onLoaded() {
					try {
						setReaderVisibility(View.VISIBLE)

						hideLoadingScreen()

						hideFooterProgressBar()

					} catch (e: Throwable) {
						ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
					}

				}
			})

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	override fun showNavBar() {
		// Keeps the nav bar hidden while the loading screen covers the reader.
		if (!loadingScreenShown) {
			super.showNavBar()
		}
	}

	/**
	 * Browsables other than PublishedEdition are neither opened nor passed to the parent.
	 */
	override fun openBrowsable(browsable: IBrowsable?, pullout: TemplatePullout?, pageNum: Int, forceDownload: Boolean) {
		try {
			if (browsable is PublishedEdition) {
				if (pullout != null) {
					pendingSectionId = pullout.getSectionid()
				}

				// Clears the inline loading indicators on the UI thread before the edition is
				// chosen.
				mUiHandler.post(object: Runnable{
					override fun run() {
						try {
							mUiProgressBar.visibility = View.GONE
							mUiInlayTargetLoading.visibility = View.GONE
							mUiItemContainer.visibility = if (ignoreItemContainerVisibility) View.GONE else View.VISIBLE

						} catch (e: Throwable) {
							ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
						}

					}
				})

				// Reopening the current edition without forcing a download is left to the parent.
				if (mCurrentEdition != null && browsable.getId() == mCurrentEdition?.getId() && !forceDownload) {
					super.openBrowsable(browsable, pullout, pageNum, forceDownload)

				} else {
					// A template edition already available for the date key is shown at once
					// unless a download is forced.
					val publishedEdition = SdkManagerInstance.sdkManager?.publishedEditionsManager?.getTemplateEdition(browsable.publishedGuid)

					if (publishedEdition != null && !forceDownload) {
						mCurrentEdition = publishedEdition
						loadCurrentEditionContent()

					} else if (NetworkUtils.isNetworkAvailable(SdkManagerInstance.sdkManager?.readerManager?.applicationContext)) {
						// A missing SDK manager makes isWifiOnly() null, which fails the == false
						// test, so a Wi-Fi connection is then required.
						if (SdkManagerInstance.sdkManager?.isWifiOnly == false || NetworkUtils.isWifiConnected(SdkManagerInstance.sdkManager?.readerManager?.applicationContext)) {
							// The old reader is removed synchronously through
							// executePendingTransactions and then dropped, so the previous
							// edition's reader is gone before the download begins.
							if (mReaderFragment is Fragment) {
								childFragmentManager.beginTransaction().remove((mReaderFragment as Fragment)).commit()
								childFragmentManager.executePendingTransactions()
							}

							mReaderFragment = null

							hideNavBar(getConfigSettings() == null || getConfigSettings()?.navbarOverlayMode != false)
							hideFooterNavBar(getConfigSettings() == null || getConfigSettings()?.navbarOverlayMode != false)

							setReaderVisibility(View.GONE)

							// The loading screen records the target edition, the pullout and the
							// edition it was opened from.
							loadingScreen = PublishedEditionLoadingScreen()
							loadingScreen?.publishedEdition = (browsable)
							loadingScreen?.templatePullout = (pullout)
							loadingScreen?.readerEdition = (mCurrentEdition)

							showLoadingScreen()

							downloadPublishedEdition(browsable)

						} else {
							showErrorMessage(getString(R.string.error_opening_titleWifiOnly), getString(R.string.error_opening_wifiOnly))
						}

					} else {
						showErrorMessage(getString(R.string.error_opening_titleOffline), getString(R.string.error_opening_offline))
					}
				}
			}

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * Visibility is compared at call time, but the change is posted to the view, so it lands on a
	 * later UI pass. A missing reader view is caught and reported.
	 */
	fun setReaderVisibility(visibility: Int) {
		try {
			val reader = mRootView.findViewById<View>(getReaderFragmentTarget())

			if (reader.visibility != visibility) {
				reader.post(object: Runnable{
					override fun run() {
						try {
							reader.visibility = visibility

						} catch (e: Throwable) {
							ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
						}

					}
				})
			}

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * The flag is set even when no screen exists, which still blocks showNavBar. The screen is
	 * added to the inlay target through a committed (asynchronous) transaction, and a SHOWN_VIEW
	 * action naming the screen's class is sent through the action manager with its default params.
	 */
	fun showLoadingScreen() {
		try {
			loadingScreenShown = true

			if (loadingScreen != null) {
				val manager = childFragmentManager
				val transaction = manager.beginTransaction()

				transaction.add(R.id.reader_fragment_inlayTarget, loadingScreen!!, null)

				transaction.commit()

				val action = Action(Action.ActionName.SHOWN_VIEW, javaClass.simpleName)

				action.addParam(Action.ActionParam.CUSTOM_VIEW, loadingScreen?.javaClass?.simpleName)

				SdkManagerInstance.sdkManager?.readerManager?.actionManager?.addDefaultParams(action)
				SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(action)
			}

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * Clears the flag and removes the screen but keeps the reference, so a later call tries to
	 * remove the same instance again.
	 */
	fun hideLoadingScreen() {
		try {
			loadingScreenShown = false

			if (loadingScreen != null) {
				val manager = childFragmentManager
				val transaction = manager.beginTransaction()

				transaction.remove(loadingScreen!!)

				transaction.commit()
			}

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * The first callback makes the downloaded template edition current and displays it. The second
	 * callback only hides the footer progress bar and leaves the loading screen in place.
	 */
	fun downloadPublishedEdition(selectedEdition: PublishedEdition) {
		try {
			SdkManagerInstance.sdkManager?.publishedEditionsManager?.downloadEdition(selectedEdition, { templateEdition ->
				mCurrentEdition = templateEdition
				loadCurrentEditionContent()
			}, {
				hideFooterProgressBar()
			}, false)

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * Only a TemplateNavigationBar footer exposes a progress bar; any other footer, or no footer,
	 * makes this a no-op.
	 */
	fun hideFooterProgressBar() {
		try {
			var progressBar: ProgressBar? = null

			if (mFooterNavBar is TemplateNavigationBar) {
				(mFooterNavBar as TemplateNavigationBar).getProgressBar()?.let { progressBar = it }
			}

			progressBar?.post(object: Runnable{
				override fun run() {
					try {
						progressBar?.visibility = View.GONE

					} catch (e: Throwable) {
						ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
					}

				}
			})

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}

	/**
	 * Updates for editions other than the current one are ignored, matched by comparing target
	 * with the current edition's edition GUID. With 30 of 120 finished, the bar gets max 120 and
	 * progress 30, a quarter full. Each update also makes the bar visible again.
	 */
	fun updateDownloadProgress(finishedProgress: Int, totalProgress: Int, target: String?) {
		try {
			val currentEdition = mCurrentEdition
			if (currentEdition != null && currentEdition.getEditionGuid() == target) {
				var progressBar: ProgressBar? = null
				var navigationBar: TemplateNavigationBar? = null

				if (mFooterNavBar is TemplateNavigationBar) {
					navigationBar = mFooterNavBar as TemplateNavigationBar?
					navigationBar?.getProgressBar()?.let { progressBar = it }
				}

				progressBar?.post(object: Runnable{
					override fun run() {
						try {
							progressBar?.visibility = View.VISIBLE
							progressBar?.max = totalProgress
							progressBar?.progress = finishedProgress

						} catch (e: Throwable) {
							ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
						}

					}
				})
			}

		} catch (e: Throwable) {
			ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, e))
		}

	}
}
