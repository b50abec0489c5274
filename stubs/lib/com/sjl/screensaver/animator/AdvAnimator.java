// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver.animator;

import android.animation.Animator;
import android.view.View;

/**
 * A transition between the item leaving the carousel and the one coming in. Both views are
 * children of the ScreenSaverView, the incoming one on top and possibly not laid out yet, so sizes
 * are taken from the container. The returned animator must leave the incoming view at rest
 * (alpha 1, no translation, scale or rotation); the caller starts it and drops the outgoing view
 * when it ends.
 */
public abstract class AdvAnimator {
    protected static final long DURATION_MS = 800;

    public abstract Animator createAnimator(View outgoing, View incoming);

    protected static float boxWidth(View child) {
        return child.getParent() instanceof View ? ((View) child.getParent()).getWidth() : child.getWidth();
    }

    protected static float boxHeight(View child) {
        return child.getParent() instanceof View ? ((View) child.getParent()).getHeight() : child.getHeight();
    }

    /** Keeps rotationX/Y from distorting: a camera well behind the screen. */
    protected static void setFarCamera(View view) {
        view.setCameraDistance(8000 * view.getResources().getDisplayMetrics().density);
    }
}
