/*
 * Draws a gauge into an offscreen square bitmap and copies that bitmap to the screen on each draw.
 * The gauge is a hexagon outline holding either a liquid fill with a percentage or a single symbol
 * string. The bitmap is sized from the smaller of the screen width and 60% of the height given to
 * setRealHeight. It is rebuilt on every measure pass, so setRealHeight should be called before
 * layout. The public animation methods only change score, rot, dampening and the symbol alpha,
 * then invalidate so that onDraw repaints from those values.
 */
package open.menthal.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import open.menthal.interfaces.VoidProcedure;
import open.menthal.view.helpers.HexagonHelper;

import timber.log.Timber;

public class HexagonView extends TextView {

    /**
     * This is the fill fraction that is drawn, and it is shown as the whole percent
     * (int)(score*100), so 0.756 shows as 75.
     */
    public Float score = 0.5f;
    /**
     * This is the rotation angle passed to the hexagon path, and rotateToNextTip sweeps it from 0
     * to π/3.
     */
    public Float rot = 0.0f;
    Paint textPaint;
    Paint symbolPaint;
    Paint solidPaint;
    Paint liquidPaint;
    Paint bmpPaint;
    Bitmap bmp;
    Canvas mCanvas;
    /**
     * This stays false until the first animateFill update, and init resets it, so a new measure
     * brings back the symbol until the next fill update.
     */
    boolean paintContent;
    int realHeight;
    String symbolText = "<";
    /**
     * Passed to makeFill with the score; animateFill resets it to 1 and later decays it to 0 once
     * the fill has reached its target.
     */
    Float dampening = 1.0f;

    public HexagonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mixThePaint();
    }

    public HexagonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mixThePaint();
    }

    public void init() {
        // The old bitmap is recycled before a new one is allocated, so repeated measure passes do
        // not pile up bitmap memory.
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }

        int w;
        try {
            w = getResources().getDisplayMetrics().widthPixels;
        } catch (NullPointerException e) {
            Timber.e(e.getMessage());
            w = 300;
        }

        // If setRealHeight was never called, h is 0, min(w, 0) is 0, and the size check below
        // falls back to a 300 by 300 bitmap.
        int h = (int) (realHeight * 0.6f);

        int size = Math.min(w, h);
        if (size < 1) {
            Timber.e("w and h are 0!!");
            size = 300;
        }

        bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(bmp);

        paintContent = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        init();
    }

    public void mixThePaint() {

        //Draw the inner text/percentage
        textPaint = new Paint();
        textPaint.setColor(Color.rgb(180, 210, 210));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(this.getTextSize());
        // SRC_OUT keeps text pixels only where the bitmap is transparent and clears the
        // destination under them, so digits drawn over the liquid appear as a cut-out.
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);

        symbolPaint = new Paint();
        symbolPaint.setColor(Color.argb(180, 240, 240, 240));
        symbolPaint.setStyle(Paint.Style.FILL);
        symbolPaint.setTextSize(this.getTextSize());

        symbolPaint.setAntiAlias(true);
        symbolPaint.setTextAlign(Paint.Align.CENTER);
        //Draw the outer hexagon/polygon, I mean, the frame
        solidPaint = new Paint();
        solidPaint.setAntiAlias(true);
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setStrokeWidth(3);
        solidPaint.setColor(Color.argb(180, 240, 240, 245));
        //Draw the inner liquid and their waves
        liquidPaint = new Paint();
        liquidPaint.setAntiAlias(true);
        liquidPaint.setStyle(Paint.Style.FILL);
        liquidPaint.setColor(Color.rgb(180, 210, 210));
        bmpPaint = new Paint();
        bmpPaint.setAntiAlias(true);
    }

    public void setRealHeight(int height) {
        realHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shared bitmap is cleared on every frame because every layer is redrawn into it from
        // scratch.
        bmp.eraseColor(Color.TRANSPARENT);
        HexagonHelper hexh = new HexagonHelper();
        Path p = hexh.makeHexagonPath(rot,0, mCanvas.getHeight() / 2f - mCanvas.getHeight()/50, (float) mCanvas.getWidth() / 2f, (float) mCanvas.getHeight() / 2);
        mCanvas.drawPath(p, solidPaint);

        Integer x = mCanvas.getWidth() / 2;
        if (paintContent) {
            Path path = new HexagonHelper().makeFill(0,mCanvas.getHeight() / 2f - mCanvas.getHeight() / 25f, (float) mCanvas.getWidth() / 2f, (float) mCanvas.getHeight() / 2f, score, dampening);
            mCanvas.drawPath(path, liquidPaint);

            /*Init the text for the visualization*/
            float textHeight = textPaint.descent() + textPaint.ascent();
            // Ascent is negative, so textHeight is negative and the baseline moves down; with
            // ascent -30 and descent 8 on a 300 pixel bitmap, y = 150 + 11 = 161, which centres
            // the digits vertically.
            Integer y = (int) (mCanvas.getHeight() / 2 - textHeight / 2f);
            if (score != 1f) mCanvas.drawText(String.valueOf((int) (score * 100f)), x, y, textPaint);
            else mCanvas.drawText("100", x - mCanvas.getWidth() / 50, y, textPaint);

        } else {
            float textHeight = symbolPaint.descent() + symbolPaint.ascent();
            Integer y = (int) (mCanvas.getHeight() / 2 - textHeight / 3f);
            mCanvas.drawText(symbolText, x, y, symbolPaint);
        }

        canvas.drawBitmap(bmp, 0, 0, bmpPaint);
    }

    public void rotateToNextTip(final VoidProcedure callback){
        ValueAnimator animator = ValueAnimator.ofFloat(0f,1.0471976f);
        animator.setStartDelay(500);
        animator.setDuration(800);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                rot = (Float) valueAnimator.getAnimatedValue();
                invalidate();
                // The callback runs only on an update whose animated value exactly equals the end
                // value π/3; at π/3 the hexagon looks the same as at 0.
                if(rot == 1.0471976f && callback!=null)callback.apply();
            }

        });
        animator.start();
    }

    public final void animateFill(final Float target, Integer startDelay) {
        // A negative target is ignored, which leaves the current fill and dampening unchanged.
        if(target<0) return;
        dampening = 1.0f;
        ValueAnimator animator = ValueAnimator.ofFloat(0f, target);
        if (startDelay != 0) animator.setStartDelay(startDelay);
        // Duration grows with the target: a target of 0.75 runs for 750 + 500 = 1250 ms.
        animator.setDuration((int)(target*1000+500));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                paintContent = true;
                score = (Float) valueAnimator.getAnimatedValue();
                invalidate();
                // The decay of dampening starts only on an update whose value equals the target
                // exactly. It then takes 1000 + 400·target ms, for example 1300 ms when the target
                // is 0.75.
                if(score.equals(target)){
                    ValueAnimator va = ValueAnimator.ofFloat(1.0f,0.0f);
                    va.setDuration((int)(1000+400*target));
                    va.setInterpolator(new DecelerateInterpolator());
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                            dampening = (Float) valueAnimator.getAnimatedValue();
                            invalidate();
                        }
                    });
                    va.start();
                }
            }
        });
        animator.start();
    }

    public void setSymbolText(final String text) {
        // Alpha goes from 180 down to 0 and back over 800 ms. The string is swapped once alpha
        // falls below 5, near the midpoint, so the change happens while the symbol is almost
        // invisible.
        ValueAnimator animator = ValueAnimator.ofInt(180, 0, 180);
        animator.setDuration(800);
        animator.setStartDelay(500);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                symbolPaint.setAlpha((Integer) valueAnimator.getAnimatedValue());
                if (!symbolText.equals(text) && symbolPaint.getAlpha() < 5)
                    symbolText = text;
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    public void setTypeface(Typeface tf){
        // textPaint is null until mixThePaint has run, so this check skips calls made before that.
        // Only the percentage paint takes the typeface; super is not called.
        if(textPaint!=null){
            textPaint.setTypeface(tf);
        }
    }

    public void setSymbolTypeface(Typeface tf){
        if(symbolPaint!=null){
            symbolPaint.setTypeface(tf);
        }
    }

    @Override
    public void setTextSize(float size){
        super.setTextSize(size);
        textPaint.setTextSize(size);
        // The symbol is drawn one and a half times as large as the percentage: a size of 20 gives
        // 30.
        symbolPaint.setTextSize(size*1.5f);
    }

}
