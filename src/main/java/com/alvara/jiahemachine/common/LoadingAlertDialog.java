/*
 * Shows a loading dialog whose spinner animation runs only while the dialog is visible. onCreate
 * inflates the layout and finds the image, onStart starts its AnimationDrawable and onStop stops
 * it again. getAnimation returns null when the view is missing or its drawable is not an
 * AnimationDrawable, so a plain image is simply shown still.
 */
package com.alvara.jiahemachine.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.alvara.jiahemachine.R;

/**
 * Loading dialog with a frame-animated spinner. It cannot be cancelled by the back key or an
 * outside touch; the page closes it with dismiss() when its request is done.
 */
public class LoadingAlertDialog extends Dialog {

    private ImageView mIvLoading;

    public LoadingAlertDialog(Context context) {
        super(context, R.style.library_loaddialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_layout_loading);
        mIvLoading = findViewById(R.id.library_iv_loading);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final AnimationDrawable animation = getAnimation();
        if (animation != null) {
            // Posted so it starts once the window is attached.
            mIvLoading.post(new Runnable() {
                @Override
                public void run() {
                    animation.start();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        // Stopping here keeps the frame animation from scheduling frames while the dialog is
        // hidden.
        AnimationDrawable animation = getAnimation();
        if (animation != null) {
            animation.stop();
        }
        super.onStop();
    }

    private AnimationDrawable getAnimation() {
        // mIvLoading is null until onCreate runs, which happens on the first show().
        if (mIvLoading == null) {
            return null;
        }
        Drawable drawable = mIvLoading.getDrawable();
        return drawable instanceof AnimationDrawable ? (AnimationDrawable) drawable : null;
    }
}
