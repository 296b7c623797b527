package open.menthal.utils;

/**
 * Names of the app's main preferences file and of its keys.
 */
public class PreferencesNames {

    /**
     * The file android.preference.PreferenceFragment writes by default, so the settings screen
     * and the rest of the app share it.
     */
    public static String getPreferencesName() {
        return "open.menthal_preferences";
    }

    public static String getIsLoggedIn() {
        return "is_logged_in";
    }

    public static String getUsername() {
        return "username";
    }

    public static String getPassphrase() {
        return "passphrase";
    }

    public static String getToken() {
        return "token";
    }

    public static String getTokenSecret() {
        return "token_secret";
    }

    public static String getFirstTimeFlag() {
        return "first_time_flag";
    }

    public static String getLastCheck() {
        return "last_check";
    }

    public static String getLastComputeFriendsUpdate() {
        return "last_compute_friends_update";
    }

    public static String getNextDay() {
        return "next_day";
    }

    public static String getTodayPreference() {
        return "today_";
    }

    public static String getSendingTime() {
        return "sending_time";
    }

    public static String getEventQueueBlocked() {
        return "event_queue_blocked";
    }

    public static String getEventQueueSendingInProgress() {
        return "event_queue_sending_in_progress";
    }

    public static String getDBMigrationNeeded() {
        return "db_migration_needed";
    }

    public static String getProcessKilled() {
        return "process_killed";
    }

    public static String getPreferenceTrackContent() {
        return "track_content";
    }

    public static String getPreferenceTrackSession() {
        return "track_session";
    }

    public static String getPreferenceTrackGeoLocation() {
        return "track_geo_location";
    }

    public static String getPreferenceTrackApps() {
        return "track_apps";
    }

    public static String getPreferenceTrackMood() {
        return "track_mood";
    }

    /**
     * One flag, written and read under both names.
     */
    public static String getQuestionnaireFinished() {
        return "questionnaire_finished";
    }

    public static String getQuestionnaireResults() {
        return getQuestionnaireFinished();
    }

    public static String getPersonalityPreferences() {
        return "personality";
    }

    public static String getPersonalityExtraversion() {
        return "personality_extraversion";
    }

    public static String getPersonalityAgreeableness() {
        return "personality_agreeableness";
    }

    public static String getPersonalityConscientiousness() {
        return "personality_conscientiousness";
    }

    public static String getPersonalityNeuroticism() {
        return "personality_neuroticism";
    }

    public static String getPersonalityOpenness() {
        return "personality_openness";
    }
}
