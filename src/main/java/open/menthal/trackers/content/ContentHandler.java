package open.menthal.trackers.content;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

/**
 * The accessibility service behind content tracking: the user enables it in the system's
 * accessibility settings, and AccessibilityRunningChecker finds it there. It reads nothing yet.
 */
public class ContentHandler extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
