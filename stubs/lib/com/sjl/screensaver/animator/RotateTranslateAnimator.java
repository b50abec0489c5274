// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/** Slide from the right with a tilt: both items turn a little about their centres as they move. */
public class RotateTranslateAnimator extends AdvAnimator {
    private static final float TILT = 30f;

    public RotateTranslateAnimator() {
    }

    @Override
    public Animator createAnimator(View outgoing, View incoming) {
        float w = boxWidth(outgoing);
        float h = boxHeight(outgoing);
        outgoing.setPivotX(w / 2f);
        outgoing.setPivotY(h / 2f);
        incoming.setPivotX(w / 2f);
        incoming.setPivotY(h / 2f);
        incoming.setTranslationX(w);
        incoming.setRotation(TILT);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(outgoing, View.TRANSLATION_X, 0f, -w),
                ObjectAnimator.ofFloat(outgoing, View.ROTATION, 0f, -TILT),
                ObjectAnimator.ofFloat(incoming, View.TRANSLATION_X, w, 0f),
                ObjectAnimator.ofFloat(incoming, View.ROTATION, TILT, 0f));
        set.setDuration(DURATION_MS);
        return set;
    }
}
