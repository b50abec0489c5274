/*
 * Builds a focused PopupWindow from one content view and a size. Builder collects the view, width
 * and height, and each create() makes a new window, first detaching the view from whatever parent
 * an earlier window gave it. The private constructor means windows can only come from the Builder.
 */
package com.alvara.jiahemachine.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * PopupWindow built through {@link Builder}. The window takes focus and shows the content view
 * on a transparent background, so the pop layout decides what is covered.
 */
public class CommonPopupWindow extends PopupWindow {

    private CommonPopupWindow(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        private View mView;
        /**
         * Both sizes default to WRAP_CONTENT, so the window takes its content's measured size
         * unless setWidthAndHeight is called.
         */
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        /**
         * Sizes in pixels or ViewGroup.LayoutParams.MATCH_PARENT / WRAP_CONTENT.
         */
        public Builder setWidthAndHeight(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public CommonPopupWindow create() {
            CommonPopupWindow window = new CommonPopupWindow(mContext);
            // The same pop view is reused by every new window; detach it from the previous one.
            if (mView != null && mView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            // mView is null when setView was never called, and the window then has no content to
            // show.
            window.setContentView(mView);
            window.setWidth(mWidth);
            window.setHeight(mHeight);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Focusable lets the window take key input, such as the back key, away from the
            // activity below it.
            window.setFocusable(true);
            window.setTouchable(true);
            window.setOutsideTouchable(false);
            return window;
        }
    }
}
