/*
 * Runs the fingerprint attendance screen with three pops for enrollment, image capture and
 * identification, each built on the activity's root layout and opened by its own button. The click
 * handlers read the pop fields that initView fills, so initView must run before any click.
 * initData starts the device's IoT link through the App singleton. The activity also listens for
 * the machine-lock broadcast, records the new lock state and, when locked, replaces itself with
 * LockActivity.
 */
package com.alvara.jiahemachine.activity.finger;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.LockActivity;
import com.alvara.jiahemachine.activity.finger.view.PopFingerprinterCheckViewLogic;
import com.alvara.jiahemachine.activity.finger.view.PopFingerprinterImageViewLogic;
import com.alvara.jiahemachine.activity.finger.view.PopFingerprinterRegViewLogic;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.activity.BaseNoModelActivity;

public class FingerprintAttendanceActivity extends BaseNoModelActivity {

    private LinearLayout mRootView;
    private PopFingerprinterCheckViewLogic mPopFingerprinterCheckViewLogic;
    private PopFingerprinterImageViewLogic mPopFingerprinterImageViewLogic;
    private PopFingerprinterRegViewLogic mPopFingerprinterRegViewLogic;

    @Override
    protected int onCreate() {
        return R.layout.activity_fingerprint_attendance;
    }

    @Override
    protected void initView() {
        App.getInstance().hideNavigationBar();
        // Each pop takes this root view as its parent, so it must be found before any pop is
        // constructed.
        mRootView = findViewById(R.id.main);
        mPopFingerprinterRegViewLogic = new PopFingerprinterRegViewLogic(this, mRootView);
        mPopFingerprinterImageViewLogic = new PopFingerprinterImageViewLogic(this, mRootView);
        mPopFingerprinterCheckViewLogic = new PopFingerprinterCheckViewLogic(this, mRootView);

        findViewById(R.id.btn_fingerprint_reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopFingerprinterRegViewLogic.show();
            }
        });
        findViewById(R.id.btn_fingerprint_image).setOnClickListener(v -> mPopFingerprinterImageViewLogic.show());
        findViewById(R.id.btn_fingerprint_check).setOnClickListener(v -> mPopFingerprinterCheckViewLogic.show());
    }

    @Override
    protected void initData() {
        App.getInstance().setupIOT();
    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // Only this action is registered, so the receiver below sees only lock broadcasts, and its
        // action check matches the same string.
        return new String[]{"com.alvara.jiahe.action.machine_lock"};
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            //锁机状态变化
            String is_lock = intent.getStringExtra("lock");
            // The state is saved before the check, so an unlock value such as "0" is recorded too,
            // while only "1" leads to the lock screen.
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(is_lock);
            //如果锁机，锁机页面
            if (is_lock.equals("1")) {
                Intent lockIntent = new Intent(mContext, LockActivity.class);
                startActivity(lockIntent);
                // finish removes this screen so it is not left behind LockActivity on the back
                // stack.
                finish();
            }
        }
    }
}
