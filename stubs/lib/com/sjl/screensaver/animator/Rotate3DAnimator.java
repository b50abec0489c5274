// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Cube turn to the left: the outgoing item hinges on its right edge and the incoming one on its
 * left edge; the shared edge travels from the right side of the box to the left.
 */
public class Rotate3DAnimator extends AdvAnimator {

    public Rotate3DAnimator() {
    }

    @Override
    public Animator createAnimator(View outgoing, View incoming) {
        float w = boxWidth(outgoing);
        float h = boxHeight(outgoing);
        outgoing.setPivotX(w);
        outgoing.setPivotY(h / 2f);
        incoming.setPivotX(0f);
        incoming.setPivotY(h / 2f);
        setFarCamera(outgoing);
        setFarCamera(incoming);
        incoming.setTranslationX(w);
        incoming.setRotationY(90f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(outgoing, View.TRANSLATION_X, 0f, -w),
                ObjectAnimator.ofFloat(outgoing, View.ROTATION_Y, 0f, -90f),
                ObjectAnimator.ofFloat(incoming, View.TRANSLATION_X, w, 0f),
                ObjectAnimator.ofFloat(incoming, View.ROTATION_Y, 90f, 0f));
        set.setDuration(DURATION_MS);
        return set;
    }
}
