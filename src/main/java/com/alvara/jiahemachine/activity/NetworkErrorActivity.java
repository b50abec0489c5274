/*
 * Screen shown while the machine is cut off from the backend. It shows the device code and sends a
 * heartbeat each time the heartbeat-time broadcast arrives, as long as the network is enabled.
 * Once a heartbeat answer has code 200 it opens MainActivity and closes itself. A hidden touch
 * area opens SettingsActivity through ManyClickUtil.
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
import com.alvara.jiahemachine.common.NetWorkUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

public class NetworkErrorActivity extends BaseActivity<NetworkErrorViewModel> {

    private TextView mTvCode;

    @Override
    protected int onCreate() {
        return R.layout.activity_network_error;
    }

    @Override
    protected void initView() {
        App.getInstance().hideNavigationBar();
        mTvCode = findViewById(R.id.tv_machine_code);
    }

    @Override
    protected void initData() {
        // A null value means the heartbeat call failed, and a non-200 code means the server
        // refused it; in both cases the screen stays.
        mViewModel.getMachineHeartBeatsLiveData().observe(this, response -> {
            if (response == null) return;
            if(response.getCode() == 200){
                pageToMainActivity();
            }
        });

        findViewById(R.id.v_backdoor).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press starts a count, so one tap counts once. Returning true consumes
                // every event on this view.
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
    protected void showError(Object errorMsg) {

    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        return new String[]{
                "com.alvara.jiahe.action.machine_heart_time",
        };
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_heart_time")) {
            // With the network off, no request is sent at all, so the screen waits for the next
            // broadcast.
            if(!NetWorkUtil.checkEnable(mContext)){
                return;
            }
            mViewModel.requestMachineHeartBeats();
        }
    }

    private void pageToMainActivity() {
        Intent intent = new Intent(mContext, MainActivity.class);
        startActivity(intent);
        finish();
    }

}
