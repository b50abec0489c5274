/*
 * Provides a system-configuration screen for the server host and port and for the serial ports of
 * the card reader and the main control board. onCreateView fills the fields from SharePreUtil
 * values, shows the device UUID and app version from SettingsActivity, and makes each port label
 * open a pick list. Submit validates the input, asks for confirmation, writes four keys, releases
 * SerialManager and asks the activity to restart the app. The keys written on confirm are the same
 * ones read in onCreateView, so saved values reappear the next time the view is built.
 */
package com.alvara.jiahemachine.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.api.ApiService;
import com.alvara.jiahemachine.common.Constants;
import com.alvara.jiahemachine.common.SharePreUtil;
import com.alvara.jiahemachine.serial.SerialManager;

/**
 * 系统配置
 */
public class InfoSettingFragment extends Fragment implements View.OnClickListener {

    private EditText mEtNetIp;
    private EditText mEtNetPort;
    private Button mBtnSubmit;

    private TextView tvUuid;
    private TextView tvVersion;

    private TextView tvPhone;

    private TextView mTvCardPort;
    private TextView mTvDoorPort;

    public InfoSettingFragment() {}

    /**
     * The argument Bundle is left empty and no value is read from it.
     */
    public static InfoSettingFragment newInstance() {
        InfoSettingFragment fragment = new InfoSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info_setting, container, false);

        mEtNetIp = view.findViewById(R.id.et_net_ip);
        mEtNetPort = view.findViewById(R.id.et_net_port);
        mBtnSubmit = view.findViewById(R.id.btn_net_submit);
        mBtnSubmit.setOnClickListener(this::onClick);
        tvUuid = view.findViewById(R.id.tv_uuid);
        // The cast requires the host to be SettingsActivity; any other host would throw
        // ClassCastException here.
        tvUuid.setText(((SettingsActivity)getActivity()).getDeviceUUID());
        tvVersion = view.findViewById(R.id.tv_version);
        tvVersion.setText(((SettingsActivity)getActivity()).getAppVersion());

        // 设备串口选择
        mTvCardPort = view.findViewById(R.id.tv_card_port);
        mTvDoorPort = view.findViewById(R.id.tv_door_port);
        mTvCardPort.setOnClickListener(this::onClick);
        mTvDoorPort.setOnClickListener(this::onClick);

        // When a key is absent the defaults apply: a fixed host string, ApiService.PORT for the
        // port, and empty serial ports, which block submit until both ports are chosen.
        String ip = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_ip", "api.server.example");
        String port = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_port", ApiService.PORT);
        mEtNetIp.setText(ip);
        mEtNetPort.setText(port);
        String cardPort = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_card_port", "");
        String doorPort = SharePreUtil.getString(App.getInstance().getBaseContext(), "sp_door_port", "");
        mTvCardPort.setText(cardPort);
        mTvDoorPort.setText(doorPort);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_card_port) {
            AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
            builder.setTitle("请选择刷卡器串口号");
            // Both port labels offer the same Constants.DEVICE_PORTS list; the rule that the two
            // choices differ is enforced only at submit.
            builder.setItems(Constants.DEVICE_PORTS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTvCardPort.setText(Constants.DEVICE_PORTS[which]);
                }
            });
            builder.create().show();
        }

        if (v.getId() == R.id.tv_door_port) {
            AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
            builder.setTitle("请选择主控板串口号");
            builder.setItems(Constants.DEVICE_PORTS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTvDoorPort.setText(Constants.DEVICE_PORTS[which]);
                }
            });
            builder.create().show();
        }

        if (v.getId()==R.id.btn_net_submit){
            ((SettingsActivity)getActivity()).hideInputKeyboard();
            String ip = mEtNetIp.getText().toString();
            if (ip.isEmpty()){
                Toast.makeText(getActivity(), "请输入服务器地址", Toast.LENGTH_SHORT).show();
                return;
            }

            String p = mEtNetPort.getText().toString();
            String port;
            // An empty port field falls back to ApiService.PORT; any other text is stored as
            // typed.
            if (p.isEmpty()){
                port = ApiService.PORT;
            }else {
                port = p;
            }

            String cardPort = mTvCardPort.getText().toString();
            String doorPort = mTvDoorPort.getText().toString();
            // Both ports must be chosen and must differ; for example, picking the same entry for
            // card and door is rejected by the equals check below.
            if (cardPort.isEmpty() || doorPort.isEmpty()) {
                Toast.makeText(getActivity(), "不能使用同一串口号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (cardPort.equals(doorPort)) {
                Toast.makeText(getActivity(), "不能使用同一串口号", Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle("提示");
            builder.setMessage("是否确定保存新服务器信息，保存后程序将自动重启?");
            // Cancel only dismisses the dialog; nothing is stored or released.
            builder.setNegativeButton("取消",(dialog, which) -> {

            });
            // The lambda uses the ip, port and serial-port values captured at click time, not
            // values re-read when the user confirms.
            builder.setPositiveButton("确定",(dialog, which) -> {
                SharePreUtil.putString(getActivity(),"sp_ip",ip);
                SharePreUtil.putString(getActivity(),"sp_port",port);
                SharePreUtil.putString(getActivity(),"sp_card_port",cardPort);
                SharePreUtil.putString(getActivity(),"sp_door_port",doorPort);

                // 释放串口以改变设备串口号
                SerialManager.get().release();

                ((SettingsActivity)getActivity()).appRestart();
            });
            builder.create().show();
        }
    }
}
