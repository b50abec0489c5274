/*
 * Runs a self-service tool-locker screen. A staff member proves identity by card, fingerprint or
 * QR scan, and the numeric action flag that comes back decides which of nine pages opens: door
 * management, or deposit or withdraw for the personal, normal, temporary and scrap drawer types.
 * Each page calls back into the public post* methods. Those methods check the page's staff, door
 * and item, then forward a request to the view model. LiveData observers then pop back to the root
 * page, queue door-open commands on App and show a success popup. The observers and the broadcast
 * receiver use the popups that initView creates, so initView must have run before they fire.
 */
package com.alvara.jiahemachine.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.sales.view.PopSuccessTipsViewLogic;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorBaseFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorManageFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorNormalDepositFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorNormalWithdrawFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorPersonalDepositFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorPersonalWithdrawFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorScrapDepositFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorScrapWithdrawFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorTempDepositFragment;
import com.alvara.jiahemachine.activity.selfdoor.SelfDoorTempWithdrawFragment;
import com.alvara.jiahemachine.activity.selfdoor.view.PopDoorSelfChangeViewLogic;
import com.alvara.jiahemachine.activity.selfdoor.view.PopDoorSelfSetupViewLogic;
import com.alvara.jiahemachine.activity.selfdoor.view.SelfDoorAuthViewLogic;
import com.alvara.jiahemachine.bean.CardAuthResponse;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.bean.MachineDoorSelfActionBean;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;
import com.alvara.jiahemachine.bean.MachineDoorSelfLogBean;
import com.alvara.jiahemachine.bean.MachineDoorSelfResponse;
import com.alvara.jiahemachine.bean.MachineDoorSelfStaffThingsResponse;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.bean.PartnerStaffBean;
import com.alvara.jiahemachine.common.Constants;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public class SelfDoorActivity extends BaseActivity<SelfDoorViewModel> {
    /**
     * Log tag used by the action, scan and scene traces below.
     */
    private static String TAG = "SelfDoorActivity";

    /**
     * Parent view for all four popups; each popup logic object is given it as its host.
     */
    private RelativeLayout mRootView;
    /**
     * Top bar with title and back button. It is visible only while a sub-page sits on the back
     * stack above the root fragment.
     */
    private RelativeLayout mLayoutNavigation;
    /**
     * Footer line that shows the merchant name and service phone number.
     */
    private TextView tvMainBottom;

    /**
     * Root page. It is added without a back-stack entry, so an empty back stack means this page is
     * on screen.
     */
    private SelfDoorFragment mFragmentSelfDoor;
    /**
     * Sub-page fragments are created lazily on first visit and then reused. Each later visit
     * overwrites only the staff id through setCurrentStaffId.
     */
    private SelfDoorManageFragment mSelfDoorManage;
    private SelfDoorPersonalDepositFragment mSelfDoorPersonalDepositFragment;
    private SelfDoorPersonalWithdrawFragment mSelfDoorPersonalWithdrawFragment;
    private SelfDoorNormalDepositFragment mSelfDoorNormalDepositFragment;
    private SelfDoorNormalWithdrawFragment mSelfDoorNormalWithdrawFragment;
    private SelfDoorTempDepositFragment mSelfDoorTempDepositFragment;
    private SelfDoorTempWithdrawFragment mSelfDoorTempWithdrawFragment;
    private SelfDoorScrapDepositFragment mSelfDoorScrapDepositFragment;
    private SelfDoorScrapWithdrawFragment mSelfDoorScrapWithdrawFragment;

    /**
     * Shows the opened door code or codes after a successful open.
     */
    private PopSuccessTipsViewLogic mPopSuccessTipsViewLogic;
    private PopDoorSelfSetupViewLogic mPopDoorSelfSetupViewLogic;
    private PopDoorSelfChangeViewLogic mPopDoorSelfChangeViewLogic;
    private SelfDoorAuthViewLogic mSelfDoorAuthViewLogic;
    /**
     * Action flag of the latest QR request. It is kept so the QR-URL observer can pass it to the
     * auth popup when the URL arrives.
     */
    private String mCurrentActionFlag;
    /**
     * Time in milliseconds of the last card or fingerprint auth request. Both paths share it, so a
     * card read 800 ms after a fingerprint match is dropped.
     */
    private long lastCardRequest;

    private ExecutorService mExecutorService;

    @Override
    protected void showError(final Object error) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Toast.makeText(mContext, String.valueOf(error), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void setupWindowFlags() {
        // The base flags are applied first. The assignment below then replaces, rather than adds
        // to, any systemUiVisibility value already in the params.
        super.setupWindowFlags();

        Window window = getWindow();

        WindowManager.LayoutParams params = window.getAttributes();
        // 隐藏导航栏和状态栏的沉浸模式
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Attributes must be written back for the new visibility flags to take effect.
        window.setAttributes(params);
    }

    @Override
    protected int onCreate() {
        // The base class inflates this layout id.
        return R.layout.activity_self_door;
    }

    @Override
    protected void initView() {
        App.getInstance().hideNavigationBar();

        mLayoutNavigation = findViewById(R.id.layout_navigation);
        // The root page has no back target, so the navigation bar starts hidden.
        mLayoutNavigation.setVisibility(View.GONE);

        tvMainBottom = findViewById(R.id.tv_main_bottom);
        mRootView = findViewById(R.id.layout_main_container);
        // Success tips share the root container with the other popups.
        mPopSuccessTipsViewLogic = new PopSuccessTipsViewLogic(this, mRootView);

        //弹出授权页面
        mSelfDoorAuthViewLogic = new SelfDoorAuthViewLogic(this, mRootView);
        // Tapping the mask requests a fresh QR code for the same flag. Dismissing the popup turns
        // the card reader off. A fingerprint match posts an auth request.
        mSelfDoorAuthViewLogic.setOnSelfDoorAuthViewCallBackListener(new SelfDoorAuthViewLogic.OnSelfDoorAuthViewCallBackListener() {
            @Override
            public void onMaskClick(String actionFlag) {
                showSelfDoorAuthPop(actionFlag);
            }

            @Override
            public void onPopDismiss() {
                ((App)getApplication()).closedCard();
            }

            @Override
            public void onFingerSuccess(FingerDBInfo info) {
                // Fingerprint events that arrive while the auth popup is closed are ignored.
                if(mSelfDoorAuthViewLogic.isShowing() == false)
                    return;
                // Throttle shared with card reads. With the last request at 10000 and now 10900,
                // diff is 900 and the event is dropped; at 11001, diff is 1001 and it goes
                // through.
                long diff = System.currentTimeMillis() - lastCardRequest;
                if(diff <= 1000)
                    return;

                lastCardRequest = System.currentTimeMillis();
                String fingerId = String.valueOf(info.getId());
                // The server returns this flag on success, and it becomes the handler's message
                // code.
                String action_flag = mSelfDoorAuthViewLogic.getActionFlag();
                String code = MachineDataUtil.getInstance().getDeviceCode();
                mViewModel.postFingerAuth(fingerId, code, action_flag);
            }
        });

        //弹出当前换绑的商品
        mPopDoorSelfChangeViewLogic = new PopDoorSelfChangeViewLogic(this, mRootView);
        // Action type 1 opens the door at once on the device, with no server call. Types 2 and 3
        // post status 1 or 2. Any other value leaves the popup open.
        mPopDoorSelfChangeViewLogic.setOnPopDoorSelfChangeViewLogicListener(new PopDoorSelfChangeViewLogic.OnPopDoorSelfChangeViewLogicListener() {
            @Override
            public void onBtnSubmitClick() {
                MachineDoorSelfBean bean = mPopDoorSelfChangeViewLogic.getMachineDoorSelf();
                // A popup without a door bean cannot act, so the user sees an error.
                if (bean == null) {
                    showError("当前缺少货道信息");
                    return;
                }
                int action_type = mPopDoorSelfChangeViewLogic.getActionType();
                // The action type holds one value, so at most one of these three branches runs.
                if (action_type == 1) {
                    mPopDoorSelfChangeViewLogic.dismiss(false);
                    openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Admin, bean);
                }
                if (action_type == 2) {
                    mViewModel.postDoorSelfChangeStatus(bean.getId(), 1);
                    mPopDoorSelfChangeViewLogic.dismiss(false);
                }
                if (action_type == 3) {
                    mViewModel.postDoorSelfChangeStatus(bean.getId(), 2);
                    mPopDoorSelfChangeViewLogic.dismiss(false);
                }
            }
        });

        //弹出绑定商品的页面
        mPopDoorSelfSetupViewLogic = new PopDoorSelfSetupViewLogic(this, mRootView);
        // Binds a door to a staff member (type 1) or to a named item (type 2).
        mPopDoorSelfSetupViewLogic.setOnPopDoorSelfSetupViewLogicListener(new PopDoorSelfSetupViewLogic.OnPopDoorSelfSetupViewLogicListener() {
            @Override
            public void onBtnPickStaffClick() {
                // The result arrives in the partner-staff observer in initData, which shows a
                // picker dialog.
                mViewModel.queryPartnerStaffList();
            }

            @Override
            public void onItemTabChange(int position) {
                // Switching tabs hides the keyboard so it does not cover the other tab's fields.
                hideInputKeyboard();
            }

            @Override
            public void onBtnSubmitClick() {
                hideInputKeyboard();

                MachineDoorSelfBean door = mPopDoorSelfSetupViewLogic.getMachineDoorSelf();
                if (door == null) {
                    showError("当前缺少货道信息");
                    return;
                }
                int selfType = mPopDoorSelfSetupViewLogic.getSelfType();
                String selfStaffID = mPopDoorSelfSetupViewLogic.getSelfStaffId();
                String selfThingTitle = mPopDoorSelfSetupViewLogic.getSelfThingTitle();
                String selfThingStandard1 = mPopDoorSelfSetupViewLogic.getSelfThingStandard1();
                String selfThingStandard2 = mPopDoorSelfSetupViewLogic.getSelfThingStandard2();
                int goodsInFlag = mPopDoorSelfSetupViewLogic.getGoodsInFlag();

                // Type 1 needs a staff id and type 2 needs an item title. Only null counts as
                // missing here.
                if (selfType == 1 && selfStaffID == null) {
                    showError("请设置员工信息");
                    return;
                }
                if (selfType == 2 && selfThingTitle == null) {
                    showError("请输入刀具名称");
                    return;
                }
                // The popup closes before the request is sent. The update observer then toasts and
                // reloads the door list.
                mPopDoorSelfSetupViewLogic.dismiss(false);
                // goodsInFlag is kept only for type 2. For example, type 1 with flag 1 sends 0.
                goodsInFlag = selfType == 2 ? goodsInFlag : 0;
                mViewModel.postDoorSelfType(door.getId(), selfType, selfStaffID, selfThingTitle, selfThingStandard1, selfThingStandard2, goodsInFlag);
            }
        });

    }

    @Override
    protected void initData() {
        try {
            // Any exception while reading merchant data is printed and swallowed, so setup below
            // still runs.
            tvMainBottom.setText(MachineDataUtil.getInstance().getMerchantName() + " | 客服电话:" + MachineDataUtil.getInstance().getMerchantKfTel());
        } catch (Exception e) {
            System.out.println("获取商户信息失败: " + e.getMessage());
        }

        // Sets up the device link that delivers the broadcasts handled below.
        App.getInstance().setupIOT();

        mExecutorService = Executors.newFixedThreadPool(1);

        // The fragment is reused if one already exists. No addToBackStack, so it stays as the base
        // of the stack.
        if (mFragmentSelfDoor == null)
            mFragmentSelfDoor = SelfDoorFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.layout_self_door_container, mFragmentSelfDoor).commit();

        //点击返回按钮，隐藏顶部导航栏
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                FragmentManager manager = getSupportFragmentManager();
                if (manager.getBackStackEntryCount() == 0) {
                    mLayoutNavigation.setVisibility(View.GONE);
                }
            }
        });
        // Every pop that returns to the root page, whether by button, back key or an observer,
        // clears the bar here.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                FragmentManager manager = getSupportFragmentManager();
                int count = manager.getBackStackEntryCount();
                if (count == 0) {
                    mLayoutNavigation.setVisibility(View.GONE);
                    setNavigationTitle(R.id.tv_navigation_title, "");
                }
            }
        });

        // An empty door list only shows a toast, and the page keeps its old data. Otherwise the
        // list goes to whichever page is in the container.
        mViewModel.getDoorSelfLiveData().observe(this, machineDoorSelfListResponse -> {
            if (machineDoorSelfListResponse.getData().isEmpty()) {
                Toast.makeText(mContext, "当前设备没有自维货道", Toast.LENGTH_SHORT).show();
                return;
            }
            SelfDoorBaseFragment fragment = getCurrentFragment();
            fragment.setMachineDoorSelfData(machineDoorSelfListResponse.getData());
        });
        // Names are copied in list order, so the dialog's `which` index picks the matching bean
        // below.
        mViewModel.getPartnerStaffLiveData().observe(this, partnerStaffResponse -> {
            if (partnerStaffResponse.getData().isEmpty()) {
                Toast.makeText(mContext, "当前没有员工信息", Toast.LENGTH_SHORT).show();
                return;
            }
            List<PartnerStaffBean> partnerStaffBeans = partnerStaffResponse.getData();
            int size = partnerStaffBeans.size();
            String[] names = new String[size];
            for (int i = 0; i < size; i++) {
                PartnerStaffBean bean = partnerStaffBeans.get(i);
                names[i] = bean.getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("请选择员工");
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The pick is applied only if the setup popup is still open when the user
                    // chooses.
                    if (mPopDoorSelfSetupViewLogic != null && mPopDoorSelfSetupViewLogic.isShowing()) {
                        mPopDoorSelfSetupViewLogic.setPartnerStaff(partnerStaffBeans.get(which));
                    }
                }
            });
            builder.show();
        });

        // After a type change the door list is queried again, so the page shows the new binding.
        mViewModel.getUpdateDoorSelfTypeLiveData().observe(this, responseBean -> {
            Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT).show();
            mViewModel.queryDoorSelfList();
        });
        // A status change also reloads the door list.
        mViewModel.getChangeDoorSelfStatusLiveData().observe(this, responseBean -> {
            Toast.makeText(mContext, "设置成功", Toast.LENGTH_SHORT).show();
            mViewModel.queryDoorSelfList();
        });
        // The server echoes self_type (1 personal, 2 normal, 3 temp, 4 scrap) and action_type (1
        // deposit, 2 withdraw). For example, 3 and 2 reads the temp-withdraw page's selection,
        // pops it and opens with DoorSelf_Temp_Pickup. Any other pair does nothing.
        mViewModel.getActionDoorSelfLiveData().observe(this, machineDoorSelfActionBeanResponse -> {
            MachineDoorSelfActionBean actionBean = machineDoorSelfActionBeanResponse.getData();
            Log.e(TAG, "当前动作:" + actionBean.getAction_type() + " ,货道ID:" + actionBean.getDoor_id() + " ,员工ID:" + actionBean.getSelf_staff_id());

            if (actionBean.getSelf_type() == 1 && actionBean.getAction_type() == 1) {
                // The bean is taken from the cached fragment first. The page is then popped, and
                // the door is opened.
                MachineDoorSelfBean bean = mSelfDoorPersonalDepositFragment.getCurrentMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Personal_Deposit, bean);
            }
            if (actionBean.getSelf_type() == 1 && actionBean.getAction_type() == 2) {
                MachineDoorSelfBean bean = mSelfDoorPersonalWithdrawFragment.getSelectedMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Personal_Pickup, bean);
            }
            if (actionBean.getSelf_type() == 2 && actionBean.getAction_type() == 1) {
                MachineDoorSelfBean bean = mSelfDoorNormalDepositFragment.getSelectedMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Normal_Deposit, bean);
            }
            if (actionBean.getSelf_type() == 2 && actionBean.getAction_type() == 2) {
                MachineDoorSelfBean bean = mSelfDoorNormalWithdrawFragment.getSelectedMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Normal_Pickup, bean);
            }
            if (actionBean.getSelf_type() == 3 && actionBean.getAction_type() == 1) {
                MachineDoorSelfBean bean = mSelfDoorTempDepositFragment.getCurrentMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Temp_Deposit, bean);
            }
            if (actionBean.getSelf_type() == 3 && actionBean.getAction_type() == 2) {
                MachineDoorSelfBean bean = mSelfDoorTempWithdrawFragment.getSelectedMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Temp_Pickup, bean);
            }
            if (actionBean.getSelf_type() == 4 && actionBean.getAction_type() == 1) {
                MachineDoorSelfBean bean = mSelfDoorScrapDepositFragment.getCurrentMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Scrap_Deposit, bean);
            }
            if (actionBean.getSelf_type() == 4 && actionBean.getAction_type() == 2) {
                MachineDoorSelfBean bean = mSelfDoorScrapWithdrawFragment.getSelectedMachineDoorSelfBean();
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);
                openDoorSelf(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Scrap_Pickup, bean);
            }
        });
        // Staff-specific item data goes to whichever page is currently in the container.
        mViewModel.getStaffThingsLiveData().observe(this, new Observer<MachineDoorSelfStaffThingsResponse>() {
            @Override
            public void onChanged(MachineDoorSelfStaffThingsResponse response) {
                SelfDoorBaseFragment fragment = getCurrentFragment();
                fragment.setStaffThingsData(response.getData());
            }
        });

        // Batch result: every returned door is queued for opening, and its code is collected.
        mViewModel.getActionBatchDoorSelfLiveData().observe(this, new Observer<MachineDoorSelfResponse>() {
            @Override
            public void onChanged(MachineDoorSelfResponse machineDoorSelfResponse) {
                getSupportFragmentManager().popBackStack();
                mLayoutNavigation.setVisibility(View.GONE);

                List<String> locationCodes = new ArrayList<>();
                for (MachineDoorSelfBean bean : machineDoorSelfResponse.getData()) {
                    // Codes 3, 7 and 12 end up shown as "[3/7/12]" in the success popup.
                    locationCodes.add("" + bean.getCode());

                    OpenDoorBean openDoor = MachineDataUtil.getInstance().openDoorSelf(bean);
                    App.getInstance().addOpenDoor(openDoor);
                }
                String locations = TextUtils.join("/", locationCodes);
                mPopSuccessTipsViewLogic.show(PopSuccessTipsViewLogic.SuccessType.DoorSelf_Batch, "[" + locations + "]");
            }
        });

        // A non-200 code turns card reading back on with findCard, shows the server message and
        // closes the popup.
        mViewModel.getCardAuthLiveData().observe(this, new Observer<CardAuthResponse>() {
            @Override
            public void onChanged(CardAuthResponse cardAuthResponse) {
                if (cardAuthResponse.getCode() != 200) {
                    ((App) getApplication()).findCard();
                    showError(cardAuthResponse.getMsg());
                    mSelfDoorAuthViewLogic.dismiss(false);
                } else {
                    // On success, the flag string is parsed to int (a non-numeric flag throws
                    // NumberFormatException). For example, "21" with staff 8 posts what 21 and obj
                    // 8, which opens the normal-deposit page for staff 8.
                    String action_str = cardAuthResponse.getData().getAction_flag();
                    int action_flag = Integer.parseInt(action_str);
                    int staff_id = cardAuthResponse.getData().getStaff_id();
                    // The popup closes before the page switch is posted to the handler.
                    mSelfDoorAuthViewLogic.dismiss(false);

                    Message message = new Message();
                    message.what = action_flag;
                    message.obj = staff_id;
                    myHandler.sendMessage(message);
                }
            }
        });

        // Fingerprint results are handled the same way as card results.
        mViewModel.getFingerAuthLiveData().observe(this, new Observer<CardAuthResponse>() {
            @Override
            public void onChanged(CardAuthResponse cardAuthResponse) {
                if (cardAuthResponse.getCode() != 200) {
                    ((App) getApplication()).findCard();
                    showError(cardAuthResponse.getMsg());
                    mSelfDoorAuthViewLogic.dismiss(false);
                } else {
                    String action_str = cardAuthResponse.getData().getAction_flag();
                    int action_flag = Integer.parseInt(action_str);
                    int staff_id = cardAuthResponse.getData().getStaff_id();
                    mSelfDoorAuthViewLogic.dismiss(false);

                    Message message = new Message();
                    message.what = action_flag;
                    message.obj = staff_id;
                    myHandler.sendMessage(message);
                }
            }
        });

        // The QR URL arrives here after showSelfDoorAuthPop has set mCurrentActionFlag.
        mViewModel.getQrcodeSelfDoorUrlData().observe(this, urlResponse -> {
            String url = urlResponse.getData().getUrl();

            // The popup work is posted to the main looper. findCard turns the card reader on while
            // the QR code is shown.
            new Handler(Looper.getMainLooper()).post(() -> {
                ((App) getApplication()).findCard();
                // An open popup gets the new URL in place; otherwise the popup is opened.
                if (mSelfDoorAuthViewLogic.isShowing()) {
                    mSelfDoorAuthViewLogic.refresh(url, mCurrentActionFlag);
                } else {
                    mSelfDoorAuthViewLogic.show(url, mCurrentActionFlag);
                }
            });
        });
    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // Actions the base class registers. Each is handled in onCustomActivityReceiveBroadcast.
        return new String[]{"com.alvara.jiahe.action.machine_lock", "com.alvara.jiahe.action.qrcode_scan", "com.alvara.jiahe.action.card_information"};
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        // The lock flag is stored on the machine bean. "1" swaps this screen for LockActivity and
        // finishes.
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            String lock = intent.getStringExtra("lock");
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(lock);
            if (lock.equals("1")) {
                Intent intentLock = new Intent(mContext, LockActivity.class);
                startActivity(intentLock);
                finish();
            }
        }
        //扫码
        if (intent.getAction().equals("com.alvara.jiahe.action.qrcode_scan")) {
            Log.i(TAG, "收到用户扫码成功通知1");
            String scene = intent.getStringExtra("scene");
            Log.i(TAG, "scene:" + scene);
            // Only door-self scenes are handled, and only while the auth popup is open.
            if (scene.equals(Constants.IOT_ACTION.SCENE_DOOR_SELF)) {
                if (mSelfDoorAuthViewLogic.isShowing()) {
                    // door_num becomes the handler's page code and order_id its staff id. When an
                    // extra is missing it defaults to 0, which matches no page code.
                    int doorNum = intent.getIntExtra("door_num", 0);
                    int orderId = intent.getIntExtra("order_id", 0);
                    mSelfDoorAuthViewLogic.dismiss(false);
                    Log.e(TAG, "doorNum:" + doorNum + " ,orderId:" + orderId);
                    Message message = new Message();
                    message.what = doorNum;
                    message.obj = orderId;
                    myHandler.sendMessage(message);
                }
            }
        }
        // Card reads carry a card number and a body; the body must be non-empty.
        if (intent.getAction().equals("com.alvara.jiahe.action.card_information")) {
            String cardNumber = intent.getStringExtra("no");
            String body = intent.getStringExtra("body");
            // The empty-body toast appears even when the auth popup is closed.
            if(body == null || body.isEmpty()) {
                Toast.makeText(mContext, "卡片读取失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }

            if(mSelfDoorAuthViewLogic.isShowing() == false)
                return;

            // Uses the same one-second throttle as fingerprint auth.
            long diff = System.currentTimeMillis() - lastCardRequest;

            if(diff <= 1000)
                return;

            lastCardRequest = System.currentTimeMillis();
            ((App)getApplication()).closedCard();
            String action_flag = mSelfDoorAuthViewLogic.getActionFlag();
            String code = MachineDataUtil.getInstance().getDeviceCode();
            mViewModel.postCardAuth(cardNumber, body, code, action_flag);
        }

    }

    /**
     * Runs on the main looper. obj is unboxed to int before any match, so every message sent here
     * carries an Integer obj. A code that matches no constant does nothing.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int staff_id = (int) msg.obj;
            //货道管理
            if (msg.what == MSG_PAGE_TO_DOOR_MANAGE) {
                changePageToDoorManage();
            }
            //个人专柜存刀
            if (msg.what == MSG_PAGE_TO_PERSONAL_DEPOSIT) {
                changePageToPersonalDeposit(staff_id);
            }
            //个人专柜取刀
            if (msg.what == MSG_PAGE_TO_PERSONAL_WITHDRAW) {
                changePageToPersonalWithdraw(staff_id);
            }
            //还刀
            if (msg.what == MSG_PAGE_TO_NORMAL_DEPOSIT) {
                changePageToNormalDeposit(staff_id);
            }
            //借刀
            if (msg.what == MSG_PAGE_TO_NORMAL_WITHDRAW) {
                changePageToNormalWithdraw(staff_id);
            }
            //临时抽屉-存
            if (msg.what == MSG_PAGE_TO_TEMP_DEPOSIT) {
                changePageToTempDeposit(staff_id);
            }
            //临时抽屉-取
            if (msg.what == MSG_PAGE_TO_TEMP_WITHDRAW) {
                changePageToTempWithdraw(staff_id);
            }
            //报废-存
            if (msg.what == MSG_PAGE_TO_SCRAP_DEPOSIT) {
                changePageToScrapDeposit(staff_id);
            }
            //报废-取
            if (msg.what == MSG_PAGE_TO_SCRAP_WITHDRAW) {
                changePageToScrapWithdraw(staff_id);
            }
        }
    };


    /**
     * Codes mirror the server pair: tens digit is the self type and units digit is 1 for deposit
     * or 2 for withdraw. For example, 41 is scrap deposit; 50 is the admin page.
     */
    final private int MSG_PAGE_TO_DOOR_MANAGE = 50;//管理员登录
    final private int MSG_PAGE_TO_PERSONAL_DEPOSIT = 11;//个人专柜存刀
    final private int MSG_PAGE_TO_PERSONAL_WITHDRAW = 12;//个人专柜取刀
    final private int MSG_PAGE_TO_NORMAL_DEPOSIT = 21;//还刀
    final private int MSG_PAGE_TO_NORMAL_WITHDRAW = 22;//借刀
    final private int MSG_PAGE_TO_TEMP_DEPOSIT = 31;//临时抽屉-存
    final private int MSG_PAGE_TO_TEMP_WITHDRAW = 32;//临时抽屉-取
    final private int MSG_PAGE_TO_SCRAP_DEPOSIT = 41;//报废-存
    final private int MSG_PAGE_TO_SCRAP_WITHDRAW = 42;//报废-取

    /**
     * need_refresh=1 is passed to MainActivity, then this screen finishes.
     */
    public void backToMainActivity() {
        Intent main = new Intent(this, MainActivity.class);
        main.putExtra("need_refresh", 1);
        startActivity(main);
        finish();
    }

    /**
     * The admin page takes no staff id.
     */
    public void changePageToDoorManage() {
        if (mSelfDoorManage == null)
            mSelfDoorManage = SelfDoorManageFragment.newInstance();
        // replace plus addToBackStack, so popping returns to the page below.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorManage)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "货道管理");
        // The back button hides the bar and pops one entry. The back-stack listener also clears
        // the title once the stack is empty.
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * The staff id is set before the transaction, so the fragment has it when it starts.
     */
    public void changePageToScrapWithdraw(int staff_id) {
        if (mSelfDoorScrapWithdrawFragment == null)
            mSelfDoorScrapWithdrawFragment = SelfDoorScrapWithdrawFragment.newInstance();
        mSelfDoorScrapWithdrawFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorScrapWithdrawFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "报废取刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Shares the same pattern; postDoorSelfScrapDeposit later reads staff, door and name from this
     * fragment.
     */
    public void changePageToScrapDeposit(int staff_id) {
        if (mSelfDoorScrapDepositFragment == null)
            mSelfDoorScrapDepositFragment = SelfDoorScrapDepositFragment.newInstance();
        mSelfDoorScrapDepositFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorScrapDepositFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "报废存刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * The staff id is reapplied on every visit, because the fragment instance is reused.
     */
    public void changePageToPersonalDeposit(int staff_id) {
        if (mSelfDoorPersonalDepositFragment == null)
            mSelfDoorPersonalDepositFragment = SelfDoorPersonalDepositFragment.newInstance();
        mSelfDoorPersonalDepositFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorPersonalDepositFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "个人专柜");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Its selected bean is what the action observer opens for self_type 1, action_type 2.
     */
    public void changePageToPersonalWithdraw(int staff_id) {
        if (mSelfDoorPersonalWithdrawFragment == null)
            mSelfDoorPersonalWithdrawFragment = SelfDoorPersonalWithdrawFragment.newInstance();
        mSelfDoorPersonalWithdrawFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorPersonalWithdrawFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "个人取刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Backs the normal-withdraw flow; postDoorSelfNormalWithdraw reads its selection.
     */
    public void changePageToNormalWithdraw(int staff_id) {
        if (mSelfDoorNormalWithdrawFragment == null)
            mSelfDoorNormalWithdrawFragment = SelfDoorNormalWithdrawFragment.newInstance();
        mSelfDoorNormalWithdrawFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorNormalWithdrawFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "借刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Backs the normal-deposit flow for code 21.
     */
    public void changePageToNormalDeposit(int staff_id) {
        if (mSelfDoorNormalDepositFragment == null)
            mSelfDoorNormalDepositFragment = SelfDoorNormalDepositFragment.newInstance();
        mSelfDoorNormalDepositFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorNormalDepositFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "还刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Backs the temp-deposit flow for code 31.
     */
    public void changePageToTempDeposit(int staff_id) {
        if (mSelfDoorTempDepositFragment == null)
            mSelfDoorTempDepositFragment = SelfDoorTempDepositFragment.newInstance();
        mSelfDoorTempDepositFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorTempDepositFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "临时存刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }
    /**
     * Backs the temp-withdraw flow for code 32.
     */
    public void changePageToTempWithdraw(int staff_id) {
        if (mSelfDoorTempWithdrawFragment == null)
            mSelfDoorTempWithdrawFragment = SelfDoorTempWithdrawFragment.newInstance();
        mSelfDoorTempWithdrawFragment.setCurrentStaffId(staff_id);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_self_door_container, mSelfDoorTempWithdrawFragment)
                .addToBackStack(null)
                .commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "临时还刀");
        setNavigationBack(R.id.btn_navigation_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayoutNavigation.setVisibility(View.GONE);
                getSupportFragmentManager().popBackStack();
            }
        });
    }

    //获取当前Fragment
    private SelfDoorBaseFragment getCurrentFragment() {
        // Whatever is in the container is cast to SelfDoorBaseFragment, so every page placed there
        // must extend it. The result is null if the container is empty.
        return (SelfDoorBaseFragment) getSupportFragmentManager().findFragmentById(R.id.layout_self_door_container);
    }

    /**
     * The flag is stored before the request so the QR-URL observer shows it. If building the JSON
     * throws, an error is shown and nothing is requested.
     */
    public void showSelfDoorAuthPop(String actionFlag) {
        try {
            mCurrentActionFlag = actionFlag;
            String device_code = MachineDataUtil.getInstance().getDeviceCode();
            String json = Constants.WechatCodeUrl.selfDoorJSON(device_code, actionFlag);
            mViewModel.requestQrcodeUrl(json);
        } catch (JSONException e) {
            showError("获取信息失败");
        }
    }

    /**
     * Called by pages to fill themselves through the door-list observer.
     */
    public void requestDoorSelfList() {
        mViewModel.queryDoorSelfList();
    }

    /**
     * Result reaches the current page through the staff-things observer.
     */
    public void postStaffThingsList(int staff_id) {
        mViewModel.postDoorSelfStaffThings(staff_id);
    }

    //报废存刀
    public void postDoorSelfScrapDeposit() {
        // Checks run in order: staff, door, then name. A zero id means unset. The deposit is sent
        // with action type 1.
        int staff_id = mSelfDoorScrapDepositFragment.getCurrentStaffId();
        int door_id = mSelfDoorScrapDepositFragment.getCurrentDoorId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        if (door_id == 0) {
            showError("缺少可用货道信息");
            return;
        }
        String name = mSelfDoorScrapDepositFragment.getDoorSelfGoodsName();
        if (name == null || name.isEmpty()) {
            showError("缺少货道物品名称");
            return;
        }
        hideInputKeyboard();
        mViewModel.postDoorSelfAction(door_id, 1, staff_id, name, "", "");
    }

    //存刀
    public void postDoorSelfPersonalDeposit() {
        // Same checks as scrap deposit. The item name comes from what the page entered.
        int staff_id = mSelfDoorPersonalDepositFragment.getCurrentStaffId();
        int door_id = mSelfDoorPersonalDepositFragment.getCurrentDoorId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        if (door_id == 0) {
            showError("缺少可用货道信息");
            return;
        }
        String name = mSelfDoorPersonalDepositFragment.getDoorSelfGoodsName();
        if (name == null || name.isEmpty()) {
            showError("缺少货道物品名称");
            return;
        }
        hideInputKeyboard();
        mViewModel.postDoorSelfAction(door_id, 1, staff_id, name, "", "");
    }

    //取刀
    public void postDoorSelfPersonalWithdraw() {
        // A negative selected position means no door is chosen.
        int staff_id = mSelfDoorPersonalWithdrawFragment.getCurrentStaffId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        int position = mSelfDoorPersonalWithdrawFragment.getSelectedPosition();
        if (position < 0) {
            showError("请选择要取刀的货道");
            return;
        }
        MachineDoorSelfBean bean = mSelfDoorPersonalWithdrawFragment.getSelectedMachineDoorSelfBean();
        int door_id = bean.getId();
        String name = "";
        // The name comes from the first log entry. If the list is empty or anything throws, the
        // request goes out with an empty name.
        try {
            List<MachineDoorSelfLogBean> list = bean.getSelf_door_logs();
            if(list.isEmpty() == false) {
                MachineDoorSelfLogBean log = list.get(0);
                name = log.getSelf_thing_title();
            }
        }catch (Exception e) {

        }

        mViewModel.postDoorSelfAction(door_id, 2, staff_id, name, "", "");
    }

    //借刀
    public void postDoorSelfNormalWithdraw() {
        // A withdraw uses action type 2, with the door's own bound title as the name.
        int staff_id = mSelfDoorNormalWithdrawFragment.getCurrentStaffId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        int position = mSelfDoorNormalWithdrawFragment.getSelectedPosition();
        if (position < 0) {
            showError("请选择要借刀的货道");
            return;
        }
        MachineDoorSelfBean bean = mSelfDoorNormalWithdrawFragment.getSelectedMachineDoorSelfBean();
        int door_id = bean.getId();
        String name = bean.getSelf_thing_title();
        mViewModel.postDoorSelfAction(door_id, 2, staff_id, name, "", "");
    }

    //还刀
    public void postDoorSelfNormalDeposit() {
        // Returning a tool sends action type 1 with the door's bound title.
        int staff_id = mSelfDoorNormalDepositFragment.getCurrentStaffId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        int position = mSelfDoorNormalDepositFragment.getSelectedPosition();
        if (position < 0) {
            showError("请选择要还刀的货道");
            return;
        }
        MachineDoorSelfBean bean = mSelfDoorNormalDepositFragment.getSelectedMachineDoorSelfBean();
        int door_id = bean.getId();
        String name = bean.getSelf_thing_title();
        mViewModel.postDoorSelfAction(door_id, 1, staff_id, name, "", "");
    }

    //临时存刀
    public void postDoorSelfTempDeposit() {
        // Temp deposit follows the same staff, door and name checks as the other deposits.
        int staff_id = mSelfDoorTempDepositFragment.getCurrentStaffId();
        int door_id = mSelfDoorTempDepositFragment.getCurrentDoorId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        if (door_id == 0) {
            showError("缺少可用货道信息");
            return;
        }
        String name = mSelfDoorTempDepositFragment.getDoorSelfGoodsName();
        if (name == null || name.isEmpty()) {
            showError("缺少货道物品名称");
            return;
        }
        hideInputKeyboard();
        mViewModel.postDoorSelfAction(door_id, 1, staff_id, name, "", "");
    }
    /**
     * Withdraws every door the scrap page lists, not only the selected one. For example, ids 5 and
     * 9 are sent as "5,9".
     */
    public void postDoorSelfScrapWithdrawBatch() {
        int staff_id = mSelfDoorScrapWithdrawFragment.getCurrentStaffId();
        if(staff_id == 0) {
            showError("缺少员工信息");
            return;
        }

        List<MachineDoorSelfBean> list = mSelfDoorScrapWithdrawFragment.getMachineDoorSelfBeanList();
        if (list == null || list.isEmpty()) {
            showError("当前没有可用的货道信息");
            return;
        }
        List<String> ids = new ArrayList<>();
        for (MachineDoorSelfBean bean : list) {
            ids.add("" + bean.getId());
        }
        String idStr = TextUtils.join(",", ids);

        // The batch observer opens each door the server returns.
        mViewModel.postDoorSelfActionBatch(idStr, 2, staff_id, "", "", "");
    }
    //报废取刀
    public void postDoorSelfScrapWithdraw() {
        // The scrap withdraw sends no item name.
        int staff_id = mSelfDoorScrapWithdrawFragment.getCurrentStaffId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        int position = mSelfDoorScrapWithdrawFragment.getSelectedPosition();
        if (position < 0) {
            showError("请选择要取刀的货道");
            return;
        }
        MachineDoorSelfBean bean = mSelfDoorScrapWithdrawFragment.getSelectedMachineDoorSelfBean();
        int door_id = bean.getId();
        mViewModel.postDoorSelfAction(door_id, 2, staff_id, "", "", "");
    }

    //临时还刀
    public void postDoorSelfTempWithdraw() {
        // The name comes from the first log entry, as in personal withdraw.
        int staff_id = mSelfDoorTempWithdrawFragment.getCurrentStaffId();
        if (staff_id == 0) {
            showError("缺少员工信息");
            return;
        }
        int position = mSelfDoorTempWithdrawFragment.getSelectedPosition();
        if (position < 0) {
            showError("请选择要取刀的货道");
            return;
        }
        MachineDoorSelfBean bean = mSelfDoorTempWithdrawFragment.getSelectedMachineDoorSelfBean();
        int door_id = bean.getId();
        String name = "";
        try {
            List<MachineDoorSelfLogBean> list = bean.getSelf_door_logs();
            if(list.isEmpty() == false) {
                MachineDoorSelfLogBean log = list.get(0);
                name = log.getSelf_thing_title();
            }
        }catch (Exception e) {
        }
        mViewModel.postDoorSelfAction(door_id, 2, staff_id, name, "", "");
    }

    /**
     * Self type 0 means the door is unbound, so the setup popup opens; any other type opens the
     * change popup.
     */
    public void onDoorSelfManageClick(MachineDoorSelfBean bean) {
        if (bean.getSelf_type() == 0)
            mPopDoorSelfSetupViewLogic.show(bean);
        else
            mPopDoorSelfChangeViewLogic.show(bean);
    }

    private void openDoorSelf(PopSuccessTipsViewLogic.SuccessType type, MachineDoorSelfBean bean) {
        // The open command is queued on App. The popup then shows the door's numeric code.
        OpenDoorBean openDoor = MachineDataUtil.getInstance().openDoorSelf(bean);
        App.getInstance().addOpenDoor(openDoor);
        int location = bean.getCode();
        mPopSuccessTipsViewLogic.show(type, String.valueOf(location));
    }
}
