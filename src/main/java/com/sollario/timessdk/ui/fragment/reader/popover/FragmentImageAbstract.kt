/*
 * Base for image popover fragments that show a zoomable image with an optional title and
 * description. setupArguments stores the "arg_content" parcel. setupViews builds default
 * image-loading options and finds the views. onViewCreated then calls the subclass's loadContent,
 * which fills them. Each post-resume reports a PAGE_VIEWED action carrying content, and the image
 * view reference is released when the view is destroyed.
 */
package com.sollario.timessdk.ui.fragment.reader.popover

import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sollario.reader_sdk.ReaderManager
import com.sollario.reader_sdk.ReaderManagerInstance
import com.sollario.reader_sdk.component.action.Action
import com.sollario.reader_sdk.component.images.ImageOptions
import com.sollario.reader_sdk.component.`object`.content.ContentException
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.reader_sdk.widget.TouchImageView
import com.sollario.timessdk.SdkManagerInstance
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class FragmentImageAbstract<T> : BaseFragment(), ITrackableFragment {

    /**
     * Replaced only by a non-null "arg_content" parcel. Missing arguments keep any earlier value.
     */
    var content: T? = null
    var imageView: TouchImageView? = null
    var titleView: AppCompatTextView? = null
    var descriptionView: AppCompatTextView? = null
    var detailsView: View? = null
    /**
     * Rebuilt from scratch on every setupViews call, so any settings changed earlier are replaced.
     */
    var imageOptions: ImageOptions? = null

    /**
     * Called from onViewCreated. Any exception it throws is reported there instead of being
     * rethrown.
     */
    abstract override fun loadContent()

    override fun getLayout(): Int {
        return R.layout.fragment_image
    }

    override fun setupViews(v: View) {
        super.setupViews(v)
        try {
            //NB: Default Images to use
            imageOptions = ImageOptions()
            imageOptions!!.placeholderResource = com.sollario.reader_sdk.R.drawable.pagebrowser_placeholder
            imageOptions!!.fallbackResource = com.sollario.reader_sdk.R.drawable.pagebrowser_fallback
            imageOptions!!.errorResource = com.sollario.reader_sdk.R.drawable.pagebrowser_fallback
            // Any manager in these lookup chains may be null, which leaves the matching drawable
            // or URL null.
            imageOptions!!.placeholder = SdkManagerInstance.sdkManager?.readerManager?.imageManager?.placeholderDrawable
            if (imageOptions != null) {
                imageOptions!!.fallback = SdkManagerInstance.sdkManager?.readerManager?.imageManager?.fallbackDrawable
            }
            if (imageOptions != null) {
                imageOptions!!.error = SdkManagerInstance.sdkManager?.readerManager?.imageManager?.errorDrawable
            }
            if (imageOptions != null) {
                imageOptions!!.placeholderUrl = SdkManagerInstance.sdkManager?.readerManager?.configManager?.pageBrowserPlaceholderImage
            }
            if (imageOptions != null) {
                imageOptions!!.errorScaleType = ImageView.ScaleType.FIT_CENTER
            }
            if (imageOptions != null) {
                imageOptions!!.placeholderScaleType = ImageView.ScaleType.FIT_CENTER
            }
            if (imageOptions != null) {
                imageOptions!!.loadedScaleType = ImageView.ScaleType.FIT_CENTER
            }
            if (imageOptions != null) {
                imageOptions!!.checkForDownloaded = true
            }
            imageView = v.findViewById(R.id.layout_imageview)
            detailsView = v.findViewById(R.id.image_details)
            // Title and description are looked up inside image_details, so without that container
            // both stay null. Both get the "reader_text_primary" colour when found.
            detailsView?.let {
                titleView = it.findViewById(R.id.image_title)
                titleView?.let { titleText ->
                    ReaderManagerInstance.getInstance().stylingManager.applyTextColor(titleText, "reader_text_primary")
                }
                descriptionView = detailsView?.findViewById(R.id.image_description)
                descriptionView?.let { descText ->
                    ReaderManagerInstance.getInstance().stylingManager.applyTextColor(descText, "reader_text_primary")
                }
            }
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    override fun setupArguments(args: Bundle?) {
        if (args != null) {
            try {
                // No type check is made; content holds whatever Parcelable was passed.
                val contentParcel: Parcelable? = args.getParcelable("arg_content")
                if (contentParcel != null) {
                    @Suppress("UNCHECKED_CAST")
                    content = contentParcel as T
                }
            } catch (ex: Throwable) {
                ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
            }
        }
    }

    /**
     * Final, so subclasses can change loading only through loadContent; super runs before it.
     */
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            loadContent()
        } catch (ex: Throwable) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    /**
     * Reports a page view on every post-resume, whether onCreate is true or not, so returning to
     * the fragment counts as another view.
     */
    final override fun doOnPostResume(onCreate: Boolean) {
        super.doOnPostResume(onCreate)
        try {
            ReaderManagerInstance.getInstance().actionManager.notify(createPageViewedAction())
            Log.d(javaClass.simpleName, "onPageViewed: " + content?.toString())
            if (!FirebaseApp.getApps(ReaderManagerInstance.getInstance().applicationContext).isEmpty()) {
                FirebaseCrashlytics.getInstance().log(javaClass.simpleName + ".onPageViewed: ")
            }
        } catch (ex: Exception) {
            ReaderManager.reportError(ContentException(ContentException.Reason.EXCEPTION, javaClass.simpleName, ex))
        }
    }

    final override fun onDestroyView() {
        super.onDestroyView()
        // Clears only the image view. The text views and detailsView keep their references until
        // setupViews runs again.
        imageView = null
    }

    /** Builds the page-viewed analytics action  */
    override fun createPageViewedAction(): Action {
        // The base version adds only CONTENT, which is null if no "arg_content" parcel has
        // arrived. Subclasses can override this method to add more parameters.
        val action = Action(Action.ActionName.PAGE_VIEWED, javaClass.simpleName)
        action.addParam(Action.ActionParam.CONTENT, content)
        return action
    }
}
