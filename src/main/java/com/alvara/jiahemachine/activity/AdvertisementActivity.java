/*
 * Plays full-screen advertisements while the machine is idle and moves on to other screens when
 * the user or a broadcast asks. PopScreenAdvLogic drives playback in mViewScreen and follows the
 * activity lifecycle through refresh, play, pause and destroy. Network work goes through
 * AdvertisementViewModel. Its LiveData results are observed in initData: a newer version starts an
 * APK download, and advertisement data is stored in MachineAdvertisementDataUtil.
 */
package com.alvara.jiahemachine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sjl.screensaver.ScreenSaverView;
import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.logic.PopScreenAdvLogic;
import com.alvara.jiahemachine.activity.settings.DeviceBindActivity;
import com.alvara.jiahemachine.bean.OrderCardPaidResponse;
import com.alvara.jiahemachine.common.ApkUtil;
import com.alvara.jiahemachine.common.MachineAdvertisementDataUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

public class AdvertisementActivity extends BaseActivity<AdvertisementViewModel> {

    private static final String TAG = "AdvertisementActivity";

    private LinearLayout mLayoutMask;
    private ScreenSaverView mViewScreen;
    private PopScreenAdvLogic mPopScreenAdvLogic;
    /**
     * Wall-clock millis of the last advertisement request, first set in initView, so the first
     * hourly request comes at least an hour after the screen opens.
     */
    private long lastAdvertisementRequest;

    @Override
    protected void showError(Object errorMsg) {
        // A String becomes a short toast, and an OrderCardPaidResponse becomes a dialog showing
        // its message with one button whose null listener just dismisses it. Any other type is
        // ignored.
        if (errorMsg instanceof String) {
            Toast.makeText(mContext, String.valueOf(errorMsg), Toast.LENGTH_SHORT).show();
        } else if (errorMsg instanceof OrderCardPaidResponse) {
            OrderCardPaidResponse error = (OrderCardPaidResponse) errorMsg;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示");
            builder.setMessage(error.getMsg());
            builder.setPositiveButton("确定", null);
            builder.create().show();
        }
    }

    @Override
    protected void setupWindowFlags() {
        super.setupWindowFlags();

        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Assigning the field replaces any visibility flags set earlier instead of adding to them.
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge.
        attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
        window.setAttributes(attributes);
    }

    @Override
    protected int onCreate() {
        return R.layout.activity_advertisement;
    }

    @Override
    protected void initView() {
        App.getInstance().hideNavigationBar();

        mViewScreen = findViewById(R.id.view_main_screen);
        mPopScreenAdvLogic = new PopScreenAdvLogic(mContext, mViewScreen);
        // The playback logic is created here, and onResume and onPause use it without a null
        // check, so they depend on initView having run.
        mPopScreenAdvLogic.refresh();

        mLayoutMask = findViewById(R.id.adv_layout_mask);

        lastAdvertisementRequest = System.currentTimeMillis();
    }

    @Override
    protected void initData() {
        // The mask covers the advertisement. A tap opens MainActivity with need_refresh set to 1
        // and finishes this screen so it does not stay on the back stack.
        mLayoutMask.setOnClickListener(v -> {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("need_refresh", 1);
            startActivity(intent);
            finish();
        });

        mViewModel.getAppVersionLiveData().observe(this, response -> {
            if (response.getData().isEmpty()) {
                return;
            }
            //下载
            long localVersion = ApkUtil.getVersionCode(mContext);
            // Only the first entry is compared, and its build string is parsed as a long. For
            // example, local 12 and build "15" gives 12 < 15 and downloads that entry's path,
            // while an equal or lower build does nothing.
            long remoteVersion = Long.parseLong(response.getData().get(0).getBuild());

            if (localVersion < remoteVersion) {
                App.getInstance().downloadAPK(mContext, response.getData().get(0).getPath());
            }

        });

        mViewModel.getAdvertisementLiveData().observe(this, response -> {
            MachineAdvertisementDataUtil.getInstance().setData(response.getData());
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPopScreenAdvLogic.play();
    }

    @Override
    protected void onPause() {
        mPopScreenAdvLogic.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mPopScreenAdvLogic != null) {
            mPopScreenAdvLogic.destroy();
        }
        if (mViewScreen != null) {
            mViewScreen.onActivityDestroyed();
        }
        super.onDestroy();
    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        return new String[]{
                "com.alvara.jiahe.action.machine_lock",
                "com.alvara.jiahe.action.machine_destroy",
                "com.alvara.jiahe.action.night_version_update",
                "com.alvara.jiahe.action.remote_version_update",
                "com.alvara.jiahe.action.refresh_advertisement",
        };
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            String lock = intent.getStringExtra("lock");
            // The lock value is stored even when it is null or "0". Only "1" switches to
            // LockActivity, which returns to MainActivity when it gets "0".
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(lock);
            if (lock != null && lock.equals("1")) {
                startActivity(new Intent(mContext, LockActivity.class));
                finish();
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.machine_destroy")) {
            startActivity(new Intent(mContext, DeviceBindActivity.class));
            finish();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.night_version_update")) {
            mViewModel.requestVersion();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.remote_version_update")) {
            String version = intent.getStringExtra("version");
            // A missing or empty version extra ends handling here. Otherwise a newer value, e.g.
            // local 20 and "21", triggers the version request, and its observer compares versions
            // again before downloading.
            if (version == null || version.isEmpty()) {
                return;
            }
            long localVersion = ApkUtil.getVersionCode(mContext);
            long remoteVersion = Long.parseLong(version);

            if (localVersion < remoteVersion) {
                mViewModel.requestVersion();
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.refresh_advertisement")) {
            mPopScreenAdvLogic.refresh();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.system_loop")) {
            // Request advertisements at most once per hour
            if ((System.currentTimeMillis() - lastAdvertisementRequest) > (60 * 60 * 1000)) {
                Log.e(TAG, "收到循环广播，触发广告请求");
                lastAdvertisementRequest = System.currentTimeMillis();
                mViewModel.requestAdvertisement();
            }
        }
    }
}
