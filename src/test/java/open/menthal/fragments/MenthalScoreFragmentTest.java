package open.menthal.fragments;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import open.menthal.R;
import open.menthal.testing.Participant;
import open.menthal.testing.Phone;
import open.menthal.utils.ScoreUtils;
import open.menthal.view.HexagonView;
import open.menthal.view.helpers.HexagonHelper;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenthalScoreFragmentTest {

    private final Participant participant = new Participant();
    private final Phone phone = participant.phone;
    private final Application app = phone.app();

    @Test
    public void afterTheWaitingAnimationThePastThreeDaysAndTodayShowTheirScores() {
        // joined yesterday; forty screen-ons yesterday, and the story's app use: 40 minutes three
        // days back, 80 yesterday, 3 today. Opening the app today leaves the settings, whose
        // hand-over runs the daily check.
        Participant.yesterday(() -> participant.join());
        participant.count(1005, 1, 40).story();
        String[] screenOns = new String[30];
        java.util.Arrays.fill(screenOns, Intent.ACTION_SCREEN_ON);
        participant.open().broadcast(screenOns);
        // frames only as the clock moves on, so the animation can be watched
        ShadowChoreographer.setPaused(true);
        phone.launch();
        while (phone.screen().findViewById(R.id.menthal_score_title) == null) {
            phone.waitFor(Duration.ofMillis(100));
        }
        TextView title = phone.screen().findViewById(R.id.menthal_score_title);
        assertTrue(title.getText().toString(), title.getText().toString().startsWith("Analyzing"));
        for (int frame = 0; frame < 100 && !title.getText().toString().equals("SCORE"); frame++) {
            phone.waitFor(Duration.ofMillis(100));
        }
        assertEquals("SCORE", title.getText().toString());
        phone.waitFor(Duration.ofSeconds(3));

        HexagonView today = phone.screen().findViewById(R.id.hexagon);
        assertEquals(ScoreUtils.calculateScore(180, 0, 0, 30), today.score, 0.0001f);
        float[] past = {ScoreUtils.calculateScore(2400, 0, 0, 0), 0, ScoreUtils.calculateScore(4800, 0, 0, 40)};
        int[] hexagons = {R.id.iv_three_days_ago, R.id.iv_two_days_ago, R.id.iv_one_days_ago};
        int[] days = {R.id.tv_three_days_ago, R.id.tv_two_days_ago, R.id.tv_one_day_ago};
        View screen = phone.screen().findViewById(R.id.content);
        for (int i = 0; i < 3; i++) {
            assertEquals(new DateTime().minusDays(3 - i).toString("EE"), ((TextView) screen.findViewById(days[i])).getText().toString());
            Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(hexagons[i])).getDrawable()).getBitmap();
            Bitmap expected = new HexagonHelper().makeHexagonBitmap(app, past[i] * 100, shown.getWidth(), shown.getHeight());
            assertEquals("day " + (3 - i), shadowOf(expected).getDescription(), shadowOf(shown).getDescription());
        }

        phone.screen().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(phone.screen()).getOptionsMenu().findItem(R.id.action_info));
        assertTrue(phone.texts().contains(app.getString(R.string.menthal_score_info_title)));
        assertTrue(phone.texts().contains(app.getString(R.string.menthal_score_description)));
    }
}
