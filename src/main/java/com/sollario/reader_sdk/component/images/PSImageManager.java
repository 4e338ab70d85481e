/*
 * Loads images from their urls into image views: shows the placeholder while loading, then the
 * image, or the fallback when there is no url and the error drawable when the load fails. Images
 * come over the network (Volley, kept in its disk cache and in memory); the view is tagged with
 * the url it waits for (R.id.tag_imageUrl), and a result is shown only while the tag still names
 * it, so a recycled row never shows an image loaded for its earlier content.
 */
package com.sollario.reader_sdk.component.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.sollario.reader_sdk.component.downloads2.request.BytesRequest;
import com.sollario.reader_sdk.component.listener.Listeners;
import com.sollario.reader_sdk.component.threading.PSThreadManager;
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R;

public class PSImageManager {
    private final Context mContext;
    private final RequestQueue mQueue;
    private final LruCache<String, Bitmap> mMemoryCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /** Loads on the content manager's queue, so cancelling a url there also drops its image. */
    public PSImageManager(Context context, RequestQueue queue) {
        mContext = context.getApplicationContext();
        mQueue = queue;
    }

    public Drawable getPlaceholderDrawable() {
        return ContextCompat.getDrawable(mContext, R.drawable.pagebrowser_placeholder);
    }

    public Drawable getFallbackDrawable() {
        return ContextCompat.getDrawable(mContext, R.drawable.pagebrowser_fallback);
    }

    public Drawable getErrorDrawable() {
        return ContextCompat.getDrawable(mContext, R.drawable.pagebrowser_fallback);
    }

    public void loadImage(ImageView imageView, String url) {
        loadImage(imageView, url, null, null);
    }

    public void loadImage(ImageView imageView, String url, ImageOptions options) {
        loadImage(imageView, url, options, null);
    }

    /** Loads the image of url into the view; the listener is told whether it was shown. */
    public void loadImage(final ImageView imageView, final String url, ImageOptions options, final Listeners.SimpleResult listener) {
        if (imageView == null) {
            return;
        }
        final ImageOptions opts = options != null ? options : new ImageOptions();
        if (TextUtils.isEmpty(url)) {
            imageView.setTag(R.id.tag_imageUrl, null);
            show(imageView, pick(opts.getFallback(), opts.getFallbackResource(), getFallbackDrawable()), opts.getErrorScaleType());
            tell(listener, false);
            return;
        }
        imageView.setTag(R.id.tag_imageUrl, url);
        Bitmap cached = mMemoryCache.get(url);
        if (cached != null) {
            show(imageView, new BitmapDrawable(mContext.getResources(), cached), opts.getLoadedScaleType());
            tell(listener, true);
            return;
        }
        show(imageView, pick(opts.getPlaceholder(), opts.getPlaceholderResource(), getPlaceholderDrawable()), opts.getPlaceholderScaleType());
        final boolean[] done = {false};
        if (!TextUtils.isEmpty(opts.getPlaceholderUrl())) {
            fetch(opts.getPlaceholderUrl(), false, bitmap -> {
                if (bitmap != null && !done[0] && url.equals(imageView.getTag(R.id.tag_imageUrl))) {
                    show(imageView, new BitmapDrawable(mContext.getResources(), bitmap), opts.getPlaceholderScaleType());
                }
            });
        }
        fetch(url, opts.getCheckForDownloaded(), bitmap -> {
            done[0] = true;
            if (!url.equals(imageView.getTag(R.id.tag_imageUrl))) {
                return;
            }
            if (bitmap != null) {
                show(imageView, new BitmapDrawable(mContext.getResources(), bitmap), opts.getLoadedScaleType());
            } else {
                show(imageView, pick(opts.getError(), opts.getErrorResource(), getErrorDrawable()), opts.getErrorScaleType());
            }
            tell(listener, bitmap != null);
        });
    }

    /** Drops the pending request for url; its view keeps what it shows. */
    public void cancel(String url) {
        if (mQueue != null && url != null) {
            mQueue.cancelAll(url);
        }
    }

    public static void applyDrawable(ImageView imageView, Drawable drawable) {
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    /** The bitmap of url, on the main thread: the stored copy first when asked, else the network. */
    private void fetch(final String url, boolean storedFirst, final BitmapCallback callback) {
        if (!storedFirst) {
            request(url, callback);
            return;
        }
        final RequestQueue queue = mQueue;
        PSThreadManager.getInstance().submit(() -> {
            Cache.Entry entry = queue.getCache().get(url);
            final Bitmap stored = entry != null ? decode(entry.data) : null;
            PSThreadManager.getInstance().submitOnUiThread(() -> {
                if (stored != null) {
                    mMemoryCache.put(url, stored);
                    callback.onBitmap(stored);
                } else {
                    request(url, callback);
                }
            });
        });
    }

    private void request(final String url, final BitmapCallback callback) {
        mQueue.add(new BytesRequest(Request.Method.GET, url, null, response -> {
            Bitmap bitmap = decode(response.data);
            if (bitmap != null) {
                mMemoryCache.put(url, bitmap);
            }
            callback.onBitmap(bitmap);
        }, error -> callback.onBitmap(null)));
    }

    private static Bitmap decode(byte[] data) {
        return data != null && data.length > 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
    }

    private Drawable pick(Drawable drawable, int resource, Drawable otherwise) {
        if (drawable != null) {
            return drawable;
        }
        return resource != 0 ? ContextCompat.getDrawable(mContext, resource) : otherwise;
    }

    private static void show(ImageView imageView, Drawable drawable, ImageView.ScaleType scaleType) {
        if (scaleType != null) {
            imageView.setScaleType(scaleType);
        }
        applyDrawable(imageView, drawable);
    }

    private static void tell(Listeners.SimpleResult listener, boolean shown) {
        if (listener != null) {
            listener.onResult(shown);
        }
    }
}
