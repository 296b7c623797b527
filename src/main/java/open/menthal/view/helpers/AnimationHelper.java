package open.menthal.view.helpers;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * Ready-made view animations for the splash screen and the score screen. Every int argument named
 * startOffset delays the animation by that many ms; duration is its length in ms.
 */
public class AnimationHelper {

    // Slide-ins end well before the splash icon's fade-in (600 ms delay + 300 ms), whose end
    // starts the fade-out.
    private static final int MOVE_IN_DURATION = 600;
    private static final int MOVE_OUT_DURATION = 500;

    public static AnimationSet moveInFromLeftAndFade(int startOffset) {
        return moveInAndFade(-1f, startOffset);
    }

    public static AnimationSet moveInFromRightAndFade(int startOffset) {
        return moveInAndFade(1f, startOffset);
    }

    /**
     * Slides the view in horizontally from one own width beside its place (-1 left, 1 right)
     * while fading it in.
     */
    private static AnimationSet moveInAndFade(float fromXSelf, int startOffset) {
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXSelf, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(MOVE_IN_DURATION);
        set.setStartOffset(startOffset);
        return set;
    }

    /**
     * Fades from fromAlpha to fully opaque. During the start offset the view stays at fromAlpha.
     */
    public static Animation fadeIn(float fromAlpha, int duration, int startOffset) {
        Animation animation = new AlphaAnimation(fromAlpha, 1f);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        return animation;
    }

    /**
     * Fades to fully transparent; the view stays invisible after the end.
     */
    public static Animation fadeOut(int duration, int startOffset) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setStartOffset(startOffset);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * After startOffset ms, moves the view down by a quarter of its height while fading it out;
     * the view stays invisible after the end.
     */
    public static Animation moveDownABitAndFadeOut(int startOffset) {
        AnimationSet set = new AnimationSet(true);
        set.setInterpolator(new AccelerateInterpolator());
        set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.25f));
        set.addAnimation(new AlphaAnimation(1f, 0f));
        set.setDuration(MOVE_OUT_DURATION);
        set.setStartOffset(startOffset);
        set.setFillAfter(true);
        return set;
    }
}
