package open.menthal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import open.menthal.R;
import open.menthal.utils.FontsUtils;
import open.menthal.utils.PreferencesNames;
import open.menthal.view.helpers.AnimationHelper;
import open.menthal.view.helpers.SimpleAnimationListener;

/**
 * Splash screen that plays an intro animation and then routes to the main screen or the login
 * screen, depending on the stored login flag.
 */
public class EntryPointActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry_point);

        TextView menthalText = findViewById(R.id.entrymenthal);
        TextView brainIcon = findViewById(R.id.entryicon);
        brainIcon.setTypeface(FontsUtils.SYMBOL_FONT(this));

        TextView balanceText = findViewById(R.id.entrybalance);

        // The three intro animations start together. Only the icon's fade-in has a listener, so
        // its end alone starts the fade-out. If its timing is shortened, the text animations may
        // still be running when they get replaced.
        AnimationSet menthalTextAnimation = AnimationHelper.moveInFromLeftAndFade(0);
        AnimationSet balanceTextAnimation = AnimationHelper.moveInFromRightAndFade(0);
        Animation brainIconAnimation = AnimationHelper.fadeIn(0.0f, 300, 600);
        brainIconAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                fadeThemAllOutAndShowNextScreen(menthalText, brainIcon, balanceText);
            }
        });
        menthalText.startAnimation(menthalTextAnimation);
        balanceText.startAnimation(balanceTextAnimation);
        brainIcon.startAnimation(brainIconAnimation);

    }

    /**
     * All three views get the same fade-out with the same argument. Only the balance text's
     * animation has a listener, so that one decides when navigation happens.
     */
    private void fadeThemAllOutAndShowNextScreen(TextView menthalText, TextView brainIcon, TextView balanceText) {
        menthalText.startAnimation(AnimationHelper.moveDownABitAndFadeOut(700));
        brainIcon.startAnimation(AnimationHelper.moveDownABitAndFadeOut(700));
        Animation balanceTextAnimation = AnimationHelper.moveDownABitAndFadeOut(700);
        balanceTextAnimation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);
                showNextScreen();
            }
        });
        balanceText.startAnimation(balanceTextAnimation);
    }

    private void showNextScreen() {
        // A missing flag reads as false, so a fresh install always goes to the login screen.
        SharedPreferences sharedPreferences = getSharedPreferences(PreferencesNames.getPreferencesName(), Context.MODE_PRIVATE);
        boolean isLoggedIn = sharedPreferences.getBoolean(PreferencesNames.getIsLoggedIn(), false);
        Intent intent;
        if (isLoggedIn) {
            intent = new Intent(this, DrawerActivity.class);
            // Clearing the task puts the drawer at the root, so Back cannot return to the splash
            // or to earlier login screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        } else {
            // The login path only suppresses the transition animation. It keeps the existing task,
            // and finish() below removes the splash from the back stack.
            intent = new Intent(this, MurmurasLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }
}
