/*
 * Plays a Brightcove video for a TemplateVideo content item inside the reader. setupArguments
 * reads the autoplay flag and edition id. setupViews binds the views and, for loaded content,
 * creates the event emitter, an OfflineCatalog and one shared listener registered for many player
 * events. setupComponents then sets the caption and poster; online, it asks the catalog for the
 * video so that VideoFoundListener can load it and optionally start it, and offline it shows the
 * poster and an error dialog. Because the catalog only exists after setupViews, setupViews must
 * run first. onDestroyView removes listeners and stops playback before clearing the fields.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import listeners.CancelButtonListener
import runnables.PlaybackRunnable

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView

import com.brightcove.player.edge.OfflineCatalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.model.Video
import com.brightcove.player.network.DownloadStatus
import com.brightcove.player.offline.MediaDownloadable
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.component.`object`.content.template.TemplateVideo
import com.sollario.reader_sdk.fragment.BaseContentFragment
import com.sollario.timessdk.SdkManagerInstance
import com.sollario.timessdk.ui.widget.PSBrightcoveVideoView
import com.sollario.utilities.NetworkUtils
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

import java.io.Serializable

open class FragmentBrightcovePlayer : BaseContentFragment<TemplateVideo>(), ITrackableFragment {

    /**
     * Chosen by getImageUrl from the large and small image URLs, the offline flag and the edition
     * id. It is loaded into the thumbnail only on the no-network path.
     */
    var posterUrl: String? = null
    var videoView: PSBrightcoveVideoView? = null
    var captionView: AppCompatTextView? = null
    var thumbnailView: ImageView? = null

    /**
     * offlineCatalog, eventEmitter and downloadListener are created together in setupViews and
     * released together in onDestroyView.
     */
    var offlineCatalog: OfflineCatalog? = null
    var eventEmitter: EventEmitter? = null
    var downloadListener: DownloadListener? = null

    /**
     * Read from the arguments and checked only when the catalog delivers the video.
     */
    var autoplay: Boolean = false
    var listenersAttached: Boolean = false
    /**
     * Starts true and is changed through setControlsVisible. It decides whether autoHideControls
     * delays the hide or hides at once.
     */
    @JvmField
    var controlsVisible: Boolean = true
    var editionId: String? = null

    override fun getLayout(): Int {
        return R.layout.fragment_brightcove
    }

    override fun setupArguments(args: Bundle?) {
        super.setupArguments(args)
        try {
            // Comparing with true turns a null bundle or a missing key into false.
            autoplay = (args?.getBoolean("arg_autoplay") == true)
            editionId = args?.getString("arg_edition_id")
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    override fun setupComponents() {
        super.setupComponents()
        try {
            captionView?.text = mContent?.videoCaption

            // Defaults to false when there is no SDK instance.
            val isOfflineEnabled = SdkManagerInstance.sdkManager?.isEditionDownloaded(editionId) ?: false
            //Set up the video image
            posterUrl = SdkManagerInstance.sdkManager?.getImageUrl(
                mContent?.videoImageUrl,
                mContent?.videoImageUrlSmall,
                isOfflineEnabled,
                editionId
            )

            // Both the content and its video id are required; otherwise nothing is loaded and no
            // dialog is shown.
            if (null != mContent && null != mContent!!.getVideoId()) {
                val contentId = mContent!!.getVideoId()
                if (NetworkUtils.isNetworkAvailable(mRootView?.context)) {
                    thumbnailView?.post(PlaybackRunnable(this, 0))
                    // Does nothing when offlineCatalog is null, for example when setupViews had no
                    // emitter or activity.
                    offlineCatalog?.findVideoByID(contentId!!, VideoFoundListener(this))
                } else {
                    // The URL is stored as a tag on the view before the image is requested.
                    thumbnailView?.setTag(R.id.tag_imageUrl, posterUrl)
                    SdkManagerInstance.sdkManager?.readerManager?.imageManager?.loadImage(thumbnailView, posterUrl)
                    mRootView?.context?.let {
                        val builder = AlertDialog.Builder(it)
                        builder.setTitle(R.string.error_opening_offline_video)
                        builder.setMessage(R.string.error_opening_offline_video_desc)
                        builder.setNegativeButton(R.string.ok, CancelButtonListener(8)).create().show()
                    }
                }
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    override fun setupViews(view: View?) {
        super.setupViews(view)
        try {
            view?.let {
                videoView = it.findViewById(R.id.brightcove_video_view)
                captionView = it.findViewById(R.id.image_description)
                thumbnailView = it.findViewById(R.id.brightcove_thumbnail)

                videoView?.let { playerView ->
                    if (!listenersAttached && null != mContent) {
                        val video = mContent as TemplateVideo
                        val videoAccountId = video.getVideoAccountId()
                        val videoAccountPolicy = video.videoAccountPolicy

                        // One listener instance is shared by the videoSizeKnown event and every
                        // player event registered below.
                        val listener = com.osano.mobile_sdk.ui.consent_variant.PlayerEventListener(this, 24)

                        eventEmitter = playerView.getEventEmitter()

                        // The catalog is only built when an emitter exists and the fragment has an
                        // activity. videoSizeKnown is registered with once, so the listener hears
                        // it at most one time.
                        eventEmitter?.let { emitter ->
                            emitter.once("videoSizeKnown", listener)

                            //Setup offline components (if needed)
                            activity?.applicationContext?.let { applicationContext ->
                                offlineCatalog = OfflineCatalog.Builder(applicationContext, emitter, videoAccountId)
                                    .setPolicy(videoAccountPolicy)
                                    .setBaseURL("https://edge.api.brightcove.com/playback/v1")
                                    .build()
                                    .also { catalog ->
                                        catalog.setMobileDownloadAllowed(true)
                                        // Downloads are allowed on mobile networks but not on
                                        // metered or roaming connections.
                                        catalog.setMeteredDownloadAllowed(false)
                                        catalog.setRoamingDownloadAllowed(false)
                                        // The listener is kept in a field so that onDestroyView
                                        // can unregister this exact instance.
                                        val newListener = DownloadListener()
                                        catalog.addDownloadEventListener(newListener)
                                        downloadListener = newListener
                                    }
                            }
                        }

                        videoView?.apply {
                            addListener("didPlay", listener)
                            addListener("didPause", listener)
                            addListener("completed", listener)
                            addListener("seekTo", listener)
                            addListener("didEnterFullScreen", listener)
                            addListener("didExitFullScreen", listener)
                            addListener("enterFullScreen", listener)
                            addListener("exitFullScreen", listener)
                            addListener("didSetVideo", listener)
                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /**
     * Always reports false.
     */
    final override fun decrypt(): Boolean {
        return false
    }

    final override fun onDestroyView() {
        // The teardown runs before super.onDestroyView: the emitter is switched off, then playback
        // is stopped and the player's listeners and child views are removed. The fields are nulled
        // only afterwards.
        eventEmitter?.off()
        videoView?.apply {
            stopPlayback()
            clear()
            removeListeners()
        }
        videoView?.removeAllViews()
        videoView?.brightcoveMediaController?.removeListeners()
        // The download listener is removed only if both it and the catalog exist.
        downloadListener?.let { offlineCatalog?.removeDownloadEventListener(it) }

        super.onDestroyView()

        captionView = null
        thumbnailView = null
        videoView = null
        eventEmitter = null
        downloadListener = null
        offlineCatalog = null

        Log.d(javaClass.simpleName, "onDestroyView: ")
    }

    /**
     * Sends a custom action with the given name, the content, and the player's duration and
     * position, which are null once videoView has been cleared.
     */
    fun sendCustomAction(name: String?) {
        try {
            Action(Action.ActionName.CUSTOM_ACTION, javaClass.simpleName).run {
                addParam(Action.ActionParam.CUSTOM_ACTION_NAME, name)
                addParam(Action.ActionParam.CONTENT, mContent)
                addParam(Action.ActionParam.DURATION, videoView?.duration)
                addParam(Action.ActionParam.MEDIA_PROGRESS, videoView?.currentPosition)
                SdkManagerInstance.sdkManager?.readerManager?.actionManager?.notify(this)
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /**
     * Fires a page-viewed action on every post-resume, whether or not restart is set.
     */
    final override fun doOnPostResume(restart: Boolean) {
        super.doOnPostResume(restart)
        onPageViewed()
    }

    final override fun onPause() {
        // Playback is paused before the superclass handles the pause.
        videoView?.pause()
        super.onPause()
    }

    open fun onPageViewed() {
        try {
            ReaderManagerInstance.getInstance().actionManager.notify(createPageViewedAction())
            // The Crashlytics call runs only when Firebase is set up. A null mContent
            // throws there, and the exception is caught and reported.
            if (FirebaseApp.getApps(ReaderManagerInstance.getInstance().getApplicationContext()).isNotEmpty()) {
                FirebaseCrashlytics.getInstance().log("${javaClass.simpleName}.onPageViewed: ${mContent!!.id}")
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /**
     * Subclasses may override this method to change the action that onPageViewed sends; by default
     * it carries the content and the event name "screen.Video.VideoView".
     */
    override fun createPageViewedAction(): Action {
        return Action(Action.ActionName.PAGE_VIEWED, javaClass.simpleName).apply {
            addParam(Action.ActionParam.CONTENT, mContent)
            addParam(Action.ActionParam.EVENT_NAME, "screen.Video.VideoView")
        }
    }

    fun setControlsVisible(visible: Boolean) {
        try {
            controlsVisible = visible
            // A visible state sets a 3000 timeout, which matches the 3000 ms delay in
            // autoHideControls; a hidden state sets 0.
            videoView?.brightcoveMediaController?.setShowHideTimeout(if (visible) 3000 else 0)
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    fun autoHideControls() {
        try {
            if (controlsVisible) {
                // With controls visible, a PlaybackRunnable is posted after 3000 ms, and nothing
                // is posted if mUIHandler is null. Otherwise the controller is hidden at once.
                mUIHandler?.postDelayed(PlaybackRunnable(this, 1), 3000)
            } else {
                videoView?.brightcoveMediaController?.hide()
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /**
     * Receives the video found in the catalog and hands it to the player.
     */
    private class VideoFoundListener(private val fragment: FragmentBrightcovePlayer) : VideoListener() {

        /**
         * If the view has already been destroyed, videoView is null and the found video is
         * dropped. Playback starts only when autoplay was requested.
         */
        override fun onVideo(video: Video) {
            fragment.videoView?.let {
                it.add(video)
                if (fragment.autoplay) it.start()
            }
        }
    }

    /**
     * Listens to the offline catalog's download events.
     */
    class DownloadListener : MediaDownloadable.DownloadEventListener {

        /**
         * Every callback in this listener is empty, so download events are received but cause no
         * action.
         */
        override fun onDownloadRequested(video: Video) {
        }

        override fun onDownloadStarted(video: Video, estimatedSize: Long, mediaProperties: MutableMap<String, Serializable>) {
        }

        override fun onDownloadProgress(video: Video, status: DownloadStatus) {
        }

        override fun onDownloadPaused(video: Video, status: DownloadStatus) {
        }

        override fun onDownloadCompleted(video: Video, status: DownloadStatus) {
        }

        override fun onDownloadCanceled(video: Video) {
        }

        override fun onDownloadDeleted(video: Video) {
        }

        override fun onDownloadFailed(video: Video, status: DownloadStatus) {
        }
    }

}
