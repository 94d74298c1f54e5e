/*
 * Lets pull-to-refresh start only when the current page is not one fixed address and the drag is
 * not mainly sideways while moving down.
 */
package jp.selvonex.ybc_app.ui.main

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeToRefresh(context: Context, attrs: AttributeSet) : SwipeRefreshLayout(context,attrs) {
    var preY = 0f
    var preX = 0f
    var reloadable = false
    /**
     * Must be assigned before the first touch is intercepted, or reading it throws.
     */
    lateinit var uri: Uri

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // このページのときはリロードさせない
        if (uri == Uri.parse("https://www.station.example/tv/tvpro/")) return false

        when(ev?.actionMasked){
            MotionEvent.ACTION_DOWN->{
                preX = ev.x
                preY = ev.y
                reloadable = true
            }
            MotionEvent.ACTION_MOVE->{
                val difX = ev.x - preX
                val difY = ev.y - preY
                // Down at (100,100) then move to (160,130): difY is 30 and |difX| is 60, so
                // refresh is off until the next down.
                if (difY>0 && Math.abs(difX) > Math.abs(difY)){
                    reloadable = false
                    return false
                }
            }
        }
        // Once cleared, the rest of the gesture, up event included, is never intercepted.
        if (!reloadable) return false
        return super.onInterceptTouchEvent(ev)
    }
}
