package open.menthal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Face for a mood from 0 (sad) to 5 (happy): its colour runs from red over yellow to green and
 * its mouth bends from a frown to a smile.
 */
public class SmileyView extends View {

    private float mood = 2.5f;
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mouth = new Path();

    public SmileyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        facePaint.setStyle(Paint.Style.FILL);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.rgb(60, 60, 60));
    }

    /**
     * Redraws the face for the given mood (0..5).
     */
    public void invalidate(float mood) {
        this.mood = Math.max(0f, Math.min(5f, mood));
        invalidate();
    }

    /**
     * Mood colour: red at 0, yellow at 2.5, green at 5.
     */
    static int moodColor(float mood) {
        float t = Math.max(0f, Math.min(5f, mood)) / 5f;
        if (t < 0.5f) return blend(Color.rgb(230, 90, 80), Color.rgb(245, 205, 70), t * 2f);
        return blend(Color.rgb(245, 205, 70), Color.rgb(110, 200, 110), (t - 0.5f) * 2f);
    }

    private static int blend(int from, int to, float f) {
        return Color.rgb(
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square: as high as wide, as far as the parent allows
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float stroke = size / 30f;
        float r = size / 2f - stroke;
        linePaint.setStrokeWidth(stroke);

        facePaint.setColor(moodColor(mood));
        canvas.drawCircle(cx, cy, r, facePaint);
        canvas.drawCircle(cx, cy, r, linePaint);

        // eyes
        facePaint.setColor(linePaint.getColor());
        canvas.drawCircle(cx - r * 0.35f, cy - r * 0.25f, r * 0.1f, facePaint);
        canvas.drawCircle(cx + r * 0.35f, cy - r * 0.25f, r * 0.1f, facePaint);

        // mouth: the control point moves from above the corners (frown, mood 0) to below (smile,
        // mood 5); at 2.5 the mouth is straight
        float corners = cy + r * 0.4f;
        float bend = (mood / 5f - 0.5f) * r * 0.9f;
        mouth.reset();
        mouth.moveTo(cx - r * 0.45f, corners);
        mouth.quadTo(cx, corners + bend, cx + r * 0.45f, corners);
        canvas.drawPath(mouth, linePaint);
    }
}
