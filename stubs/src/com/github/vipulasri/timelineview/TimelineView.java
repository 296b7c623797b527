/*
 * Stand-in for the timeline-view library, which is not served here: one row's piece of a vertical
 * timeline. It draws its marker centred and a grey line from the top edge down to the marker and
 * from the marker down to the bottom edge. initLine's view type picks the lines: 0 both, 1 (first
 * row) below only, 2 (last row) above only, 3 (only row) none. Line style 0 is solid, 1 dashed.
 * Marker size is in pixels, 25 dp until set. No XML attributes are read.
 */
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    private static final int FIRST = 1;
    private static final int LAST = 2;
    private static final int ONLY = 3;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final DashPathEffect dashes;
    private Drawable marker;
    private int markerSize;
    private int viewType;

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        markerSize = Math.round(25 * density);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2 * density);
        dashes = new DashPathEffect(new float[]{6 * density, 4 * density}, 0);
    }

    public void initLine(int viewType) {
        this.viewType = viewType;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setMarkerSize(int markerSize) {
        this.markerSize = markerSize;
        requestLayout();
        invalidate();
    }

    public void setLineStyle(int lineStyle) {
        linePaint.setPathEffect(lineStyle == 1 ? dashes : null);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(markerSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(markerSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centreX = getWidth() / 2;
        int centreY = getHeight() / 2;
        int half = marker == null ? 0 : markerSize / 2;
        if (viewType != FIRST && viewType != ONLY)
            canvas.drawLine(centreX, 0, centreX, centreY - half, linePaint);
        if (viewType != LAST && viewType != ONLY)
            canvas.drawLine(centreX, centreY + half, centreX, getHeight(), linePaint);
        if (marker != null) {
            marker.setBounds(centreX - half, centreY - half, centreX + half, centreY + half);
            marker.draw(canvas);
        }
    }
}
