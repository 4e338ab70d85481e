/*
 * An image that zooms: pinch to scale (1x to 4x), double tap to switch between 1x and 2x.
 */
package com.sollario.reader_sdk.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

open class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    /**
     * The view's scale on both axes, kept between 1 and 4. Only setZoom changes it.
     */
    var currentZoom = 1f
        private set

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Multiplies by this step's pinch factor. At 2x, a factor of 1.1 gives 2.2, while 3.8
            // × 1.1 is held at 4.
            setZoom(currentZoom * detector.scaleFactor)
            return true
        }
    })

    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event lets the detector keep following the gesture and recognise a
        // double tap.
        override fun onDown(e: MotionEvent): Boolean = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Any zoom above 1 goes back to 1, so 1.5 becomes 1. At exactly 1 the zoom goes to 2.
            setZoom(if (currentZoom > 1f) 1f else 2f)
            return true
        }
    })

    fun setZoom(zoom: Float) {
        currentZoom = zoom.coerceIn(1f, 4f)
        scaleX = currentZoom
        scaleY = currentZoom
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The scale detector sees every event, but its result is ignored, so the tap detector
        // decides what is consumed.
        scaleDetector.onTouchEvent(event)
        return tapDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
