package open.menthal.utils;

import android.os.Build;
import android.os.SystemClock;

/**
 * The time the network says it is, where the phone knows it, else the phone's own clock.
 */
public class TimeUtils {

    private static TimeUtils instance;

    public static synchronized TimeUtils getInstance() {
        if (instance == null) {
            instance = new TimeUtils();
        }
        return instance;
    }

    public long getCorrectTime() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                return SystemClock.currentNetworkTimeClock().millis();
            } catch (RuntimeException noNetworkTime) {
                // falls back to the phone's clock
            }
        }
        return System.currentTimeMillis();
    }
}
