package open.menthal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import open.menthal.utils.TitleValueEntity;

/**
 * Radar chart: one axis per entry of a series, titled with the entry's title, the first pointing
 * up and the rest clockwise; a web of concentric polygon rings; each series drawn as a filled
 * polygon with its values on a 0..10 scale (10 reaches the outer ring).
 */
public class SpiderWebChart extends View {

    private static final float MAX_VALUE = 10f;
    private static final int[] SERIES_COLORS = {Color.rgb(80, 160, 170), Color.rgb(230, 120, 80), Color.rgb(120, 110, 200)};

    private List<List<TitleValueEntity>> data = new ArrayList<>();
    private int latitudeNum = 5;

    private final Paint webPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint seriesFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint seriesLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpiderWebChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        webPaint.setStyle(Paint.Style.STROKE);
        webPaint.setStrokeWidth(density);
        webPaint.setColor(Color.LTGRAY);
        titlePaint.setColor(Color.GRAY);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        seriesFillPaint.setStyle(Paint.Style.FILL);
        seriesLinePaint.setStyle(Paint.Style.STROKE);
        seriesLinePaint.setStrokeWidth(2 * density);
    }

    public void setData(List<List<TitleValueEntity>> data) {
        this.data = data;
        invalidate();
    }

    /**
     * Number of concentric rings of the web.
     */
    public void setLatitudeNum(int latitudeNum) {
        this.latitudeNum = latitudeNum;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // square, as far as the parent allows
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.isEmpty() || data.get(0).size() < 3 || latitudeNum < 1) return;
        List<TitleValueEntity> axes = data.get(0);
        int axisCount = axes.size();

        // leave room for the titles around the web
        float longestTitle = 0;
        for (TitleValueEntity entity : axes) {
            longestTitle = Math.max(longestTitle, titlePaint.measureText(entity.getTitle()));
        }
        float gap = titlePaint.getTextSize() / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx - longestTitle - 2 * gap, cy - 2 * titlePaint.getTextSize() - gap);
        if (radius <= 0) return;

        // rings
        for (int ring = 1; ring <= latitudeNum; ring++) {
            canvas.drawPath(polygon(cx, cy, radius * ring / latitudeNum, null, axisCount), webPaint);
        }
        // axes and their titles
        float textOffset = -(titlePaint.descent() + titlePaint.ascent()) / 2f;
        for (int i = 0; i < axisCount; i++) {
            double angle = angle(i, axisCount);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx, cy, cx + radius * cos, cy + radius * sin, webPaint);

            if (cos > 0.1f) titlePaint.setTextAlign(Paint.Align.LEFT);
            else if (cos < -0.1f) titlePaint.setTextAlign(Paint.Align.RIGHT);
            else titlePaint.setTextAlign(Paint.Align.CENTER);
            float x = cx + (radius + gap) * cos;
            float y = cy + (radius + gap) * sin + textOffset + sin * titlePaint.getTextSize() / 2f;
            canvas.drawText(axes.get(i).getTitle(), x, y, titlePaint);
        }
        // series
        for (int s = 0; s < data.size(); s++) {
            int color = SERIES_COLORS[s % SERIES_COLORS.length];
            seriesFillPaint.setColor(color);
            seriesFillPaint.setAlpha(90);
            seriesLinePaint.setColor(color);
            Path path = polygon(cx, cy, radius, data.get(s), axisCount);
            canvas.drawPath(path, seriesFillPaint);
            canvas.drawPath(path, seriesLinePaint);
        }
    }

    private double angle(int axis, int axisCount) {
        return -Math.PI / 2 + 2 * Math.PI * axis / axisCount;
    }

    /**
     * Polygon through the axes at the given radius, or, with values, at each value's share of it.
     */
    private Path polygon(float cx, float cy, float radius, List<TitleValueEntity> values, int axisCount) {
        Path path = new Path();
        for (int i = 0; i < axisCount; i++) {
            float r = radius;
            if (values != null) {
                float value = i < values.size() ? values.get(i).getValue() : 0f;
                r = radius * Math.max(0f, Math.min(MAX_VALUE, value)) / MAX_VALUE;
            }
            double angle = angle(i, axisCount);
            float x = cx + r * (float) Math.cos(angle);
            float y = cy + r * (float) Math.sin(angle);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }
}
