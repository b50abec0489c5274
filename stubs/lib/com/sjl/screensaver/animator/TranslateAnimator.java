// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

import com.sjl.screensaver.AdvAnimationEnum;

/**
 * Slide: the incoming item pushes the outgoing one out. TranslateFromBottom slides upwards; any
 * other value slides in from the right.
 */
public class TranslateAnimator extends AdvAnimator {
    private final boolean fromBottom;

    public TranslateAnimator(AdvAnimationEnum anim) {
        fromBottom = anim == AdvAnimationEnum.TranslateFromBottom;
    }

    @Override
    public Animator createAnimator(View outgoing, View incoming) {
        Property<View, Float> axis = fromBottom ? View.TRANSLATION_Y : View.TRANSLATION_X;
        float distance = fromBottom ? boxHeight(outgoing) : boxWidth(outgoing);
        axis.set(incoming, distance);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(outgoing, axis, 0f, -distance),
                ObjectAnimator.ofFloat(incoming, axis, distance, 0f));
        set.setDuration(DURATION_MS);
        return set;
    }
}
