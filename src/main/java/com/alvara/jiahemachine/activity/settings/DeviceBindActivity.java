/*
 * A bind screen: it shows the device UUID and app version, takes a device code, asks for
 * confirmation and passes the code to DeviceBindViewModel.requestBind. When the view model's
 * machine LiveData emits, the returned data is saved through MachineDataUtil and SettingsActivity
 * is opened with is_from_bind false. The settings button opens SettingsActivity with is_from_bind
 * true and binds nothing. Both paths finish this activity, and showError is also used here for an
 * empty code.
 */
package com.alvara.jiahemachine.activity.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.common.ApkUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

public class DeviceBindActivity extends BaseActivity<DeviceBindViewModel> {

    private EditText mETCode;

    @Override
    protected void showError(Object obj) {
        if (obj instanceof String) {
            String errorMsg = String.valueOf(obj);
            AlertDialog.Builder build = new AlertDialog.Builder(mContext);
            build.setTitle("提示");
            build.setMessage(errorMsg);
            build.setPositiveButton("确定", null);
            build.create().show();
        } else {
            Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int onCreate() {
        return R.layout.activity_device_bind;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initView() {
        setNavigationTitle(R.id.tv_navigation_title, "绑定设备");
        mETCode = findViewById(R.id.et_bind_code);
        TextView tvUuid = findViewById(R.id.tv_bind_uuid);
        tvUuid.setText("设备识别码:" + MachineDataUtil.getInstance().getDeviceUUID());
        TextView tvVersion = findViewById(R.id.tv_bind_version);
        tvVersion.setText("程序版本:" + ApkUtil.getVersionName(mContext));
    }

    @Override
    protected void initData() {
        findViewById(R.id.btn_bind_settings).setOnClickListener((view) -> {
            Intent intent = new Intent(mContext, SettingsActivity.class);
            // Passes true, while the successful-bind observer below passes false, so
            // SettingsActivity gets a different extra for each way in.
            intent.putExtra("is_from_bind", true);
            startActivity(intent);
            finish();
        });
        findViewById(R.id.btn_bind_submit).setOnClickListener((view) -> {
            hideInputKeyboard();
            String code = mETCode.getText().toString();
            // Only emptiness is checked, so a code of spaces passes on to the confirmation and the
            // request.
            if (code.isEmpty()) {
                showError("请输入设备编号");
            } else {
                showConfirmDialog();
            }
        });

        // Emits only for responses the view model accepted, that is body code 200. Failures arrive
        // through mError instead.
        mViewModel.getMachineData().observe(this, (result) -> {
            Toast.makeText(mContext, "绑定成功", Toast.LENGTH_SHORT).show();
            // The response data is stored through MachineDataUtil before SettingsActivity is
            // started.
            MachineDataUtil.getInstance().setMachineBean(mContext, result.getData());
            Intent intent = new Intent(mContext, SettingsActivity.class);
            intent.putExtra("is_from_bind", false);
            startActivity(intent);
            finish();
        });
    }

    private void showConfirmDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(mContext);
        build.setTitle("提示");
        build.setMessage("是否确定绑定此设备号?");
        build.setNegativeButton("取消", (dialogInterface, i) -> {

        });
        build.setPositiveButton("确定", (dialogInterface, i) -> {
            // Reads the field again at confirm time rather than reusing the value checked when
            // submit was pressed.
            String code = mETCode.getText().toString();
            mViewModel.requestBind(code);
        });
        build.create().show();
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {

    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // Returns null and leaves the receive hook above empty, because this screen declares no
        // broadcasts of its own.
        return null;
    }
}
