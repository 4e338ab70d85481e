/*
 * Stand-in for the PDFTron PDF view (com.pdftron.pdf.PDFViewCtrl), a vendor renderer that no
 * registry serves. It shows a page's picture fetched from a URL, scaled to fit, and zooms in and
 * out on a double tap while double-tap zoom is allowed. Only the members the reader calls.
 */
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class PDFViewCtrl extends ImageView {
    /** Told when a document has been opened, or could not be. */
    public interface DocumentLoadListener {
        void onDocumentLoaded();

        void onDocumentLoadFailed(Exception e);
    }

    private boolean mAllowDoubleTapZoom = true;
    private double mZoom = 1.0;
    private DocumentLoadListener mListener;
    private final GestureDetector mGestures;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!mAllowDoubleTapZoom) {
                    return false;
                }
                setZoom(mZoom > 1.0 ? 1.0 : 2.0);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setAllowDoubleTapZoom(boolean allow) {
        mAllowDoubleTapZoom = allow;
    }

    public boolean isAllowDoubleTapZoom() {
        return mAllowDoubleTapZoom;
    }

    public double getZoom() {
        return mZoom;
    }

    public void setZoom(double zoom) {
        mZoom = zoom;
        setScaleX((float) zoom);
        setScaleY((float) zoom);
    }

    public void addDocumentLoadListener(DocumentLoadListener listener) {
        mListener = listener;
    }

    /** Fetches the document at the URL off the main thread and shows it (cacheFile and password unused). */
    public void openUrlAsync(final String url, String cacheFile, String password, Object options) {
        new Thread(() -> {
            Bitmap bitmap = null;
            Exception error = null;
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                error = e;
            }
            final Bitmap page = bitmap;
            final Exception failure = error != null ? error : page == null ? new Exception("Unreadable document " + url) : null;
            post(() -> {
                if (page != null) {
                    setImageBitmap(page);
                }
                if (mListener != null) {
                    if (failure == null) {
                        mListener.onDocumentLoaded();
                    } else {
                        mListener.onDocumentLoadFailed(failure);
                    }
                }
            });
        }).start();
    }

    /** Lets go of the document shown. */
    public void destroy() {
        setImageDrawable(null);
        mListener = null;
    }
}
