// Stand-in for the com.sjl.screensaver library, written from its callers in this app.
package com.sjl.screensaver;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

/**
 * Makes the view for one item: an ImageView filled by Glide (URL first, else the drawable
 * resource), or a VideoView set to the item's Uri (started by ScreenSaverView). Glide is bound to
 * the application context, so a load never fails on an activity or fragment that is already
 * gone; ScreenSaverView clears every view it drops through release().
 */
public class DefaultLoader {

    public DefaultLoader() {
    }

    View createView(Context context, AdvModel model) {
        if (model.isVideo()) {
            VideoView videoView = new VideoView(context);
            videoView.setVideoURI(model.getVideoUri());
            return videoView;
        }
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (!TextUtils.isEmpty(model.getImageUrl())) {
            Glide.with(context.getApplicationContext()).load(model.getImageUrl()).into(imageView);
        } else if (model.getDrawableRes() != 0) {
            Glide.with(context.getApplicationContext()).load(model.getDrawableRes()).into(imageView);
        }
        return imageView;
    }

    void release(View view) {
        if (view instanceof VideoView) {
            ((VideoView) view).stopPlayback();
        } else if (view instanceof ImageView) {
            Glide.with(view.getContext().getApplicationContext()).clear(view);
        }
    }
}
