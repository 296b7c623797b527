/*
 * Forces every subclass into portrait orientation and keeps its action bar in a protected field,
 * with the logo turned off, whenever the window has one.
 */
package open.menthal.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class BaseActivity extends Activity {

    protected ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
        }
    }
}
