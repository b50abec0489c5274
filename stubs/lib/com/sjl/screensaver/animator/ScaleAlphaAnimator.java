// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.sjl.screensaver.AdvAnimationEnum;

/**
 * Zoom in: the incoming item grows from the centre while fading in over the outgoing one. The
 * only origin there is is the centre (ScaleAlphaFromCenter), so the argument does not change it.
 */
public class ScaleAlphaAnimator extends AdvAnimator {
    private static final float START_SCALE = 0.5f;

    public ScaleAlphaAnimator(AdvAnimationEnum anim) {
    }

    @Override
    public Animator createAnimator(View outgoing, View incoming) {
        incoming.setPivotX(boxWidth(outgoing) / 2f);
        incoming.setPivotY(boxHeight(outgoing) / 2f);
        incoming.setAlpha(0f);
        incoming.setScaleX(START_SCALE);
        incoming.setScaleY(START_SCALE);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(incoming, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(incoming, View.SCALE_X, START_SCALE, 1f),
                ObjectAnimator.ofFloat(incoming, View.SCALE_Y, START_SCALE, 1f));
        set.setDuration(DURATION_MS);
        return set;
    }
}
