package open.menthal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import open.menthal.models.CalendarBox;
import open.menthal.utils.DataPoint;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

/**
 * Month calendar, weeks from Monday to Sunday under a row of weekday initials. Days of the month
 * with a mood are filled with the mood's colour, the month's other days are plain, and the days of
 * the neighbouring months that complete the first and last week are greyed out.
 */
public class CalendarChartView extends View {

    private final List<CalendarBox> boxes = new ArrayList<>();
    private final List<String> weekdays = new ArrayList<>();
    private int rows = 6;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CalendarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        boxPaint.setStyle(Paint.Style.FILL);
        LocalDate monday = new LocalDate().withDayOfWeek(DateTimeConstants.MONDAY);
        for (int i = 0; i < 7; i++) {
            weekdays.add(monday.plusDays(i).dayOfWeek().getAsShortText().substring(0, 1));
        }
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        invalidate();
    }

    /**
     * Shows the month of the given date. The points are in time order and each carries the running
     * average of its day so far, so a day's last point holds the day's average mood.
     */
    public void setData(DateTime month, List<DataPoint<DateTime, Float>> points) {
        Map<LocalDate, Float> moodPerDay = new HashMap<>();
        for (DataPoint<DateTime, Float> point : points) {
            moodPerDay.put(point.label.toLocalDate(), point.value);
        }

        LocalDate first = month.toLocalDate().withDayOfMonth(1);
        LocalDate last = first.dayOfMonth().withMaximumValue();
        LocalDate day = first.minusDays(first.getDayOfWeek() - 1);
        boxes.clear();
        int row = 0;
        while (!day.isAfter(last)) {
            for (int column = 0; column < 7; column++) {
                boolean inMonth = day.getMonthOfYear() == first.getMonthOfYear();
                Float mood = inMonth ? moodPerDay.get(day) : null;
                boxes.add(new CalendarBox(String.valueOf(day.getDayOfMonth()), mood, column, row, inMonth));
                day = day.plusDays(1);
            }
            row++;
        }
        if (rows != row) {
            rows = row;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square day cells: the weekday row plus one row per week
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int cell = (width - getPaddingLeft() - getPaddingRight()) / 7;
        int height = cell * (rows + 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = Math.min((getWidth() - getPaddingLeft() - getPaddingRight()) / 7f,
                (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) (rows + 1));
        if (cell <= 0) return;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - 7 * cell) / 2f;
        float top = getPaddingTop();
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2f;

        textPaint.setColor(Color.GRAY);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekdays.get(i), left + (i + 0.5f) * cell, top + cell / 2f + textOffset, textPaint);
        }

        float radius = cell * 0.42f;
        for (CalendarBox box : boxes) {
            float cx = left + (box.mX + 0.5f) * cell;
            float cy = top + (box.mY + 1.5f) * cell;
            if (box.currentMonth && box.mValue != null) {
                boxPaint.setColor(SmileyView.moodColor(box.mValue));
                canvas.drawCircle(cx, cy, radius, boxPaint);
            }
            textPaint.setColor(box.currentMonth ? Color.DKGRAY : Color.LTGRAY);
            canvas.drawText(box.mLabel, cx, cy + textOffset, textPaint);
        }
    }
}
