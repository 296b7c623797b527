package open.menthal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

import open.menthal.utils.DataPoint;
import open.menthal.view.helpers.DateTimeHelper;

/**
 * Horizontal bar chart, one row per point in the given order: the label on the left, a bar whose
 * length is the value's share of the largest value, and the value (seconds) as hours and minutes
 * after the bar. Its height grows with the number of rows, so it can sit in a ScrollView.
 */
public class HorizontalBarChartView extends View {

    private ArrayList<DataPoint<String, Float>> data = new ArrayList<>();

    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float rowHeight;
    private final float gap;
    private final RectF bar = new RectF();

    public HorizontalBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        labelPaint.setColor(Color.GRAY);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(Color.rgb(120, 180, 185));
    }

    public void setTypeface(Typeface typeface) {
        labelPaint.setTypeface(typeface);
        invalidate();
    }

    public void setData(ArrayList<DataPoint<String, Float>> data) {
        this.data = data;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = (int) Math.ceil(data.size() * rowHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) return;
        float labelWidth = 0;
        float valueWidth = 0;
        float max = 0;
        for (DataPoint<String, Float> point : data) {
            labelWidth = Math.max(labelWidth, labelPaint.measureText(point.label));
            valueWidth = Math.max(valueWidth, labelPaint.measureText(valueText(point.value)));
            max = Math.max(max, point.value);
        }
        float barLeft = getPaddingLeft() + labelWidth + gap;
        float barSpace = getWidth() - getPaddingRight() - valueWidth - gap - barLeft;
        float textOffset = -(labelPaint.descent() + labelPaint.ascent()) / 2f;

        for (int i = 0; i < data.size(); i++) {
            DataPoint<String, Float> point = data.get(i);
            float middle = getPaddingTop() + (i + 0.5f) * rowHeight;
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(point.label, barLeft - gap, middle + textOffset, labelPaint);

            float length = max > 0 ? Math.max(0f, barSpace * point.value / max) : 0f;
            bar.set(barLeft, middle - rowHeight * 0.3f, barLeft + length, middle + rowHeight * 0.3f);
            canvas.drawRect(bar, barPaint);

            labelPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(valueText(point.value), bar.right + gap, middle + textOffset, labelPaint);
        }
    }

    private String valueText(float seconds) {
        return DateTimeHelper.secondsToHourMinute((int) seconds);
    }
}
