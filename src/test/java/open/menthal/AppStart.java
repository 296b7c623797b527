package open.menthal;

import java.time.Duration;

import open.menthal.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone does when its icon is tapped, lets the splash run out and prints the
 * screen it lands on. The optional property "input" holds what a user then does, steps separated
 * by ";": "tap TEXT", "type ID TEXT", "menu TITLE", "back", "up", "wait SECONDS", "launch" (taps the
 * app's icon again), "drawer TITLE" (opens the drawer and taps that entry); the screen is printed
 * after each step. This is the README's start command, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Phone phone = new Phone();
        phone.launch();
        phone.waitFor(Duration.ofSeconds(5));
        print(phone, "start");
        for (String step : System.getProperty("input", "").split(";")) {
            String[] words = step.trim().split(" ", 2);
            switch (words[0]) {
                case "tap":
                    phone.tap(words[1]);
                    break;
                case "type":
                    String[] field = words[1].split(" ", 2);
                    phone.type(field[0], field[1]);
                    break;
                case "menu":
                    phone.menu(words[1]);
                    break;
                case "back":
                    phone.back();
                    break;
                case "up":
                    phone.up();
                    break;
                case "drawer":
                    phone.drawer(words[1]);
                    break;
                case "launch":
                    phone.launch();
                    phone.waitFor(Duration.ofSeconds(5));
                    break;
                case "wait":
                    phone.waitFor(Duration.ofSeconds(Long.parseLong(words[1])));
                    break;
                default:
                    continue;
            }
            print(phone, step.trim());
        }
    }

    private static int toastsShown;

    private static void print(Phone phone, String step) {
        System.out.println("> " + step);
        if (phone.screen() == null) {
            System.out.println("On screen: nothing of the app (the home screen)");
        } else {
            System.out.println("On screen: " + phone.screen().getClass().getName());
            for (String text : phone.texts()) {
                System.out.println("  " + text);
            }
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            toastsShown = ShadowToast.shownToastCount();
        }
    }
}
