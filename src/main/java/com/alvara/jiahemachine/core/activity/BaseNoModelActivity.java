/*
 * Base page for the machine screens without a view model: its onCreate runs a fixed sequence of
 * subclass hooks (window flags, layout id, initView, initData), then fills the optional device bar
 * and registers receivers for the app's loop and batch-door broadcasts plus any actions the
 * subclass names. Each received intent may update the clock and signal icon or queue door
 * openings, and is then handed to onCustomActivityReceiveBroadcast. It also manages one loading
 * dialog and offers helpers that set titles, back buttons and colours on views found by id,
 * skipping the work when the view is missing.
 */
package com.alvara.jiahemachine.core.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.common.LoadingAlertDialog;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.NetWorkUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public abstract class BaseNoModelActivity extends AppCompatActivity {
    private static final String TAG = "BaseNoModelActivity";

    //抽出常用变量
    protected Context mContext;

    //加载对话框
    private LoadingAlertDialog mLoadingDialog;

    private TextView mTvDeviceCode;//设备编号
    private TextView mTvDeviceClock;//设备时钟
    private ImageView mIvSignal;//信号
    /**
     * Receives the two built-in actions; registered at the end of onCreate and unregistered in
     * onDestroy.
     */
    private MyAppBroadcastReceiver mAppBroadcastReceiver = null;
    /**
     * Only created when the subclass names at least one action not already in the built-in filter;
     * otherwise it stays null.
     */
    private MyAppBroadcastReceiver mCustomBroadcastReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // Hook run before setContentView, so window changes made there apply before the layout is
        // set; empty by default.
        setupWindowFlags();
        // The no-argument onCreate is the subclass hook that returns the layout resource id.
        int layoutResID = onCreate();
        setContentView(layoutResID);
        initView();
        initData();
        // Comes after setContentView because it looks up the bar inside the inflated layout.
        initDeviceBar();
        // Registered last, so receiver callbacks can rely on the views set up above.
        registerAppBroadcast();
    }

    @Override
    protected void onDestroy() {
        unregisterAppBroadcast();
        super.onDestroy();
    }

    protected void setupWindowFlags() {}

    protected abstract int onCreate();

    protected abstract void initData();

    protected abstract void initView();

    /**
     * 抽象方法,设置广播 (使用系统广播注册)
     */
    protected abstract String[] activityCustomRegisterBroadcast();
    /**
     * 绑定广播
     */
    protected void registerAppBroadcast() {
        mAppBroadcastReceiver = new MyAppBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        //通用调度广播(定时执行)
        filter.addAction("com.alvara.jiahe.action.system_loop");
        //批量管理员开门
        filter.addAction("com.alvara.jiahe.action.admin_open_door_batch");

        //注册广播
        ContextCompat.registerReceiver(this, mAppBroadcastReceiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        //页面自定义的广播
        String[] strings = activityCustomRegisterBroadcast();
        if(strings!=null && strings.length>0) {
            IntentFilter customFilter = new IntentFilter();
            for (String str : strings) {
                // Built-in actions are skipped because the built-in receiver already forwards
                // every intent to onCustomActivityReceiveBroadcast; adding them here would deliver
                // them twice.
                if (filter.hasAction(str)) {
                    continue;
                }
                customFilter.addAction(str);
            }
            // If every listed action was a built-in one, no second receiver is registered.
            if (customFilter.countActions() > 0) {
                mCustomBroadcastReceiver = new MyAppBroadcastReceiver();
                ContextCompat.registerReceiver(this, mCustomBroadcastReceiver, customFilter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    protected void unregisterAppBroadcast() {
        unregisterReceiver(mAppBroadcastReceiver);
        // The custom receiver may never have been created, hence the null check.
        if (mCustomBroadcastReceiver != null) {
            unregisterReceiver(mCustomBroadcastReceiver);
            mCustomBroadcastReceiver = null;
        }
    }

    //页面处理的自定义广播接收
    protected abstract void onCustomActivityReceiveBroadcast(Context context, Intent intent);

    private void initDeviceBar() {
        RelativeLayout layout_bar = findViewById(R.id.layout_bar_main);
        // Layouts without the bar skip it; the clock, code and signal fields then stay null and
        // the update methods return early.
        if(layout_bar==null){ return; }
        mTvDeviceClock = layout_bar.findViewById(R.id.tv_bar_time);
        mTvDeviceCode = layout_bar.findViewById(R.id.tv_bar_code);
        String machineCode = MachineDataUtil.getInstance().getDeviceCode();
        // An empty code leaves the label blank instead of showing the prefix alone.
        if (machineCode.equals("")) {
            mTvDeviceCode.setText("");
        } else {
            mTvDeviceCode.setText("设备编号:" + machineCode);
        }
        mIvSignal = layout_bar.findViewById(R.id.iv_bar_signal);
    }

    /*-----------以下为对话框管理-----------*/
    protected void showDialog() {
        // A new dialog is built only when none is showing, so repeated calls while loading keep
        // one dialog on screen.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = new LoadingAlertDialog(mContext );
            mLoadingDialog.show();
        }
    }
    protected void dismissDialog() {
        // Cleared after dismissal so the next showDialog builds a fresh dialog.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }
    /*---------以下为常用方法--------*/
    public void setNavigationTitle(int vid, String text) {
        TextView textView = (TextView) findViewById(vid);
        // A null text leaves the current title unchanged.
        if (textView != null && text != null) {
            textView.setText(text);
        }
    }
    public String getNavigationTitle(int vid) {
        TextView textView = (TextView) findViewById(vid);
        if (textView != null) {
            return  textView.getText().toString();
        }
        // Empty string when the id is not in this layout.
        return "";
    }

    public void setNavigationTitle(int vid, int color, String text) {
        TextView textView = (TextView) findViewById(vid);
        if (textView != null && text != null) {
            textView.setTextColor(color);
            textView.setText(text);
        }
    }

    public void setNavigationBack(int vid, View.OnClickListener clickListener) {
        ImageButton ibBack = (ImageButton) findViewById(vid);
        // The back button is made visible only when a listener is given.
        if (ibBack != null && clickListener != null) {
            ibBack.setVisibility(View.VISIBLE);
            ibBack.setOnClickListener(clickListener);
        }
    }

    public void setNavigationBack(int vid, int background, View.OnClickListener clickListener) {
        ImageButton ibBack = (ImageButton) findViewById(vid);
        if (ibBack != null && clickListener != null) {
            ibBack.setBackgroundResource(background);
            ibBack.setVisibility(View.VISIBLE);
            ibBack.setOnClickListener(clickListener);
        }
    }

    public void setNavigationBgColor(int vid, int color) {
        View view = findViewById(vid);
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    public void setNavRightText(int vid, String text, View.OnClickListener clickListener) {
        TextView navRight = (TextView) findViewById(vid);
        // Shown only when a listener is given; the text is set as passed.
        if (navRight != null && clickListener != null) {
            navRight.setVisibility(View.VISIBLE);
            navRight.setText(text);
            navRight.setOnClickListener(clickListener);
        }
    }

    public void setNavigationBackground(int vid, int drawable) {
        ImageView imageView = (ImageView) findViewById(vid);
        if (imageView != null) {
            imageView.setBackgroundResource(drawable);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideInputKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // peekDecorView returns null before the window's view exists, in which case nothing is
        // hidden.
        View view = getWindow().peekDecorView();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*-----------设备信息显示相关------------*/

    private void updateDeviceTime() {
        // Called on each loop broadcast; does nothing on pages without the device bar.
        if (mTvDeviceClock == null) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String times = sdf.format(new Date(currentTimeMillis));
        // Example: a formatted value ending in "20:00:00" splits at the space into that time part,
        // which is in the list, so the night update broadcast is sent; matching is to the second,
        // so it fires only when a loop tick lands in that exact second.
        if(App.getInstance().getIsCanAutoUpdate()) {
           try{
                //到达指定时间点时发送夜间更新广播
                String[] dangerTimes = {"20:00:00","21:00:00"};
               String compareTime = times.split(" ")[1];
               if(Arrays.asList(dangerTimes).contains(compareTime)){
                    sendBroadcast(new Intent("com.alvara.jiahe.action.night_version_update"));
                }
            }catch (Exception e){}
        }
        // The clock text is set whether or not the update check ran or threw.
        mTvDeviceClock.setText(times);
    }

    private void updateDeviceNetworkDb() {
        // Type 1 reads the Wi-Fi level, type 2 the mobile level when a SIM card is present; any
        // other type leaves the icon unchanged.
        if (App.getInstance().mNetworkConnectType == 1 && mIvSignal != null) {
            //wifi信号强度
            NetWorkUtil.getWifiInfo(mContext, new NetWorkUtil.OnNetWorkStateListener() {
                @Override
                public void levelChange(int level) {
                    setSignalImageView(level);
                }
            });
        }
        if (App.getInstance().mNetworkConnectType == 2 && mIvSignal != null
                && NetWorkUtil.hasSimCard(mContext)) {
            //手机信号强度
            NetWorkUtil.getMobileNetworkSignal(mContext, new NetWorkUtil.OnNetWorkStateListener() {
                @Override
                public void levelChange(int level) {
                    setSignalImageView(level);
                }
            });
        }
    }

    private void setSignalImageView(int level) {
        //用图标显示信号
        if (mIvSignal == null) {
            return;
        }
        //抽离封装icon
        int levelImageIconArr[] = {
                R.mipmap.icon_navbar_xinhao_01,
                R.mipmap.icon_navbar_xinhao_01,
                R.mipmap.icon_navbar_xinhao_02,
                R.mipmap.icon_navbar_xinhao_03,
                R.mipmap.icon_navbar_xinhao_04,
        };
        // Clamps the level to 1..4, so index 0 is never used and levels 0 and 1 share the first
        // icon; e.g. 0 becomes 1 and shows icon 01, 6 becomes 4 and shows icon 04, 3 shows icon
        // 03.
        if (level <= 1) {
            level = 1;
        }
        if (level >= 4) {
            level = 4;
        }
        mIvSignal.setImageResource(levelImageIconArr[level]);
    }

    /*--------广播接收类--------*/

    private class MyAppBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both receivers share this handler: built-in actions are handled first, then every
            // intent, built-in or custom, is passed to onCustomActivityReceiveBroadcast.
            if (intent.getAction().equals("com.alvara.jiahe.action.system_loop")) {
                updateDeviceTime();
                updateDeviceNetworkDb();
            }
            if(intent.getAction().equals("com.alvara.jiahe.action.admin_open_door_batch")){
                Log.e(TAG,"ACTION_ADMIN_OPEN_DOOR_BATCH admin开门任务");
                // Missing extras default to 0, which the following check rejects along with
                // negative numbers and a reversed range.
                int startNum = intent.getIntExtra("door_start",0);
                int endNum = intent.getIntExtra("door_end",0);
                if(startNum<=0 ||endNum<=0 ) {return;}
                if(endNum<startNum){ return;}
                // The range is inclusive: door_start 3 and door_end 5 queue doors 3, 4 and 5.
                for(int index = startNum;index<=endNum;index++){
                    App.getInstance().addOpenDoor(MachineDataUtil.getInstance().
                            getTestOpenDoorBeanByNum(index));
                }
            }
            //页面自定义广播，子类继承
            onCustomActivityReceiveBroadcast(context,intent);
        }
    }




}
