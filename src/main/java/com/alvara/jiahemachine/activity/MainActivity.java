/*
 * Runs the kiosk's main screen. It shows a five-column grid of sale doors, buttons for deposit,
 * pickup, door search, self-door, process, staff management and attendance, and a screensaver ad
 * strip. User actions call the view model. Its results arrive on LiveData observed in initData,
 * where QR code results show or refresh the matching popup; QR requests use types 1 to 5 for buy,
 * deposit, pickup, admin and self-door. Broadcasts for scan, payment, card, stock, lock and update
 * events move popups forward, update door stock and queue doors to open. mCurrentDoor,
 * mCurrentOrder and mCurrentActionFlag carry a selection from the request to its QR response, and
 * an inactivity countdown sends the screen to AdvertisementActivity.
 */
package com.alvara.jiahemachine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sjl.screensaver.AdvModel;
import com.sjl.screensaver.ScreenSaverView;
import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.finger.FingerprintAttendanceActivity;
import com.alvara.jiahemachine.activity.finger.view.PopFingerprinterCheckViewLogic;
import com.alvara.jiahemachine.activity.logic.MainScreenAdvLogic;
import com.alvara.jiahemachine.activity.sales.view.PopAdminSettingViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopAdvPhotoViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopDepositViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopDoorSearchViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopGoodsViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopPickupViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopSuccessTipsViewLogic;
import com.alvara.jiahemachine.activity.selfdoor.view.SelfDoorAuthViewLogic;
import com.alvara.jiahemachine.activity.settings.DeviceBindActivity;
import com.alvara.jiahemachine.activity.settings.SettingsActivity;
import com.alvara.jiahemachine.activity.staff.StaffManageActivity;
import com.alvara.jiahemachine.adapter.GoodsAdapter;
import com.alvara.jiahemachine.bean.AdvertisementResponse;
import com.alvara.jiahemachine.bean.AppVersionResponse;
import com.alvara.jiahemachine.bean.BaseResponseBean;
import com.alvara.jiahemachine.bean.CardAuthResponse;
import com.alvara.jiahemachine.bean.DoorTypeBean;
import com.alvara.jiahemachine.bean.FingerAttendanceResponse;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.bean.MachineBean;
import com.alvara.jiahemachine.bean.MachineDoorBean;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.bean.OrderBean;
import com.alvara.jiahemachine.bean.OrderCardPaidResponse;
import com.alvara.jiahemachine.bean.OrderResponse;
import com.alvara.jiahemachine.bean.PwdCheckResponse;
import com.alvara.jiahemachine.bean.WechatQrcodeResponse;
import com.alvara.jiahemachine.common.ApkUtil;
import com.alvara.jiahemachine.common.Constants;
import com.alvara.jiahemachine.common.FingerprintUtil;
import com.alvara.jiahemachine.common.MachineAdvertisementDataUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.ManyClickUtil;
import com.alvara.jiahemachine.common.NetWorkUtil;
import com.alvara.jiahemachine.common.TouchCountTimerUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class MainActivity extends BaseActivity<MainViewModel> {
    /**
     * Log tag for the handler and broadcast log lines in this class.
     */
    private static final String TAG = "MainActivity";

    private GoodsAdapter mGoodsAdapter;
    private RelativeLayout mRootView;
    private TextView mTvTimeClock;
    private RecyclerView mRecyclerView;
    private ExecutorService mExecutorService;
    private TextView tvMainBottom;
    /**
     * Button containers. Staff manage and attendance become visible only when fingerprint init
     * returns true; YGLY and self-door follow the machine's flags.
     */
    private LinearLayout mLayoutDeposit, mLayoutPickup, mLayoutSearch, mLayoutSelfDoor, mLayoutFinger, mLayoutYGLY, mLayoutStaffManage, mLayoutAttendance;

    /**
     * Time in ms of the last accepted card or fingerprint auth. Both paths drop events within 1000
     * ms of it: with an accept at 5000 ms, a second read at 5800 ms gives 800 ≤ 1000 and is
     * ignored.
     */
    private long lastCardRequest;
    /**
     * Set whenever ads are requested, so the system_loop branch requests again only after more
     * than an hour has passed.
     */
    private long lastAdvertisementRequest;
    /**
     * Action flag stored by showSelfDoorAuthPop before its QR request, then handed to the
     * self-door pop when the URL arrives.
     */
    private String mCurrentActionFlag;
    /**
     * Door picked from the grid or the search pop. The order and QR observers show the goods pop
     * for it, and the goods pop's mask click creates a new order for it.
     */
    private MachineDoorBean mCurrentDoor;
    /**
     * Order from the latest create-order response, shown in the goods pop together with its buy QR
     * code.
     */
    private OrderBean mCurrentOrder;

    private PopFingerprinterCheckViewLogic mPopFingerprinterCheckViewLogic;
    private PopSuccessTipsViewLogic mPopSuccessTipsViewLogic;
    private PopAdminSettingViewLogic mPopAdminSettingViewLogic;
    private PopDepositViewLogic mPopDepositViewLogic;
    private PopGoodsViewLogic mPopGoodsViewLogic;
    private PopPickupViewLogic mPopPickupViewLogic;
    private PopDoorSearchViewLogic mPopDoorSearchViewLogic;
    private PopAdvPhotoViewLogic mPopAdvPhotoViewLogic;
    private SelfDoorAuthViewLogic mSelfDoorAuthViewLogic;
    /**
     * Screensaver ad view. mLogicScreen drives it and is built in initData.
     */
    private ScreenSaverView mViewScreen;
    private MainScreenAdvLogic mLogicScreen;

    /**
     * Inactivity countdown. Touches cancel and restart it, and its finish dismisses popups and
     * leaves for the ad screen.
     */
    private TouchCountTimerUtil mTouchCountTimerUtil;
    /**
     * 1 * 60 * 1000 = 60,000 ms of idle time before the ad screen opens.
     */
    private static int COUNTER_AD_DISPLAY = 1 * 60 * 1000;

    // 适配器 点击商品的点击事件
    private GoodsAdapter.OnGoodsItemClickListener mOnGoodsItemClickListener = new GoodsAdapter.OnGoodsItemClickListener() {
        @Override
        public void onItemClick(View view, int position, MachineDoorBean doorBean) {
            // Only doors in STATUS_SALE start a purchase; taps on any other door do nothing.
            if (doorBean.getStatus() != MachineDoorBean.STATUS_SALE) {
                return;
            }
            // Stored before the request so the QR observer can show the goods pop for this door
            // once the order and its URL arrive.
            mCurrentDoor = doorBean;
            mViewModel.requestCreateOrder(doorBean.getId());
        }
    };

    @Override
    protected int onCreate() {
        return R.layout.activity_main;
    }

    @Override
    protected void setupWindowFlags() {
        super.setupWindowFlags();
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Hides the status and navigation bars and lays content out behind the navigation bar.
        // SYSTEM_UI_FLAG_IMMERSIVE keeps the bars hidden until the user swipes them in.
        layoutParams.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE // 设置沉浸
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;// 隐藏虚拟按键，即全面屏
        window.setAttributes(layoutParams);
    }

    @Override
    protected void initView() {
        //隐藏底部导航栏
        App.getInstance().hideNavigationBar();
        mTvTimeClock = (TextView) findViewById(R.id.tv_bar_time);
        mRecyclerView = findViewById(R.id.main_recycler);
        // Five doors per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 5);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mGoodsAdapter = new GoodsAdapter(mContext);
        // 准备数据 为适配器提供数据
        List<MachineDoorBean> machineDoorBeanList = MachineDataUtil.getInstance().getSalesDoorBean();
        mGoodsAdapter.setDataList(machineDoorBeanList);
        mRecyclerView.setAdapter(mGoodsAdapter);
        //适配器的点击事件
        mGoodsAdapter.setOnGoodsItemClickListener(mOnGoodsItemClickListener);

        mRootView = (RelativeLayout) findViewById(R.id.layout_main_container);
        mViewScreen = (ScreenSaverView) findViewById(R.id.view_main_screen);
        tvMainBottom = (TextView) findViewById(R.id.tv_main_bottom);


        // Self-door auth pop. It accepts a QR scan, a card or a fingerprint, and all three end in
        // the mySelfDoorHandler dispatch.
        mSelfDoorAuthViewLogic = new SelfDoorAuthViewLogic(this, mRootView);
        mSelfDoorAuthViewLogic.setOnSelfDoorAuthViewCallBackListener(new SelfDoorAuthViewLogic.OnSelfDoorAuthViewCallBackListener() {
            @Override
            public void onMaskClick(String actionFlag) {
                // Tapping the mask requests a fresh QR code for the same action flag.
                showSelfDoorAuthPop(actionFlag);
            }

            @Override
            public void onPopDismiss() {
                // Calls closedCard when the pop closes; the goods and self-door QR observers call
                // findCard when they show their pops.
                App app = (App) getApplication();
                app.closedCard();
            }

            @Override
            public void onFingerSuccess(FingerDBInfo user) {
                // Fingerprints that arrive after the pop has closed are ignored.
                if (!mSelfDoorAuthViewLogic.isShowing()) {
                    return;
                }
                // Same 1000 ms debounce as the card branch, sharing lastCardRequest, so a card and
                // a fingerprint within one second do not both post.
                long value = System.currentTimeMillis() - lastCardRequest;
                if (value <= 1000) {
                    return;
                }
                lastCardRequest = System.currentTimeMillis();
                String fingerId = String.valueOf(user.getId());
                String actionFlag = mSelfDoorAuthViewLogic.getActionFlag();
                String deviceCode = MachineDataUtil.getInstance().getDeviceCode();
                // The result arrives on getFingerAuthLiveData, whose observer dismisses the pop
                // and dispatches the returned action.
                mViewModel.postFingerAuth(fingerId, deviceCode, actionFlag);
            }
        });


        mPopGoodsViewLogic = new PopGoodsViewLogic(this, mRootView);
        mPopDepositViewLogic = new PopDepositViewLogic(this, mRootView);
        mPopPickupViewLogic = new PopPickupViewLogic(this, mRootView);
        mPopSuccessTipsViewLogic = new PopSuccessTipsViewLogic(this, mRootView);
        mPopAdminSettingViewLogic = new PopAdminSettingViewLogic(this, mRootView);
        mPopDoorSearchViewLogic = new PopDoorSearchViewLogic(this, mRootView);
        mPopAdvPhotoViewLogic = new PopAdvPhotoViewLogic(this, mRootView);
        mPopFingerprinterCheckViewLogic = new PopFingerprinterCheckViewLogic(this, mRootView);
        mPopFingerprinterCheckViewLogic.setOnPopFingerprinterCheckViewLogicListener(new PopFingerprinterCheckViewLogic.OnPopFingerprinterCheckViewLogicListener() {
            @Override
            public void onReceiveSuccess(FingerDBInfo dbInfo) {
                //提交考勤打卡
                mViewModel.postStaffAttendance(dbInfo.getId() + "");
            }
        });

        mPopDoorSearchViewLogic.setOnPopDoorSearchViewLogicListener(new PopDoorSearchViewLogic.OnPopDoorSearchViewLogicListener() {
            @Override
            public void onDoorSearchSubmit(String str) {
                // An empty entry gets its own toast before any parsing.
                if (str.isEmpty()) {
                    Toast.makeText(mContext, "请输入货道号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A parse failure leaves doorNum at 0. So "abc" and "0" both get the "correct door
                // number" toast, while "07" parses to 7.
                int doorNum = 0;
                try {
                    doorNum = Integer.parseInt(str);
                } catch (Exception e) {
                }
                if (doorNum == 0) {
                    Toast.makeText(mContext, "请输入正确的货道号", Toast.LENGTH_SHORT).show();
                    return;
                }
                List<MachineDoorBean> doorList = mGoodsAdapter.getDataList();
                MachineDoorBean machineDoorBean = null;
                // Linear search over the grid's current list by door code; the first matching door
                // wins.
                for (MachineDoorBean door : doorList) {
                    if (door.getCode() == doorNum) {
                        machineDoorBean = door;
                        break;
                    }
                }
                if (machineDoorBean == null) {
                    Toast.makeText(mContext, "没有找到货道信息", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A found door that is not on sale gets the out-of-stock toast and the pop stays
                // open.
                if (machineDoorBean.getStatus() != MachineDoorBean.STATUS_SALE) {
                    Toast.makeText(mContext, "货道无货", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dismisses the search pop first, then follows the same order path as a grid tap.
                mPopDoorSearchViewLogic.dismiss(false);
                mCurrentDoor = machineDoorBean;
                mViewModel.requestCreateOrder(machineDoorBean.getId());
            }
        });

        mPopAdminSettingViewLogic.setOnPopAdminSettingViewLogicListener(new PopAdminSettingViewLogic.OnPopAdminSettingViewLogicListener() {
            @Override
            public void onAdminPwdSubmit(String pwd) {
                // The observer rejects a response flag of 0 and passes any other flag on to
                // SettingsActivity.
                mViewModel.requestPwdCheck(pwd);
            }

            @Override
            public void onMaskClick() {
                // Mask tap regenerates the admin QR code.
                showAdminSettingPop();
            }
        });

        mPopGoodsViewLogic.setOnPopGoodsViewLogicListener(new PopGoodsViewLogic.OnPopGoodsViewLogicListener() {
            @Override
            public void onMaskClicked() {
                // Creates a new order for the same door. The new buy QR then goes through
                // refreshShow because the pop is still showing.
                mViewModel.requestCreateOrder(mCurrentDoor.getId());
            }

            @Override
            public void onPopGoodsDismiss() {
                App app = (App) getApplication();
                app.closedCard();
            }

            @Override
            public void onFingerSuccess(FingerDBInfo user) {
                // Pays the goods pop's current order with the matched fingerprint id; the observer
                // only toasts the message.
                OrderBean order = mPopGoodsViewLogic.getCurrentOrder();
                String fingerId = String.valueOf(user.getId());
                mViewModel.requestOrderFingerPaid(order.getId(), fingerId);
            }
        });

        mPopPickupViewLogic.setOnPopPickupViewCallBackListener(new PopPickupViewLogic.OnPopPickupViewCallBackListener() {
            @Override
            public void onMaskClick() {
                showPickupPop();
            }
        });

        mLayoutDeposit = (LinearLayout) findViewById(R.id.btn_main_deposit);
        mLayoutPickup = (LinearLayout) findViewById(R.id.btn_main_pickup);
        mLayoutSearch = (LinearLayout) findViewById(R.id.btn_main_search);
        mLayoutSelfDoor = (LinearLayout) findViewById(R.id.btn_main_selfdoor);
        mLayoutFinger = (LinearLayout) findViewById(R.id.btn_main_finger);
        mLayoutYGLY = (LinearLayout) findViewById(R.id.btn_main_ygly);
        mLayoutStaffManage = (LinearLayout) findViewById(R.id.btn_main_staff);
        mLayoutAttendance = (LinearLayout) findViewById(R.id.btn_main_attendance);

        // 60,000 ms countdown with a 1,000 ms tick; tick callbacks are unused here.
        mTouchCountTimerUtil = new TouchCountTimerUtil(COUNTER_AD_DISPLAY, 1 * 1000);
        mTouchCountTimerUtil.setOnTouchTimerUtilListener(new TouchCountTimerUtil.OnTouchTimerUtilListener() {
            @Override
            public void onTimerTick(long tick) {

            }

            @Override
            public void onTimerFinish() {
                if (mPopGoodsViewLogic.isShowing()) {
                    mPopGoodsViewLogic.dismiss(false);
                }
                if (mPopDepositViewLogic.isShowing()) {
                    mPopDepositViewLogic.dismiss(false);
                }
                if (mPopPickupViewLogic.isShowing()) {
                    mPopPickupViewLogic.dismiss(false);
                }
                if (mPopSuccessTipsViewLogic.isShowing()) {
                    mPopSuccessTipsViewLogic.dismiss(false);
                }
                if (mPopDoorSearchViewLogic.isShowing()) {
                    mPopDoorSearchViewLogic.dismiss(false);
                }
                if (mPopAdminSettingViewLogic.isShowing()) {
                    mPopAdminSettingViewLogic.dismiss(false);
                }
                if (mPopAdvPhotoViewLogic.isShowing()) {
                    mPopAdvPhotoViewLogic.dismiss(false);
                }
                // Pauses the screensaver, then replaces this screen with the ad activity; finish
                // removes it from the back stack.
                mLogicScreen.pause();
                Intent intent = new Intent(mContext, AdvertisementActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // If fpmInit returns true, the staff and attendance buttons are shown. If it is false or
        // throws, they keep their layout visibility.
        try {
            //启动指纹打卡
            if (FingerprintUtil.getInstance().fpmInit()) {
                //员工管理
                mLayoutStaffManage.setVisibility(View.VISIBLE);
                //指纹打卡
                mLayoutAttendance.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        //进入遗留工序
        if (MachineDataUtil.getInstance().getIs_have_process() == 1) {
            // Process button visible only when the machine flag equals 1; the machine refresh
            // observer reapplies this rule with fresh data.
            mLayoutYGLY.setVisibility(View.VISIBLE);
        } else {
            mLayoutYGLY.setVisibility(View.GONE);
        }


        //进入自助门
        if (MachineDataUtil.getInstance().getIs_have_door_self() == 1) {
            // Self-door button follows the same flag-equals-1 rule.
            mLayoutSelfDoor.setVisibility(View.VISIBLE);
        } else {
            mLayoutSelfDoor.setVisibility(View.GONE);
        }


    }

    @Override
    protected void initData() {

        //获取商户信息
        try {
            // Footer shows merchant name and service phone. A failure is only printed, leaving the
            // text unchanged.
            tvMainBottom.setText(MachineDataUtil.getInstance().getMerchantName() + " | 客服电话:" + MachineDataUtil.getInstance().getMerchantKfTel() + " | 商品拆封概不退款");
        } catch (Exception e) {
            System.out.println("获取商户信息失败: " + e.getMessage());
        }

        App.getInstance().setupIOT();
        // Single-thread pool; onDestroy shuts it down.
        mExecutorService = Executors.newFixedThreadPool(1);

        mViewModel.getPwdCheckLiveData().observe(this, new Observer<PwdCheckResponse>() {
            @Override
            public void onChanged(PwdCheckResponse response) {
                // A flag of 0 means the password was rejected. Any other value closes the admin
                // pop and is forwarded unchanged as flag_pwd.
                if (response.getData().getFlag() == 0) {
                    Toast.makeText(mContext, "密码不正确", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (mPopAdminSettingViewLogic.isShowing()) {
                    mPopAdminSettingViewLogic.dismiss(false);
                }
                pageToSettingActivity(response.getData().getFlag());
            }
        });

        mViewModel.getOrderData().observe(this, new Observer<OrderResponse>() {
            @Override
            public void onChanged(OrderResponse response) {
                // Stores the order, then builds the buy JSON from its id and requests a type 1 QR
                // code. A failure while building shows a toast and no pop.
                mCurrentOrder = response.getData();
                try {
                    String json = Constants.WechatCodeUrl.buyJSON(response.getData().getId());
                    mViewModel.requestQrcodeUrl(json, 1);
                } catch (Exception e) {
                    showError("获取信息失败");
                }
            }
        });

        mViewModel.getOrderCardPaidLiveData().observe(this, new Observer<OrderCardPaidResponse>() {
            @Override
            public void onChanged(OrderCardPaidResponse paidResponse) {
                // Card payment result: only its message is toasted. Door opening follows the
                // qrcode_paid broadcast.
                Toast.makeText(mContext, paidResponse.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });

        mViewModel.getOrderFingerPaidLiveData().observe(this, new Observer<OrderCardPaidResponse>() {
            @Override
            public void onChanged(OrderCardPaidResponse paidResponse) {
                // Fingerprint payment result is handled the same way as card payment.
                Toast.makeText(mContext, paidResponse.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });

        mViewModel.getFingerAttendanceLiveData().observe(this, new Observer<FingerAttendanceResponse>() {
            @Override
            public void onChanged(FingerAttendanceResponse attendanceResponse) {
                // A null response means the clock-in failed; otherwise the success tip shows the
                // staff name.
                if (attendanceResponse == null) {
                    showError("打卡失败");
                    return;
                }
                mPopSuccessTipsViewLogic.show(PopSuccessTipsViewLogic.SuccessType.Access_Open, attendanceResponse.getData().getName());
            }
        });

        mViewModel.getMachineRefreshData().observe(this, new Observer<MachineQueryResponse>() {
            @Override
            public void onChanged(MachineQueryResponse data) {
                // Uses only the first machine in the list. It saves that machine, reapplies the
                // two visibility flags and reloads the grid from the saved data.
                MachineDataUtil.getInstance().setMachineBean(mContext, data.getData().get(0));
                MachineBean machineBean = data.getData().get(0);
                if (machineBean.getIs_have_process() == 1) {
                    mLayoutYGLY.setVisibility(View.VISIBLE);
                } else {
                    mLayoutYGLY.setVisibility(View.GONE);
                }

                if (machineBean.getIs_have_door_self() == 1) {
                    mLayoutSelfDoor.setVisibility(View.VISIBLE);
                } else {
                    mLayoutSelfDoor.setVisibility(View.GONE);
                }
                mGoodsAdapter.setDataList(MachineDataUtil.getInstance().getSalesDoorBean());

            }
        });

        mViewModel.getAdvertisementLiveData().observe(this, new Observer<AdvertisementResponse>() {
            @Override
            public void onChanged(AdvertisementResponse response) {
                // Stores the new ad list, then refreshes the screensaver so it reads the new data.
                MachineAdvertisementDataUtil.getInstance().setData(response.getData());
                mLogicScreen.refresh();
            }
        });

        mViewModel.getAppVersionLiveData().observe(this, new Observer<AppVersionResponse>() {
            @Override
            public void onChanged(AppVersionResponse data) {
                // An empty version list is skipped. Otherwise the installed version code is
                // compared with the first entry's build, so installed 12 against build "13"
                // downloads from that entry's path.
                if (data.getData().isEmpty()) {
                    return;
                }
                // 获取当前版本号
                long version = ApkUtil.getVersionCode(mContext);
                if (version < Long.parseLong(data.getData().get(0).getBuild())) {
                    App.getInstance().downloadAPK(mContext, data.getData().get(0).getPath());
                }
            }
        });

        mViewModel.getMachineHeartBeatsLiveData().observe(this, new Observer<BaseResponseBean>() {
            @Override
            public void onChanged(BaseResponseBean baseResponseBean) {
                // A null response or any code other than 200 leaves for the network error page.
                if (baseResponseBean == null) {
                    pageToNetworkErrorActivity();
                    return;
                }
                if (baseResponseBean.getCode() != 200) {
                    pageToNetworkErrorActivity();
                    return;
                }
            }
        });


        // The process, self-door and fingerprint attendance buttons each replace this screen with
        // their activity.
        mLayoutYGLY.setOnClickListener(v -> {
            startActivity(new Intent(mContext, ProcessMaterialActivity.class));
            finish();
        });

        mLayoutSelfDoor.setOnClickListener(v -> {
            startActivity(new Intent(mContext, SelfDoorActivity.class));
            finish();
        });

        mLayoutSearch.setOnClickListener(v -> {
            // The countdown stops while the search pop is open, so the screen does not time out
            // during typing.
            mTouchCountTimerUtil.cancel();
            mPopDoorSearchViewLogic.show();
        });

        mLayoutFinger.setOnClickListener(v -> {
            startActivity(new Intent(mContext, FingerprintAttendanceActivity.class));
            finish();
        });

        mLayoutStaffManage.setOnClickListener(v -> {
            // Staff management first asks for self-door auth with flag "60". The handler opens
            // StaffManageActivity when action 60 comes back.
            showSelfDoorAuthPop("60");
        });

        mLayoutAttendance.setOnClickListener(v -> {
            mPopFingerprinterCheckViewLogic.show();
        });

        mLayoutDeposit.setOnClickListener(v -> {
            // Deposit needs at least one deposit door type. Otherwise a toast shows and the
            // countdown keeps running.
            List<DoorTypeBean> doorTypeList = MachineDataUtil.getInstance().getDoorDepositType();
            if (doorTypeList.isEmpty()) {
                Toast.makeText(mContext, "当前没有可用的寄存货道", Toast.LENGTH_SHORT).show();
                return;
            }
            mTouchCountTimerUtil.cancel();
            mPopDepositViewLogic.show(doorTypeList);
        });

        mLayoutPickup.setOnClickListener(v -> {
            showPickupPop();
        });

        mPopDepositViewLogic.setOnPopDepositViewCallBackListener(new PopDepositViewLogic.OnPopDepositViewCallBackListener() {
            @Override
            public void generalQrCode(int doorNum) {
                showDepositPopQrCode(doorNum);
            }

            @Override
            public void onMaskClick(int doorNum) {
                showDepositPopQrCode(doorNum);
            }
        });

        mTvTimeClock.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN is counted by ManyClickUtil, whose callback opens the admin pop
                // unless it is already showing. Returning true keeps the whole gesture on the
                // clock view.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ManyClickUtil.click(() -> {
                        if (!mPopAdminSettingViewLogic.isShowing()) {
                            showAdminSettingPop();
                        }
                    });
                }
                return true;
            }
        });

        Intent intent = getIntent();
        // An extra of need_refresh = 1 triggers a device reload, handled by the machine refresh
        // observer.
        if (intent.getIntExtra("need_refresh", 0) == 1) {
            mViewModel.requestDevice();
        }

        // Screensaver logic is created here; ad taps open the photo pop with the ad's extra data.
        mLogicScreen = new MainScreenAdvLogic(mContext, mViewScreen);
        mLogicScreen.setOnMainScreenAdvListener(new MainScreenAdvLogic.OnMainScreenAdvListener() {
            @Override
            public void onAdvClick(AdvModel advModel) {
                mPopAdvPhotoViewLogic.show(advModel.getExtra());
            }
        });

        // First ad request; the timestamp starts the one-hour throttle used by system_loop.
        mViewModel.requestAdvertisement();
        lastAdvertisementRequest = System.currentTimeMillis();

        mViewModel.getQrcodeBuyUrlData().observe(this, new Observer<WechatQrcodeResponse>() {
            @Override
            public void onChanged(WechatQrcodeResponse response) {
                String qrCodeUrl = response.getData().getUrl();
                // UI work is posted to the main Looper. findCard runs first, then the goods pop is
                // refreshed if it is open, or shown with the countdown cancelled.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        App app = (App) getApplication();
                        app.findCard();
                        if (mPopGoodsViewLogic.isShowing()) {
                            mPopGoodsViewLogic.refreshShow(mCurrentDoor, mCurrentOrder, qrCodeUrl);
                        } else {
                            mTouchCountTimerUtil.cancel();
                            mPopGoodsViewLogic.show(mCurrentDoor, mCurrentOrder, qrCodeUrl);
                        }
                    }
                });
            }
        });

        mViewModel.getQrcodeDepositUrlData().observe(this, new Observer<WechatQrcodeResponse>() {
            @Override
            public void onChanged(WechatQrcodeResponse response) {
                String qrCodeUrl = response.getData().getUrl();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The deposit pop only swaps its QR image. Showing the pop was done by the
                        // deposit button.
                        mPopDepositViewLogic.setQrCodeImage(qrCodeUrl);
                    }
                });
            }
        });

        mViewModel.getQrcodePickupUrlData().observe(this, new Observer<WechatQrcodeResponse>() {
            @Override
            public void onChanged(WechatQrcodeResponse response) {
                String qrCodeUrl = response.getData().getUrl();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Refreshes the open pickup pop, or cancels the countdown and shows it.
                        if (mPopPickupViewLogic.isShowing()) {
                            mPopPickupViewLogic.refresh(qrCodeUrl);
                        } else {
                            mTouchCountTimerUtil.cancel();
                            mPopPickupViewLogic.show(qrCodeUrl);
                        }
                    }
                });
            }
        });

        mViewModel.getQrcodeAdminSettingUrlData().observe(this, new Observer<WechatQrcodeResponse>() {
            @Override
            public void onChanged(WechatQrcodeResponse response) {
                String qrCodeUrl = response.getData().getUrl();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Same refresh-or-show rule for the admin pop.
                        if (mPopAdminSettingViewLogic.isShowing()) {
                            mPopAdminSettingViewLogic.refresh(qrCodeUrl);
                        } else {
                            mTouchCountTimerUtil.cancel();
                            mPopAdminSettingViewLogic.show(qrCodeUrl);
                        }
                    }
                });
            }
        });

        mViewModel.getQrcodeSelfDoorUrlData().observe(this, new Observer<WechatQrcodeResponse>() {
            @Override
            public void onChanged(WechatQrcodeResponse response) {
                String qrCodeUrl = response.getData().getUrl();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // findCard, then the self-door pop is shown or refreshed with the action
                        // flag stored by showSelfDoorAuthPop.
                        App app = (App) getApplication();
                        app.findCard();
                        if (mSelfDoorAuthViewLogic.isShowing()) {
                            mSelfDoorAuthViewLogic.refresh(qrCodeUrl, mCurrentActionFlag);
                        } else {
                            mSelfDoorAuthViewLogic.show(qrCodeUrl, mCurrentActionFlag);
                        }
                    }
                });
            }
        });

        mViewModel.getFingerAuthLiveData().observe(this, new Observer<CardAuthResponse>() {
            @Override
            public void onChanged(CardAuthResponse response) {
                // Any code other than 200 calls findCard, toasts the server message and closes the
                // pop, so nothing is dispatched.
                if (response.getCode() != 200) {
                    App app = (App) getApplication();
                    app.findCard();
                    showError(response.getMsg());
                    mSelfDoorAuthViewLogic.dismiss(false);
                    return;
                }
                // On success the action flag string is parsed to int as message.what, with
                // staff_id as obj. The pop is dismissed before the handler runs.
                int action = Integer.parseInt(response.getData().getAction_flag());
                int staff_id = response.getData().getStaff_id();
                mSelfDoorAuthViewLogic.dismiss(false);
                Message message = new Message();
                message.what = action;
                message.obj = staff_id;
                mySelfDoorHandler.sendMessage(message);
            }
        });

        mViewModel.getCardAuthLiveData().observe(this, new Observer<CardAuthResponse>() {
            @Override
            public void onChanged(CardAuthResponse response) {
                // Card auth results are handled exactly like fingerprint auth results.
                if (response.getCode() != 200) {
                    App app = (App) getApplication();
                    app.findCard();
                    showError(response.getMsg());
                    mSelfDoorAuthViewLogic.dismiss(false);
                    return;
                }
                int action = Integer.parseInt(response.getData().getAction_flag());
                int staff_id = response.getData().getStaff_id();
                mSelfDoorAuthViewLogic.dismiss(false);
                Message message = new Message();
                message.what = action;
                message.obj = staff_id;
                mySelfDoorHandler.sendMessage(message);
            }
        });
    }

    /**
     * Handler on the main Looper for auth results. The self-door scan branch also sends here, with
     * door number as what and order id as obj.
     */
    private Handler mySelfDoorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Unboxes obj as an int; each sender in this class stores an int there.
            int staffId = (int) msg.obj;
            Log.e(TAG, "handleMessage: action=" + msg.what + ", staffId=" + staffId);
            // Only what == 60 opens staff management; any other value is just logged.
            if (msg.what == 60) {
                Intent intent = new Intent(mContext, StaffManageActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Posts the countdown start to the main thread; onResume and the local_pop_dismiss broadcast
     * both use it.
     */
    private void touchCountTimerStart() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mTouchCountTimerUtil.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume restarts the ads and the countdown; onPause stops both before calling super.
        mLogicScreen.play();
        touchCountTimerStart();
    }

    @Override
    protected void onPause() {
        mLogicScreen.pause();
        mTouchCountTimerUtil.cancel();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Null checks let teardown run even when these fields were never set.
        if (mLogicScreen != null) {
            mLogicScreen.destroy();
        }
        if (mViewScreen != null) {
            mViewScreen.onActivityDestroyed();
        }
        if (mExecutorService != null) {
            if (!mExecutorService.isShutdown()) {
                // shutdown stops new tasks; tasks already submitted still run.
                mExecutorService.shutdown();
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The countdown runs only between touches: every non-UP action cancels it, and UP restarts
        // it unless the admin pop is open. A finger held for 70 s therefore never times out.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (!mPopAdminSettingViewLogic.isShowing()) {
                mTouchCountTimerUtil.start();
            }
        } else {
            mTouchCountTimerUtil.cancel();
        }
        // Still passes every event on, so views receive touches as usual.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Type 2 QR request keyed by device code and door number; a JSON error shows a toast.
     */
    private void showDepositPopQrCode(int doorNum) {
        try {
            String json = Constants.WechatCodeUrl.depositJSON(MachineDataUtil.getInstance().getDeviceCode(), doorNum);
            mViewModel.requestQrcodeUrl(json, 2);
        } catch (JSONException e) {
            showError("获取信息失败");
        }
    }

    /**
     * Type 3 pickup QR request for this device.
     */
    private void showPickupPop() {
        try {
            String json = Constants.WechatCodeUrl.pickupJSON(MachineDataUtil.getInstance().getDeviceCode());
            mViewModel.requestQrcodeUrl(json, 3);
        } catch (JSONException e) {
            showError("获取信息失败");
        }
    }

    /**
     * Type 4 admin QR request; used by the clock multi-tap and the admin pop's mask.
     */
    private void showAdminSettingPop() {
        try {
            String json = Constants.WechatCodeUrl.adminSettingJSON(MachineDataUtil.getInstance().getDeviceCode());
            mViewModel.requestQrcodeUrl(json, 4);
        } catch (JSONException e) {
            showError("获取信息失败");
        }
    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // Actions this screen asks to receive; onCustomActivityReceiveBroadcast branches on them.
        return new String[]{
                "com.alvara.jiahe.action.qrcode_scan",
                "com.alvara.jiahe.action.qrcode_paid",
                "com.alvara.jiahe.action.deposit_success",
                "com.alvara.jiahe.action.card_information",
                "com.alvara.jiahe.action.enter_admin_settings",
                "com.alvara.jiahe.action.door_replenish",
                "com.alvara.jiahe.action.door_goods_refresh",
                "com.alvara.jiahe.action.machine_lock",
                "com.alvara.jiahe.action.local_pop_dismiss",
                "com.alvara.jiahe.action.local_pop_show",
                "com.alvara.jiahe.action.machine_destroy",
                "com.alvara.jiahe.action.night_version_update",
                "com.alvara.jiahe.action.remote_version_update",
                "com.alvara.jiahe.action.machine_heart_time",
                "com.alvara.jiahe.action.refresh_advertisement",
        };
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {

        // Each action has its own if, so at most one branch matches per intent. A heartbeat first
        // checks the network, and a failed check leaves at once without a request.
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_heart_time")) {
            boolean isEnable = NetWorkUtil.checkEnable(mContext);
            if (isEnable) {
                mViewModel.requestMachineHeartBeats();
            } else {
                pageToNetworkErrorActivity();
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.remote_version_update")) {
            String version = intent.getStringExtra("version");
            // A missing or empty version is ignored. Otherwise a remote "15" against installed 14
            // requests version info, and the version observer repeats the comparison before
            // downloading.
            if (version == null || version.isEmpty()) {
                return;
            }
            // 获取当前版本号
            long versionCode = ApkUtil.getVersionCode(mContext);
            if (versionCode < Long.parseLong(version)) {
                mViewModel.requestVersion();
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.night_version_update")) {
            // The nightly check requests version info unconditionally.
            mViewModel.requestVersion();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.local_pop_dismiss")) {
            // Other popups announce their show and dismiss through these two actions, so the
            // countdown pauses while they are open.
            touchCountTimerStart();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.local_pop_show")) {
            mTouchCountTimerUtil.cancel();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.qrcode_scan")) {
            Log.i(TAG, "收到用户扫码成功通知1");
            String scene = intent.getStringExtra("scene");
            Log.i(TAG, "scene:" + scene);
            // A scan only changes a popup that is open for that scene, by showing its mask. For
            // buying, the last argument is 1 here and 2 in the card branch.
            if (scene.equals(Constants.IOT_ACTION.SCENE_BUY)) {
                if (mPopGoodsViewLogic.isShowing()) {
                    int doorNum = intent.getIntExtra("door_num", 0);
                    int orderId = intent.getIntExtra("order_id", 0);
                    mPopGoodsViewLogic.showMaskView(doorNum, orderId, true, 1);
                }
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_DEPOSIT)) {
                if (mPopDepositViewLogic.isShowing()) {
                    mPopDepositViewLogic.showMaskView(true);
                }
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_PICKUP)) {
                if (mPopPickupViewLogic.isShowing()) {
                    mPopPickupViewLogic.showMaskView(true);
                }
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_MACHINE_ADMIN)) {
                if (mPopAdminSettingViewLogic.isShowing()) {
                    mPopAdminSettingViewLogic.showMaskView(true);
                }
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_DOOR_SELF)) {
                // A scan for the self-door scene closes the pop and sends the door number and
                // order id to mySelfDoorHandler.
                if (mSelfDoorAuthViewLogic.isShowing()) {
                    int doorNum = intent.getIntExtra("door_num", 0);
                    int orderId = intent.getIntExtra("order_id", 0);
                    mSelfDoorAuthViewLogic.dismiss(false);
                    Log.e(TAG, "doorNum:" + doorNum + " ,orderId:" + orderId);
                    Message message = new Message();
                    message.what = doorNum;
                    message.obj = orderId;
                    mySelfDoorHandler.sendMessage(message);
                }
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.qrcode_paid")) {
            Log.i(TAG, "收到用户支付成功通知1");
            String scene = intent.getStringExtra("scene");
            Log.i(TAG, "scene:" + scene);
            // A payment without a scene is dropped before any stock change.
            if (scene == null) {
                return;
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_BUY)) {
                if (mPopGoodsViewLogic.isShowing()) {
                    mPopGoodsViewLogic.dismiss(false);
                }
                int doorNum = intent.getIntExtra("door_num", 0);
                int orderId = intent.getIntExtra("order_id", 0);
                // Updates the paid door's stock in both the grid and MachineDataUtil. Each
                // returned door is queued on App to open, and the success tip shows the door
                // number; missing extras default to 0.
                mGoodsAdapter.changeDoorStock(doorNum);
                List<OpenDoorBean> openDoorBeans = MachineDataUtil.getInstance().changeDoorStock(doorNum, orderId);
                for (OpenDoorBean item : openDoorBeans) {
                    App.getInstance().addOpenDoor(item);
                }
                mTouchCountTimerUtil.cancel();
                mPopSuccessTipsViewLogic.show(PopSuccessTipsViewLogic.SuccessType.Buy, String.valueOf(doorNum));
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_DEPOSIT)) {
                if (mPopDepositViewLogic.isShowing()) {
                    mPopDepositViewLogic.dismiss(false);
                }
                int doorNum = intent.getIntExtra("door_num", 0);
                int orderId = intent.getIntExtra("order_id", 0);
                // Deposit payment returns one door to open, queued the same way.
                OpenDoorBean openDoorBean = MachineDataUtil.getInstance().changeDoorDeposit(doorNum, orderId);
                App.getInstance().addOpenDoor(openDoorBean);
                mTouchCountTimerUtil.cancel();
                mPopSuccessTipsViewLogic.show(PopSuccessTipsViewLogic.SuccessType.Deposit, String.valueOf(doorNum));
            }
            if (scene.equals(Constants.IOT_ACTION.SCENE_PICKUP)) {
                if (mPopPickupViewLogic.isShowing()) {
                    mPopPickupViewLogic.dismiss(false);
                }
                int doorNum = intent.getIntExtra("door_num", 0);
                int orderId = intent.getIntExtra("order_id", 0);
                // Pickup payment is handled the same way, using changeDoorPickup.
                OpenDoorBean openDoorBean = MachineDataUtil.getInstance().changeDoorPickup(doorNum, orderId);
                App.getInstance().addOpenDoor(openDoorBean);
                mTouchCountTimerUtil.cancel();
                mPopSuccessTipsViewLogic.show(PopSuccessTipsViewLogic.SuccessType.Pickup, String.valueOf(doorNum));
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.deposit_success")) {
            Log.i(TAG, "收到用户寄存下单成功通知1");
            // When the deposit order succeeds, the deposit pop closes.
            if (mPopDepositViewLogic.isShowing()) {
                mPopDepositViewLogic.dismiss(false);
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.card_information")) {
            String no = intent.getStringExtra("no");
            String body = intent.getStringExtra("body");
            // A card read with no body gets a retry toast.
            if (body == null || body.isEmpty()) {
                Toast.makeText(mContext, "卡片读取失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }
            // Card data is handled only while the goods pop or the self-door auth pop is showing.
            if (!mPopGoodsViewLogic.isShowing() && !mSelfDoorAuthViewLogic.isShowing()) {
                return;
            }
            // Reads within 1000 ms of the last accepted auth are dropped, and this time is shared
            // with the fingerprint path.
            long value = System.currentTimeMillis() - lastCardRequest;
            if (value <= 1000) {
                return;
            }
            lastCardRequest = System.currentTimeMillis();
            App app = (App) getApplication();
            // closedCard runs before the requests. If both pops are open, both the auth and the
            // payment request are sent.
            app.closedCard();
            if (mSelfDoorAuthViewLogic != null && mSelfDoorAuthViewLogic.isShowing()) {
                String actionFlag = mSelfDoorAuthViewLogic.getActionFlag();
                String deviceCode = MachineDataUtil.getInstance().getDeviceCode();
                mViewModel.postCardAuth(no, body, deviceCode, actionFlag);
            }
            if (mPopGoodsViewLogic != null && mPopGoodsViewLogic.isShowing()) {
                OrderBean orderBean = mPopGoodsViewLogic.getCurrentOrder();
                MachineDoorBean machineDoorBean = mPopGoodsViewLogic.getCurrentDoor();
                // Shows the goods mask with mode 2, then pays the pop's current order with the
                // card number and body.
                mPopGoodsViewLogic.showMaskView(machineDoorBean.getCode(), orderBean.getId(), true, 2);
                mViewModel.requestOrderCardPaid(orderBean.getId(), no, body);
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.enter_admin_settings")) {
            // Entering admin settings by broadcast needs the admin pop to be open, and passes flag
            // 1.
            if (!mPopAdminSettingViewLogic.isShowing()) {
                return;
            }
            mPopAdminSettingViewLogic.dismiss(false);
            pageToSettingActivity(1);
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.door_replenish")) {
            int doorNum = intent.getIntExtra("door_num", 0);
            String doorConfigTag = intent.getStringExtra("door_config_tag");
            // A finished replenish reloads the grid from local data; a forced refresh requests the
            // whole device again.
            MachineDataUtil.getInstance().refreshDoorReplenish(doorNum, doorConfigTag, new MachineDataUtil.OnMachineDataRefreshDoorReplenishListener() {
                @Override
                public void finished() {
                    mGoodsAdapter.setDataList(MachineDataUtil.getInstance().getSalesDoorBean());
                }

                @Override
                public void forceRefresh() {
                    mViewModel.requestDevice();
                }
            });
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.door_goods_refresh")) {
            int doorNum = intent.getIntExtra("door_num", 0);
            String doorConfigTag = intent.getStringExtra("door_config_tag");
            // Reloads the whole device; the machine refresh observer then redraws the grid.
            mViewModel.requestDevice();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            String lock = intent.getStringExtra("lock");
            // Stores the lock value. Only "1" opens LockActivity, and any other value is just
            // saved.
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(lock);
            if (lock.equals("1")) {
                Intent intentLock = new Intent(mContext, LockActivity.class);
                startActivity(intentLock);
                finish();
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.machine_destroy")) {
            // Closes the sales popups, then replaces this screen with device binding.
            if (mPopGoodsViewLogic.isShowing()) {
                mPopGoodsViewLogic.dismiss(false);
            }
            if (mPopDepositViewLogic.isShowing()) {
                mPopDepositViewLogic.dismiss(false);
            }
            if (mPopPickupViewLogic.isShowing()) {
                mPopPickupViewLogic.dismiss(false);
            }
            if (mPopSuccessTipsViewLogic.isShowing()) {
                mPopSuccessTipsViewLogic.dismiss(false);
            }
            if (mPopAdminSettingViewLogic.isShowing()) {
                mPopAdminSettingViewLogic.dismiss(false);
            }
            if (mPopDoorSearchViewLogic.isShowing()) {
                mPopDoorSearchViewLogic.dismiss(false);
            }
            if (mPopAdvPhotoViewLogic.isShowing()) {
                mPopAdvPhotoViewLogic.dismiss(false);
            }
            Intent in = new Intent(mContext, DeviceBindActivity.class);
            startActivity(in);
            finish();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.refresh_advertisement")) {
            // Reloads the screensaver from the ad data already stored.
            mLogicScreen.refresh();
        }
        if (intent.getAction().equals("com.alvara.jiahe.action.system_loop")) {
            long value = System.currentTimeMillis() - lastAdvertisementRequest;
            // One-hour throttle: 1 * 60 * 60 * 1000 = 3,600,000 ms. A call 30 minutes after the
            // last request returns early.
            if (value <= 1 * 60 * 60 * 1000) {
                return;
            }
            lastAdvertisementRequest = System.currentTimeMillis();
            mViewModel.requestAdvertisement();
        }
    }

    private void pageToSettingActivity(int pwdFlag) {
        // Opens settings with the password flag: the server flag from a password check, or 1 from
        // the admin broadcast.
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("flag_pwd", pwdFlag);
        startActivity(intent);
        finish();
    }

    private void pageToNetworkErrorActivity() {
        // Replaces this screen with the network error page.
        Intent intent = new Intent(this, NetworkErrorActivity.class);
        startActivity(intent);
        finish();
    }

    public void showSelfDoorAuthPop(String actionFlag) {
        try {
            // The flag is stored before the type 5 request so the self-door QR observer shows the
            // pop with it.
            mCurrentActionFlag = actionFlag;
            String json = Constants.WechatCodeUrl.selfDoorJSON(MachineDataUtil.getInstance().getDeviceCode(), actionFlag);
            mViewModel.requestQrcodeUrl(json, 5);
        } catch (JSONException e) {
            showError("获取信息失败");
        }
    }

    @Override
    protected void showError(Object errorMessage) {
        // String messages become toasts, OrderCardPaidResponse becomes a dialog with an OK button,
        // and other types are ignored.
        if (errorMessage instanceof String) {
            Toast.makeText(mContext, String.valueOf(errorMessage), Toast.LENGTH_SHORT).show();
        } else if (errorMessage instanceof OrderCardPaidResponse) {
            OrderCardPaidResponse paidResponse = (OrderCardPaidResponse) errorMessage;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示");
            builder.setMessage(paidResponse.getMsg());
            builder.setPositiveButton("确定", null);
            builder.create().show();
        }
    }
}
