/*
 * Drives a second ad carousel on a ScreenSaverView in the same way as the main-screen logic, but
 * with a fade (Alpha) transition and the bundled splash image as its starting list. The
 * constructor sets the loader, animator and four-second image interval, loads that default, and
 * installs a play listener. That listener logs each finished item and saves its play id and
 * seconds through DeviceDataFactory. There is no click handling; refresh() rebuilds the playlist
 * from the stored screen ad list, and the lifecycle methods hand off to the view.
 */
package com.alvara.jiahemachine.activity.logic;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.sjl.screensaver.AdvAnimationEnum;
import com.sjl.screensaver.AdvModel;
import com.sjl.screensaver.DefaultLoader;
import com.sjl.screensaver.ScreenSaverView;
import com.sjl.screensaver.animator.AdvAnimator;
import com.sjl.screensaver.animator.AlphaAnimator;
import com.sjl.screensaver.animator.FlipAnimator;
import com.sjl.screensaver.animator.Rotate3DAnimator;
import com.sjl.screensaver.animator.RotateTranslateAnimator;
import com.sjl.screensaver.animator.ScaleAlphaAnimator;
import com.sjl.screensaver.animator.TranslateAnimator;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.AdvertisementBean;
import com.alvara.jiahemachine.common.DeviceDataFactory;
import com.alvara.jiahemachine.common.MachineAdvertisementDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PopScreenAdvLogic {
    private static final String TAG = "PopScreenAdvLogic";

    private Context mContext;
    /**
     * All playback control in this class goes through this view.
     */
    private ScreenSaverView mView;

    public PopScreenAdvLogic(Context context, ScreenSaverView view) {
        this.mContext = context;
        this.mView = view;

        view.setAdvLoader(new DefaultLoader());// 默认的 AdvLoader
        mView.setAdvAnimator(getAdvAnimation(AdvAnimationEnum.Alpha));// 透明度动画
        mView.setImgIntervalTime(4);// 图片播放间隔 单位秒
        mView.load(buildAdvModels());
        mView.setPlayListener(new ScreenSaverView.PlayListener() {
            @Override
            public void onSingleFinish(int index, int playSeconds) {
                // The index is looked up in the view's current playlist, which after refresh() is
                // the list built there; type 0 logs as an image and anything else as a video.
                AdvModel advModel = (AdvModel) mView.getAdvModels().get(index);
                Log.e(TAG, "单次播放结束:" + index);
                Log.e(TAG, "当前广告类型：" + (advModel.getType() == 0 ? "图片" : "视频"));
                Log.e(TAG, "当前广告PlayId：" + advModel.getPlayId());
                Log.e(TAG, "播放时长：" + playSeconds + "秒");
                DeviceDataFactory.saveAdPlayLog(advModel.getPlayId(), playSeconds);
            }

            @Override
            public void onPeriodFinish() {
            }

            @Override
            public void onPlayChange(int index) {
            }
        });
    }

    public void play() {
        mView.play();
    }

    public void resume() {
        mView.resume();
    }

    public void pause() {
        mView.pause();
    }

    public void destroy() {
        mView.destroy();
    }


    /**
     * Returns a new animator for the chosen effect; both translate directions map to
     * TranslateAnimator, which receives the enum value.
     */
    private AdvAnimator getAdvAnimation(AdvAnimationEnum anim) {
        ////////////////////////////// 各种动画效果 start
        AdvAnimator advAnimator = null;
        switch (anim) {
            case Alpha:
                advAnimator = new AlphaAnimator();
                break;
            case TranslateFromBottom:
            case TranslateFromRight:
                advAnimator = new TranslateAnimator(anim);
                break;
            case ScaleAlphaFromCenter:
                advAnimator = new ScaleAlphaAnimator(anim);
                break;
            case RotateTranslate:
                advAnimator = new RotateTranslateAnimator();
                break;
            case Flip:
                advAnimator =   new FlipAnimator();
                break;
            case Rotate3D:
                advAnimator =   new Rotate3DAnimator();
                break;
        }
        ////////////////////////////// 各种动画效果 end
        return advAnimator;
    }

    private List<AdvModel> buildAdvModels() {
        List<AdvModel> advModels = new ArrayList<>();
        // A type 0 image from a bundled mipmap resource, shown until refresh() replaces it.
        advModels.add(new AdvModel(0, R.mipmap.splash, 15000));//第三个参数是时长
        return advModels;
    }

    public void refresh() {
        List<AdvertisementBean> screenList = MachineAdvertisementDataUtil.getInstance().getAdvertisementScreenList();
        // With no stored screen ads, the default or previous playlist stays in place.
        if (screenList == null || screenList.isEmpty()) {
            return;
        }
        List<AdvModel> advModels = new ArrayList<>();
        for (AdvertisementBean bean : screenList) {
            // Media type 2 is played as a video (type 1) only when a local file path exists;
            // otherwise the entry is left out.
            if (bean.getMedia_type() == 2) {
                String localVideoPath = MachineAdvertisementDataUtil.getInstance().getLocalVideoPath(bean);
                if (localVideoPath != null) {
                    advModels.add(new AdvModel(1, Uri.fromFile(new File(localVideoPath)), 15000, bean.getUrl_photo_url(), bean.getId()));
                }
            } else
                advModels.add(new AdvModel(0, bean.getFile_url(), 15000, bean.getUrl_photo_url(), bean.getId()));
        }
        // The built list replaces the playlist as it is; when every entry was a video without a
        // local file, that list is empty.
        mView.setNewData(advModels);
    }
}
