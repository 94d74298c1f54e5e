/*
 * Turns touches on a frame layout into pinch-zoom and double-tap callbacks. Each touch goes to a
 * scale detector first, which multiplies a running scale factor and lets the optional scale
 * listener replace it with the value it returns. While no pinch is running, the same event also
 * reaches a gesture detector, whose double-tap handler notifies the optional double-tap listener.
 */
package jp.selvonex.ybc_app.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import androidx.core.view.GestureDetectorCompat

class CameraControlView : FrameLayout {

    interface OnScaleChangedListener {
        /**
         * Called when the attached CameraControlView has successfully changed its scale.
         *
         * @param view View whose scale changed.
         * @param scale Scale level.
         * @return Real scale apply to view.
         */
        fun onScaleChanged(view: CameraControlView, scale: Float): Float
    }

    interface OnDoubleTapListener {
        /**
         * Called when the attached CameraControlView has successfully double tapped.
         * @param view View that double tapped.
         * @param e On down motion event.
         */
        fun onDoubleTapped(view: CameraControlView, e: MotionEvent)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context) : this(context, null)

    var scaleChangedListener: OnScaleChangedListener? = null

    /**
     * Running product of every pinch step: starting at 1.0, a step with detector factor 1.5 gives
     * 1.5, and if the listener returns 1.2 the next step multiplies from 1.2 instead.
     */
    internal var mScaleFactor = 1.0f

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            mScaleFactor *= detector.scaleFactor
            val factor = scaleChangedListener?.onScaleChanged(this@CameraControlView, mScaleFactor)
            // With no listener set, the unadjusted product is kept.
            if (factor != null) mScaleFactor = factor

            return true
        }
    }

    private val mScaleDetector = ScaleGestureDetector(context, scaleListener).apply {
        // Turning off quick scale stops double-tap-and-drag from zooming, which leaves double taps
        // to the gesture detector.
        isQuickScaleEnabled = false
    }

    var doubleTapListener: OnDoubleTapListener? = null
    private val mGestureDetectorListener = object : GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        override fun onSingleTapUp(e: MotionEvent) = true

        // Returning true on down makes the gesture detector claim the touch, so this view keeps
        // getting the later events a double tap needs.
        override fun onDown(e: MotionEvent) = true

        override fun onShowPress(e: MotionEvent) {}

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float) = true

        override fun onLongPress(e: MotionEvent) {}

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float)= true

        override fun onSingleTapConfirmed(e: MotionEvent)= true

        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapListener?.onDoubleTapped(this@CameraControlView, e)
            return true
        }

        override fun onDoubleTapEvent(e: MotionEvent) = true

    }

    private val mGestureDetector = GestureDetectorCompat(context, mGestureDetectorListener).apply {
        setOnDoubleTapListener(mGestureDetectorListener)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Taken before the scale detector sees the event, so the event that ends a pinch is still
        // consumed even though the pinch is no longer in progress afterwards.
        val saved = mScaleDetector.isInProgress
        event?.let { mScaleDetector.onTouchEvent(event) }
        // The gesture detector and super run only when no pinch was running before or after this
        // event.
        return saved || mScaleDetector.isInProgress ||
                event != null && mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }
}
