// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Card flip about the vertical centre line: the outgoing item turns edge-on in the first half, the
 * incoming one (held edge-on, so unseen) turns face-on in the second.
 */
public class FlipAnimator extends AdvAnimator {

    public FlipAnimator() {
    }

    @Override
    public Animator createAnimator(View outgoing, View incoming) {
        float w = boxWidth(outgoing);
        float h = boxHeight(outgoing);
        for (View v : new View[]{outgoing, incoming}) {
            v.setPivotX(w / 2f);
            v.setPivotY(h / 2f);
            setFarCamera(v);
        }
        incoming.setRotationY(-90f);
        Animator out = ObjectAnimator.ofFloat(outgoing, View.ROTATION_Y, 0f, 90f).setDuration(DURATION_MS / 2);
        Animator in = ObjectAnimator.ofFloat(incoming, View.ROTATION_Y, -90f, 0f).setDuration(DURATION_MS / 2);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(out, in);
        return set;
    }
}
