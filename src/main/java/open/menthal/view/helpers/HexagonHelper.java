package open.menthal.view.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import open.menthal.utils.FontsUtils;

/**
 * Paths for the score hexagon (a corner points up at rotation 0) and its liquid fill, and small
 * hexagon bitmaps for past days' scores.
 */
public class HexagonHelper {

    private static final float SQRT3 = (float) Math.sqrt(3);
    // Columns the wavy liquid surface is sampled in; even, so the bottom corner is a sample.
    private static final int FILL_STEPS = 48;

    /**
     * Hexagon outline around (centerX, centerY), turned by rotation radians. Its corners lie on a
     * circle of radius - inset.
     */
    public Path makeHexagonPath(float rotation, float inset, float radius, float centerX, float centerY) {
        float r = radius - inset;
        Path path = new Path();
        for (int i = 0; i < 6; i++) {
            double angle = -Math.PI / 2 + rotation + i * Math.PI / 3;
            float x = centerX + r * (float) Math.cos(angle);
            float y = centerY + r * (float) Math.sin(angle);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        path.close();
        return path;
    }

    /**
     * The part of the (unrotated) hexagon below the liquid surface. level 0 is empty, 1 is full.
     * The surface is a sine wave whose height and shift scale with dampening, so as dampening
     * falls to 0 the wave slides along and flattens.
     */
    public Path makeFill(float inset, float radius, float centerX, float centerY, float level, float dampening) {
        float r = radius - inset;
        float halfWidth = r * SQRT3 / 2f;
        float left = centerX - halfWidth;
        float surfaceY = centerY + r - level * 2f * r;
        float amplitude = r * 0.06f * dampening;
        double phase = dampening * 2 * Math.PI;

        Path path = new Path();
        // the surface from left to right, never above the hexagon's top edge nor below its bottom
        for (int i = 0; i <= FILL_STEPS; i++) {
            float x = left + 2f * halfWidth * i / FILL_STEPS;
            float fromCenter = Math.abs(x - centerX);
            float top = centerY - r + fromCenter / SQRT3;
            float bottom = centerY + r - fromCenter / SQRT3;
            float wave = surfaceY + amplitude * (float) Math.sin(phase + 3 * Math.PI * i / FILL_STEPS);
            float y = Math.min(Math.max(wave, top), bottom);
            if (i == 0) path.moveTo(x, y);
            else path.lineTo(x, y);
        }
        // back along the hexagon's lower edges
        path.lineTo(centerX + halfWidth, centerY + r / 2f);
        path.lineTo(centerX, centerY + r);
        path.lineTo(left, centerY + r / 2f);
        path.close();
        return path;
    }

    /**
     * A hexagon of width x height px filled to percent (0..100), the whole percentage cut out of
     * the liquid in its middle, in the colours of the big score hexagon.
     */
    public Bitmap makeHexagonBitmap(Context context, float percent, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float size = Math.min(width, height);
        float centerX = width / 2f;
        float centerY = height / 2f;
        float strokeWidth = Math.max(1f, size / 40f);

        Paint framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(strokeWidth);
        framePaint.setColor(Color.argb(180, 240, 240, 245));
        canvas.drawPath(makeHexagonPath(0, 0, size / 2f - strokeWidth, centerX, centerY), framePaint);

        Paint liquidPaint = new Paint();
        liquidPaint.setAntiAlias(true);
        liquidPaint.setStyle(Paint.Style.FILL);
        liquidPaint.setColor(Color.rgb(180, 210, 210));
        canvas.drawPath(makeFill(0, size / 2f - 2 * strokeWidth, centerX, centerY, percent / 100f, 0f), liquidPaint);

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.rgb(180, 210, 210));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(size * 0.3f);
        textPaint.setTypeface(FontsUtils.LATO_LIGHT(context));
        // as in the big hexagon: the digits show only where the bitmap is still empty
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        float y = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf((int) percent), centerX, y, textPaint);
        return bitmap;
    }
}
