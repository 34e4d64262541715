/*
 * Shows a splash image in a full-screen translucent dialog and fades it in when created. fadeOut
 * chains three stages on the same ImageView: after a 1500 ms delay the first image fades out, the
 * view switches to the sharetime drawable and fades in then out, then switches to the prompt
 * drawable and fades in then out. The caller's listener is attached to that last fade-out.
 * onCreate must run before fadeOut or ChangeView, because it is what finds the image view.
 */
package com.zalritec.viewkingdom.jrtt;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

public class ZCSplashDialog extends Dialog {
    private static final String TAG = "SplashDialog";

    /**
     * Stays null until onCreate, so fadeOut and ChangeView need the dialog to have been shown
     * first.
     */
    private ImageView image = null;
    private Context context;
    private int layoutID =0;
    private int splashID = 0;

    /**
     * layoutID is a layout resource and splashViewID is the ImageView id inside it.
     */
    public ZCSplashDialog(Context context, int layoutID, int splashViewID) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        this.context = context;
        this.layoutID = layoutID;
        splashID = splashViewID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layoutID);

        // findViewById searches the content just set, so setContentView has to come first.
        image = findViewById(splashID);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Animation fadeIn = new AlphaAnimation(0,1);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setStartOffset(0);
        fadeIn.setDuration(750);
        fadeIn.setFillAfter(true);
        image.startAnimation(fadeIn);

        // The back key cannot close the splash; only discard or code that dismisses it ends it.
        setCancelable(false);
        ZCActivity.setImmersiveMode(getWindow());
    }

    /**
     * With duration 900, the first fade-out waits 1500 ms and lasts 300 ms (duration/3, truncated,
     * so 1000 gives 333), then each later stage waits 10 ms, fades in 900 ms and fades out 900 ms,
     * about 5420 ms in all.
     */
    public void fadeOut(final int duration, final Animation.AnimationListener listener){
        Animation fadeOut = new AlphaAnimation(1,0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(1500);
        fadeOut.setDuration(duration/3);
        // fillAfter keeps the image transparent after this fade ends, so the drawable swap in
        // onAnimationEnd is not seen at full alpha.
        fadeOut.setFillAfter(true);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The drawable is changed while the view is still transparent, so the new image
                // only appears through the fade-in below.
                ChangeView();
                Animation fadeIn = new AlphaAnimation(0,1);
                fadeIn.setInterpolator(new AccelerateInterpolator());
                fadeIn.setStartOffset(10);
                fadeIn.setDuration(duration);
                fadeIn.setFillAfter(true);
                // Both fades run in one set, the fade out starting when the fade in ends, since
                // starting a second animation on the view would replace the first.
                AnimationSet fadeInOut = new AnimationSet(false);
                fadeInOut.addAnimation(fadeIn);

                Animation fadeOut = new AlphaAnimation(1,0);
                fadeOut.setInterpolator(new AccelerateInterpolator());
                // An offset of 10 plus duration starts the fade-out just as the fade-in ends;
                // AnimationSet(false) lets each child keep its own interpolator.
                fadeOut.setStartOffset(10 + duration);
                fadeOut.setDuration(duration);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The third image replaces the second while the fade-out just ended leaves
                        // the view transparent.
                        image.setImageResource(R.drawable.prompt);
                        Animation fadeIn = new AlphaAnimation(0,1);
                        fadeIn.setInterpolator(new AccelerateInterpolator());
                        fadeIn.setStartOffset(10);
                        fadeIn.setDuration(duration);
                        fadeIn.setFillAfter(true);
                        AnimationSet fadeInOut = new AnimationSet(false);
                        fadeInOut.addAnimation(fadeIn);

                        Animation fadeOut = new AlphaAnimation(1,0);
                        fadeOut.setInterpolator(new AccelerateInterpolator());
                        fadeOut.setStartOffset(10 + duration);
                        fadeOut.setDuration(duration);
                        // The caller's listener sees only this final fade-out, so its
                        // onAnimationEnd marks the end of the whole sequence.
                        fadeOut.setAnimationListener(listener);
                        fadeOut.setFillAfter(true);
                        fadeInOut.addAnimation(fadeOut);
                        fadeInOut.setFillAfter(true);
                        image.startAnimation(fadeInOut);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                fadeOut.setFillAfter(true);
                fadeInOut.addAnimation(fadeOut);
                fadeInOut.setFillAfter(true);
                image.startAnimation(fadeInOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        image.startAnimation(fadeOut);
    }
    /**
     * Drops the stored context reference and cancels the dialog, which also dismisses it.
     */
    public void discard(){
        context = null;
        cancel();
    }

    /**
     * Called by fadeOut between the first and second images, and public so callers can make the
     * same swap directly.
     */
    public void ChangeView(){
        image.setImageResource(R.drawable.sharetime);
    }
}
