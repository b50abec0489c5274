/*
 * Drives the main-screen ad carousel on a ScreenSaverView. The constructor sets the default
 * loader, a right-to-left slide animation and a four-second image interval, loads one bundled
 * banner image, and installs two listeners. The play listener logs each finished item and saves
 * its play id and seconds played through DeviceDataFactory. The click listener passes taps on
 * image ads that carry extra data to the registered OnMainScreenAdvListener. refresh() swaps in
 * the stored home ad list, and play, resume, pause and destroy hand straight off to the view.
 */
package com.alvara.jiahemachine.activity.logic;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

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

public class MainScreenAdvLogic {
    private static final String TAG = "MainScreenAdvLogic";

    private Context mContext;
    private ScreenSaverView mView;
    /**
     * The list last handed to the view: the bundled default from the constructor, replaced by
     * refresh() only when it builds at least one model.
     */
    private List<AdvModel> mAdvModels;

    /**
     * Optional; while it is null, ad taps are still logged but not forwarded.
     */
    private OnMainScreenAdvListener mOnMainScreenAdvListener;

    public MainScreenAdvLogic(Context context, ScreenSaverView view) {
        this.mContext = context;
        this.mView = view;

        view.setAdvLoader(new DefaultLoader());// 默认的 AdvLoader
        mView.setAdvAnimator(getAdvAnimation(AdvAnimationEnum.TranslateFromRight));// 默认平移动画
        mView.setImgIntervalTime(4);// 图片播放间隔 单位秒
        // Loads the bundled default first, so the view has something to show before refresh()
        // supplies the stored ads.
        mView.load(mAdvModels = buildAdvModels());
        mView.setPlayListener(new ScreenSaverView.PlayListener() {
            @Override
            public void onSingleFinish(int index, int playSeconds) {
                // The index is looked up in the list the view is playing now, so after setNewData
                // it points into the refreshed entries; type 0 logs as an image and any other type
                // as a video.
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

        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取当前广告参数
                AdvModel advModel = mView.getCurrentAdvModel();
                Log.e(TAG, "当前广告类型：" + (advModel.getType() == 0 ? "图片" : "视频"));
                Log.e(TAG, "ext:" + advModel.getExtra());
                //只有带extra的图片广告才回调点击
                if (advModel.getType() == 0 && advModel.getExtra() != null && !"".equals(advModel.getExtra()) && mOnMainScreenAdvListener != null) {
                    mOnMainScreenAdvListener.onAdvClick(advModel);
                }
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
     * Builds a new animator for the chosen effect. Both translate directions share
     * TranslateAnimator, which, like ScaleAlphaAnimator, is given the enum value itself.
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
        // Type 0 marks an image, here taken from a bundled mipmap resource rather than from a file
        // or URL.
        advModels.add(new AdvModel(0, R.mipmap.img_guanggao_banner, 15000));//第三个参数是时长
        return advModels;
    }

    /**
     * A null or empty list leaves the current playlist as it is. Video ads (media_type 2) are kept
     * only when a local file path exists; every other type is treated as an image from file_url.
     * If every entry is a video with no local file yet, the current playlist is kept as well.
     */
    public void refresh() {
        List<AdvertisementBean> homeList = MachineAdvertisementDataUtil.getInstance().getAdvertisementHomeList();
        if (homeList == null || homeList.isEmpty()) {
            return;
        }
        List<AdvModel> advModels = new ArrayList<>();
        for (AdvertisementBean bean : homeList) {
            // Media type 2 becomes a type 1 (video) model played from its local file; an entry
            // with no local copy is skipped on this refresh.
            if (bean.getMedia_type() == 2) {
                String localVideoPath = MachineAdvertisementDataUtil.getInstance().getLocalVideoPath(bean);
                if (localVideoPath != null) {
                    advModels.add(new AdvModel(1, Uri.fromFile(new File(localVideoPath)), 15000, bean.getUrl_photo_url(), bean.getId()));
                }
            } else
                advModels.add(new AdvModel(0, bean.getFile_url(), 15000, bean.getUrl_photo_url(), bean.getId()));
        }
        if (advModels.isEmpty()) {
            return;
        }
        // Reached only with a non-empty list, so this method never gives the view an empty
        // playlist.
        mAdvModels = advModels;
        mView.setNewData(advModels);
    }

    public interface OnMainScreenAdvListener {
        //点击广告：AdvModel
        void onAdvClick(AdvModel advModel);
    }

    public void setOnMainScreenAdvListener(OnMainScreenAdvListener onMainScreenAdvListener) {
        mOnMainScreenAdvListener = onMainScreenAdvListener;
    }
}
