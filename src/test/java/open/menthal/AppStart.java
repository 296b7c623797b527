package open.menthal;

import android.app.Activity;

import java.time.Duration;

import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone does when its icon is tapped, lets the splash run out and prints the
 * screen it lands on. This is the README's start command, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        Activity screen = phone.screen();
        System.out.println("On screen: " + screen.getClass().getName());
        for (String text : phone.texts()) {
            System.out.println("  " + text);
        }
    }
}
