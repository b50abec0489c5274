// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

/** Cross-fade: the incoming item fades in over the outgoing one. */
public class AlphaAnimator extends AdvAnimator {

    public AlphaAnimator() {
    }

    @Override
    public Animator createAnimator(View outgoing, View incoming) {
        incoming.setAlpha(0f);
        return ObjectAnimator.ofFloat(incoming, View.ALPHA, 0f, 1f).setDuration(DURATION_MS);
    }
}
