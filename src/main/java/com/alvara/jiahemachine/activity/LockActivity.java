/*
 * Shows the lock screen with the device code and waits for an unlock broadcast. On entry it starts
 * IoT setup. A hidden touch area opens SettingsActivity once ManyClickUtil's repeated-tap
 * condition is met. A machine_lock broadcast carrying "0" returns to MainActivity.
 */
package com.alvara.jiahemachine.activity;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.settings.SettingsActivity;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.ManyClickUtil;
import com.alvara.jiahemachine.core.activity.BaseNoModelActivity;

public class LockActivity extends BaseNoModelActivity {

    private TextView mTvCode;

    @Override
    protected int onCreate() {
        return R.layout.activity_lock;
    }

    @Override
    protected void initView() {
        App.getInstance().hideNavigationBar();
        mTvCode = findViewById(R.id.tv_machine_code);
    }

    @Override
    protected void initData() {
        App.getInstance().setupIOT();
        findViewById(R.id.v_backdoor).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN counts as a tap. Returning true for every event keeps the rest
                // of each gesture on this view, so one touch counts once.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ManyClickUtil.click(() -> {
                        Intent intent = new Intent(mContext, SettingsActivity.class);
                        startActivity(intent);
                        finish();
                    });
                }
                return true;
            }
        });

        mTvCode.setText("设备编号:" + MachineDataUtil.getInstance().getDeviceCode());

    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        return new String[]{"com.alvara.jiahe.action.machine_lock"};
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            String lock = intent.getStringExtra("lock");
            // The lock value is stored whatever it is, null included. Anything but "0" keeps this
            // screen open.
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(lock);
            if ("0".equals(lock)) {
                startActivity(new Intent(mContext, MainActivity.class));
                finish();
            }
        }
    }
}
