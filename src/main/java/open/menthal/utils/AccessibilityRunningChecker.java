/*
 * Reports whether the given service class is switched on as an accessibility service. It parses
 * the system's colon-separated list of enabled component names and compares each entry to a
 * component built from the context's package and the class.
 */
package open.menthal.utils;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class AccessibilityRunningChecker {
    public static boolean isAccessibilityServiceEnabledHacky(Context context, Class<?> clazz) {
        ComponentName expectedComponentName = new ComponentName(context, clazz);

        String enabledServicesSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // A missing setting means no service is enabled, so the answer is false.
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            // Entries that do not parse give null and are skipped rather than ending the scan.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }
}
