/*
 * Launches ZCActivity from the package's launcher intent under Robolectric and checks that the
 * system bars are hidden and that a non-cancelable splash dialog shows the splash drawable.
 */
package com.zalritec.viewkingdom.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZCActivityTest {

    @Test
    public void launcherIntentOpensFullScreenWithSplash() {
        // The intent comes from the package manager, so the activity starts the way the home
        // screen would start it.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zalritec.viewkingdom.jrtt");
        Activity activity = Robolectric.buildActivity(ZCActivity.class, launch).setup().get();

        // Only the three hiding flags are compared, and the value read back is masked with them,
        // so the layout flags may be set or not without failing the check.
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        // The latest dialog is the one shown during setup's onCreate, which is the splash.
        ZCSplashDialog splash = (ZCSplashDialog) ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertFalse(shadowOf(splash).isCancelable());
        ImageView image = splash.findViewById(R.id.splash_image);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
