package open.menthal.view.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text for clock times and for durations given in seconds.
 */
public class DateTimeHelper {

    /**
     * Clock time of a timestamp in the default time zone, e.g. "09:05".
     */
    public static String millisecondsToHourMinute(long milliseconds) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(milliseconds));
    }

    /**
     * Short duration with hours and minutes, e.g. 5400 gives "1h 30m".
     */
    public static String secondsToHourMinute(int seconds) {
        return (seconds / 3600) + "h " + (seconds / 60) % 60 + "m";
    }

    /**
     * Short duration that leaves out leading empty units, e.g. 93780 gives "1d 2h 3m", 3720 gives
     * "1h 2m" and 300 gives "5m".
     */
    public static String secondsToDayHourMinute(int seconds) {
        int days = seconds / 86400;
        int hours = (seconds / 3600) % 24;
        int minutes = (seconds / 60) % 60;
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m";
        return minutes + "m";
    }

    /**
     * Duration in words, e.g. 3900 gives "1 hour 5 minutes", 120 gives "2 minutes" and 45 gives
     * "45 seconds".
     */
    public static String secondsToVerboseText(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            String text = plural(hours, "hour");
            return minutes > 0 ? text + " " + plural(minutes, "minute") : text;
        }
        if (minutes > 0) return plural(minutes, "minute");
        return plural(seconds, "second");
    }

    private static String plural(int count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
