package open.menthal.utils;

/**
 * The daily score: how much of a heavy day of phone use a day held, from 0 to 1.
 */
public class ScoreUtils {
    private static final float FULL_APP_USAGE_SECONDS = 6 * 60 * 60;
    private static final float FULL_INTERACTIONS = 100;
    private static final float FULL_SCREEN_ONS = 100;

    /**
     * The mean of three parts, each capped at 1: the seconds spent in apps against six hours,
     * calls and messages against 100, and screen-ons against 100.
     */
    public static float calculateScore(int appUsageSeconds, int calls, int messages, int screenOns) {
        float usagePart = Math.min(1f, appUsageSeconds / FULL_APP_USAGE_SECONDS);
        float interactionPart = Math.min(1f, (calls + messages) / FULL_INTERACTIONS);
        float screenPart = Math.min(1f, screenOns / FULL_SCREEN_ONS);
        return (usagePart + interactionPart + screenPart) / 3f;
    }
}
