package open.menthal.utils;

import android.content.Context;
import android.content.SharedPreferences;

import open.menthal.MenthalApplication;

/**
 * The study's own preferences file, read and written through typed keys. A put or remove is
 * pending in the manager until apply() or commit() writes it, together with every other pending
 * change.
 */
public class MurmurasPrefManager {

    private static final String PREFERENCES_NAME = "murmuras_preferences";
    private static MurmurasPrefManager instance;

    private final SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private MurmurasPrefManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized MurmurasPrefManager getInstance() {
        if (instance == null) {
            instance = new MurmurasPrefManager(MenthalApplication.getContext());
        }
        return instance;
    }

    public DynamicKey<Boolean> getBooleanDynamicKey(String key) {
        return new DynamicKey<>(key, Boolean.class);
    }

    public DynamicKey<String> getStringDynamicKey(String key) {
        return new DynamicKey<>(key, String.class);
    }

    public DynamicKey<Long> getLongDynamicKey(String key) {
        return new DynamicKey<>(key, Long.class);
    }

    public DynamicKey<Integer> getIntDynamicKey(String key) {
        return new DynamicKey<>(key, Integer.class);
    }

    private synchronized SharedPreferences.Editor edit() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    public synchronized void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }

    public synchronized boolean commit() {
        if (editor == null) {
            return true;
        }
        boolean written = editor.commit();
        editor = null;
        return written;
    }

    public static String getPreferenceTrackSession() {
        return "track_session";
    }

    public static String getPreferenceTrackApps() {
        return "track_apps";
    }

    public static String getPreferenceTrackDeviceEvents() {
        return "track_device_events";
    }

    public static String getPreferenceTrackPhoneSession() {
        return "track_phone_session";
    }

    public static String getPreferenceTrackGeoLocation() {
        return "track_geo_location";
    }

    public static String getPreferenceTrackActivity() {
        return "track_activity";
    }

    public static String getPreferenceTrackContent() {
        return "track_content";
    }

    public static String getPreferenceTrackAppPhoneContent() {
        return "track_app_phone_content";
    }

    public static String getPreferenceTrackRealtimeSessions() {
        return "track_realtime_sessions";
    }

    public static String getTodayPreference() {
        return "today_";
    }

    public static String getNextDay() {
        return "next_day";
    }

    /**
     * One key of the file, with the type its value is stored as.
     */
    public class DynamicKey<T> {
        private final String key;
        private final Class<T> type;

        private DynamicKey(String key, Class<T> type) {
            this.key = key;
            this.type = type;
        }

        @SuppressWarnings("unchecked")
        public T getOr(T defaultValue) {
            if (!preferences.contains(key)) {
                return defaultValue;
            }
            if (type == Boolean.class) {
                return (T) Boolean.valueOf(preferences.getBoolean(key, false));
            } else if (type == Long.class) {
                return (T) Long.valueOf(preferences.getLong(key, 0L));
            } else if (type == Integer.class) {
                return (T) Integer.valueOf(preferences.getInt(key, 0));
            }
            return (T) preferences.getString(key, null);
        }

        public MurmurasPrefManager put(T value) {
            SharedPreferences.Editor pending = edit();
            if (value instanceof Boolean) {
                pending.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                pending.putLong(key, (Long) value);
            } else if (value instanceof Integer) {
                pending.putInt(key, (Integer) value);
            } else {
                pending.putString(key, (String) value);
            }
            return MurmurasPrefManager.this;
        }

        public MurmurasPrefManager remove() {
            edit().remove(key);
            return MurmurasPrefManager.this;
        }
    }
}
