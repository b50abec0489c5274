/*
 * Popup that shows a single image loaded from a URL, with a back button that closes it; the base
 * class closes it after 60 seconds without a touch.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.alvara.jiahemachine.R;

public class PopAdvPhotoViewLogic extends BasePopViewLogic {
    private static final String TAG = "PopAdvPhotoViewLogic";
    private ImageView mBtnBack;
    private ImageView mIvPhoto;

    public PopAdvPhotoViewLogic(Context context, View view) {
        super(context, view);
        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_advphoto, null);
        mIvPhoto = mVPop.findViewById(R.id.iv_advphoto);
        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);
    }

    public void show(String url) {
        super.show();
        // Glide is given the application context, so the load is tied to the application's
        // lifetime and not to an activity's.
        Glide.with(mContext.getApplicationContext()).load(url).into(mIvPhoto);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_pop_back) {
            dismiss(true);
        }
    }

    @Override
    public int getTimerMillisInFuture() {
        // 60 × 1000 = 60000 ms, one minute.
        return 60 * 1000;
    }
}
