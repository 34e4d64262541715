/*
 * Starts ZCActivity, advances the main looper clock by ten seconds, and checks that the splash
 * sequence ends with the prompt drawable in the splash image and the dialog no longer showing.
 */
package com.zalritec.viewkingdom.jrtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ZCSplashDialogTest {

    @Test
    public void sequenceEndsOnPromptAndDiscardsTheDialog() {
        Robolectric.buildActivity(ZCActivity.class).setup();
        ZCSplashDialog splash = (ZCSplashDialog) ShadowDialog.getLatestDialog();
        ImageView image = splash.findViewById(R.id.splash_image);

        // idleFor advances Robolectric's clock and runs delayed main-thread work due within ten
        // seconds, which must cover the 900 ms fade and every later step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(R.drawable.prompt, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertFalse(splash.isShowing());
    }
}
