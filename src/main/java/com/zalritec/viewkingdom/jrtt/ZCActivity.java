package com.zalritec.viewkingdom.jrtt;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;

/**
 * The launcher activity: runs full screen and shows the splash sequence, then discards it.
 */
public class ZCActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied to the activity's own window; the splash dialog opened below has a window of its
        // own.
        setImmersiveMode(getWindow());

        final ZCSplashDialog splash = new ZCSplashDialog(this, R.layout.splash, R.id.splash_image);
        splash.show();
        // The dialog is discarded from the end callback, not after show(), so it stays up until
        // the fade has finished.
        splash.fadeOut(900, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                splash.discard();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Hides the status and navigation bars; they come back over the content on a swipe and hide
     * again by themselves.
     */
    public static void setImmersiveMode(Window window) {
        // IMMERSIVE_STICKY exists only from KitKat on; on older versions no flag is set and the
        // bars stay visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
