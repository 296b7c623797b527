/*
 * A ScrollView with no fading edges that claims a touch gesture from its children only while
 * exactly one finger is down.
 */
package open.menthal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class GraphScrollView extends ScrollView {

    public GraphScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0); // remove shadows (top and bottom)
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both conditions must hold, so with two or more pointers the event stays with the child
        // views even when the scroll view would otherwise take it.
        return super.onInterceptTouchEvent(ev) && ev.getPointerCount() == 1;
    }

    // Return false if we're scrolling in the x direction
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // This is true only when the vertical step of this scroll event is larger than the
            // horizontal one.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

}
