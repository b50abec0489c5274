/*
 * Runs the maintenance settings screen. A root SettingsFragment stays at the bottom of the
 * container, and sub-pages are pushed on top of it through the fragment back stack. A shared
 * navigation bar is shown while a sub-page is open and hidden again when the stack empties.
 * Fragments call the public methods here to reach the view model, and its LiveData results flow
 * back into the cached fragment instances, or into toasts and an update dialog. Door-open requests
 * become OpenDoorBean objects queued on the App singleton. Launch extras decide whether IoT setup
 * runs and where logout leads.
 */
package com.alvara.jiahemachine.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.LockActivity;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.SplashActivity;
import com.alvara.jiahemachine.activity.settings.view.PopDoorTestViewLogic;
import com.alvara.jiahemachine.bean.MachineOutStockBean;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.common.ApkUtil;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

import java.util.List;

public class SettingsActivity extends BaseActivity<SettingsViewModel> {

    private static String TAG = "SettingsActivity";
    private LinearLayout mRootView;
    private RelativeLayout mLayoutNavigation;
    private String mDeviceUUID, mAppVersion;

    /**
     * Read once from the launching Intent. They decide whether IoT setup is skipped, which screen
     * logout returns to, and what DoorTestFragment is created with.
     */
    private boolean isFromBind = false , isFromSplash = false;

    private SettingsFragment mFragmentSettings;
    private InfoSettingFragment mFragmentInfoSettings;
    private DoorTestFragment mFragmentDoorTest;
    private PopDoorTestViewLogic mPopDoorTestViewLogic;

    /**
     * Sub-page fragments are created lazily on first navigation and then reused. The observers for
     * stock and door-list results dereference mStockUpdate and mDoorManage, so those results
     * assume the matching page has already been opened.
     */
    private StockUpdateFragment mStockUpdate;
    private CardManageFragment mCardManage;
    private DoorManageFragment mDoorManage;
    private DoorInitFragment mDoorInit;
    private int flagPwd;


    @Override
    protected int onCreate() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initView() {
        App.getInstance().showNavigationBar();
        Intent intent = getIntent();
        isFromBind = intent.getBooleanExtra("is_from_bind", false);
        isFromSplash = intent.getBooleanExtra("is_from_splash", false);
        // Defaults to 1 when the extra is absent, and is handed to SettingsFragment.newInstance.
        flagPwd = intent.getIntExtra("flag_pwd", 1);
        mLayoutNavigation = findViewById(R.id.layout_navigation);
        // Hidden at start because only the root fragment is visible.
        mLayoutNavigation.setVisibility(View.GONE);


        mRootView = findViewById(R.id.main);
        // The popup is attached to the root layout. Its open-door callback passes the holder's
        // address, c and l straight to openDoorMatrix.
        mPopDoorTestViewLogic = new PopDoorTestViewLogic(mContext, mRootView);
        mPopDoorTestViewLogic.setOnPopDoorTestListener(new PopDoorTestViewLogic.OnPopDoorTestListener() {
            @Override
            public void onOpenDoor(PopDoorTestViewLogic.DoorViewHolder holder) {
                openDoorMatrix(holder.getAddress(), holder.getC(), holder.getL());

            }
        });
    }

    @Override
    protected void initData() {
        mDeviceUUID = MachineDataUtil.getInstance().getDeviceUUID();
        mAppVersion = ApkUtil.getVersionName(mContext);
        if (mFragmentSettings == null) {
            mFragmentSettings = SettingsFragment.newInstance(flagPwd);
        }
        // The root fragment is added without addToBackStack, so a back stack count of 0 means only
        // the root page is showing.
        getSupportFragmentManager().beginTransaction().add(R.id.layout_setting_container, mFragmentSettings).commit();

        //设置左滑返回监听
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {
                // When the stack is empty, this enabled callback only hides the bar. It does not
                // pop anything or finish the activity.
                int fragments = getSupportFragmentManager().getBackStackEntryCount();
                if(fragments == 0){
                    mLayoutNavigation.setVisibility(View.GONE);
                }
            }
        });

        //设置返回栈变化监听
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // The title is cleared as well as the bar hidden. Card broadcasts rely on the
                // title to tell whether the door test page is open.
                int fragments = getSupportFragmentManager().getBackStackEntryCount();
                if(fragments == 0){
                    mLayoutNavigation.setVisibility(View.GONE);
                    setNavigationTitle(R.id.tv_navigation_title,"");
                }
            }
        });




        mViewModel.getAppVersionLiveData().observe(this, appVersionResponse -> {
            // An empty version list counts as "no update available", and the method returns before
            // get(0) is reached.
            if (appVersionResponse.getData().isEmpty()) {
                Toast.makeText(mContext, "暂无更新版本", Toast.LENGTH_SHORT).show();
                return;
            }
            // The installed versionCode is compared with the first entry's build, parsed as a
            // long. For example, installed 12 and build "15" opens the dialog, while build "12"
            // shows the already-latest toast. A non-numeric build makes Long.parseLong throw
            // NumberFormatException.
            long versionCode = ApkUtil.getVersionCode(mContext);
            String build = appVersionResponse.getData().get(0).getBuild();
            if (versionCode < Long.parseLong(build)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("更新提示");
                builder.setMessage(appVersionResponse.getData().get(0).getBody());
                builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button starts the download of the first entry's path. The
                        // positive button only dismisses the dialog.
                        App.getInstance().downloadAPK(mContext, appVersionResponse.getData().get(0).getPath());
                    }
                });
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            } else {
                Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
        });
        mViewModel.getMachineOutStockLiveData().observe(this, response -> mStockUpdate.setData(response.getData()));
        // After a stock update is posted, out-of-stock data is requested again, so the stock page
        // refreshes through the observer above.
        mViewModel.getMachineUpdateStockLiveData().observe(this, baseResponseBean -> getStockUpdateData());
        mViewModel.getMachineDoorLiveData().observe(this, response -> {

            mDoorManage.setDoorListData(response.getData());
        });
        // Saving or deleting doors both trigger a fresh door-list query. Its result reaches
        // DoorManageFragment through the observer above.
        mViewModel.getMachineDoorStoreLiveData().observe(this, baseResponseBean -> getDoorList());
        mViewModel.getMachineDoorInitLiveData().observe(this, baseResponseBean -> Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show());
        mViewModel.getMachineDoorDeleteLiveData().observe(this, baseResponseBean -> getDoorList());

        // IoT is set up only when the screen was opened from neither the binding flow nor the
        // splash.
        if (!isFromBind && !isFromSplash) {
            App.getInstance().setupIOT();
        }
    }


    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // The two broadcast actions handled in onCustomActivityReceiveBroadcast.
        return new String[]{"com.alvara.jiahe.action.card_information", "com.alvara.jiahe.action.machine_lock"};
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals("com.alvara.jiahe.action.card_information")) {
            // Card data is forwarded only when the navigation title matches the one set by
            // changePageToDoorTestFragment. By then mFragmentDoorTest exists.
            if (getNavigationTitle(R.id.tv_navigation_title).equals("功能测试")) {
                String cardNo = intent.getStringExtra("no");
                String cardBody = intent.getStringExtra("body");
                mFragmentDoorTest.setCardInformation(cardNo, cardBody);
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            String lock_status = intent.getStringExtra("lock");
            // The lock status string from the broadcast is stored on the shared machine bean.
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(lock_status);
        }
    }

    /**
     * Every changePageTo* method follows the same pattern. It creates the fragment if needed, then
     * adds it (not replaces) on top of the root with a back stack entry. It then shows the bar,
     * sets the title, and wires the back button to hide the bar and pop. Because the fragment
     * instance is cached, the page should not be opened again while it is still on the stack.
     * Adding an already-added fragment makes FragmentManager throw IllegalStateException.
     */
    public void changePageToStockUpdateFragment() {
        if (mStockUpdate == null) {
            mStockUpdate = StockUpdateFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_setting_container, mStockUpdate).commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "货道补货");
        setNavigationBack(R.id.btn_navigation_back, view -> {
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void changePageToCardManageFragment() {
        if (mCardManage == null) {
            mCardManage = CardManageFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_setting_container, mCardManage).commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "驱动板配置");
        setNavigationBack(R.id.btn_navigation_back, view -> {
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void changePageToDoorManageFragment() {
        if (mDoorManage == null) {
            mDoorManage = DoorManageFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_setting_container, mDoorManage).commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "货道配置");
        setNavigationBack(R.id.btn_navigation_back, view -> {
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void changePageToDoorInitFragment() {
        if (mDoorInit == null) {
            mDoorInit = DoorInitFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_setting_container, mDoorInit).commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "设备配置");
        setNavigationBack(R.id.btn_navigation_back, view -> {
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void changePageToInfoFragment() {

        if (mFragmentInfoSettings == null) {
            mFragmentInfoSettings = InfoSettingFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_setting_container, mFragmentInfoSettings).commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "信息配置");
        setNavigationBack(R.id.btn_navigation_back, view -> {
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void changePageToDoorTestFragment() {
        if (mFragmentDoorTest == null) {
            // The launch flags are passed in only when the fragment is first created.
            mFragmentDoorTest = DoorTestFragment.newInstance(isFromBind, isFromSplash);

        }
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_setting_container, mFragmentDoorTest).commit();
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "功能测试");
        setNavigationBack(R.id.btn_navigation_back, view -> {
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void getDoorList() {
        // The result arrives through getMachineDoorLiveData and fills DoorManageFragment.
        mViewModel.queryDoorList();
    }


    /**
     * Saves a single door from its c, l and direction. postDoorStore1 instead sends a prepared
     * JSON string. Either success reloads the door list.
     */
    public void postDoorStore(String c, String l, String direction) {

        mViewModel.postDoorStore(c, l, direction);
    }

    public void postDoorStore1(String doorSettingsJson) {
        mViewModel.postDoorStore1(doorSettingsJson);

    }

    /**
     * A successful save only shows a toast; nothing is reloaded.
     */
    public void postDoorInitSettings(String doorSettingsJson) {
        mViewModel.postDoorInitData(doorSettingsJson);
    }

    public void postDoorDelete() {
        mViewModel.postDoorDelete();
    }

    public void getStockUpdateData() {
        // The result is pushed into StockUpdateFragment by the out-stock observer.
        mViewModel.requestOutStock();
    }

    public void stockUpdateFragmentOpenDoor(List<MachineOutStockBean> goodsList) {
        // The toast appears before queuing, so an empty list still reports the command as sent.
        // Each item's code is mapped to a test OpenDoorBean, and one bean is queued per item.
        Toast.makeText(mContext, "命令已发送", Toast.LENGTH_SHORT).show();
        for (MachineOutStockBean bean : goodsList) {
            int num = bean.getCode();
            App.getInstance().addOpenDoor(MachineDataUtil.getInstance().getTestOpenDoorBeanByNum(num));
        }
    }

    public void stockUpdateFragmentDoorUpdate(String doors) {
        // On success the update observer requests out-of-stock data again.
        mViewModel.postDeviceOutStock(doors);
    }

    /*********************版本更新*****************/
    public void versionUpdate() {
        mViewModel.requestVersion();
    }

    /*********************App重启*****************/
    public void appRestart() {
        Intent intent = new Intent(this, SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK starts the splash in a fresh task. The process is then
        // killed, so the app restarts from the splash with no state left over. startActivity must
        // come before System.exit.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        System.exit(0);
    }

    public void closedCard() {
        // Both card calls delegate to the App instance. They go through getApplication cast to
        // App, not App.getInstance().
        App app = (App) getApplication();
        app.closedCard();
    }

    public void findCard() {
        App app = (App) getApplication();
        app.findCard();
    }

    public void openDoorMatrix(int address, int c, int l){
        Toast.makeText(mContext, "命令已发送", Toast.LENGTH_SHORT).show();
        OpenDoorBean bean = new OpenDoorBean();
        bean.setCardAddress(address);
        // Door number and order id are fixed at -1. Only the address, c and l come from the
        // caller.
        bean.setDoorNumber(-1);
        bean.setOrderId(-1);
        bean.setC(c);
        bean.setL(l);
        App.getInstance().addOpenDoor(bean);
    }

    public void openDoor(int start, int end) {
        Toast.makeText(mContext, "命令已发送", Toast.LENGTH_SHORT).show();
        // The range is inclusive. For example, start 3 and end 5 queues doors 3, 4 and 5. When
        // start > end nothing is queued, but the toast still shows.
        for (int num = start; num <= end; num++) {
            App.getInstance().addOpenDoor(MachineDataUtil.getInstance().getTestOpenDoorBeanByNum(num));
        }
    }

    public void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("是否确认关闭程序?");
        builder.setNegativeButton("取消", null);
        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // closedDog runs before the process is killed by System.exit(0).
                App.getInstance().closedDog();
                System.exit(0);
            }
        });

        builder.create().show();
    }

    public void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("是否确认退出管理程序?");
        builder.setNegativeButton("取消", null);
        builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Destinations are checked in order: splash launch, then binding launch, then lock
                // state, and otherwise MainActivity with need_refresh set to 1. Each branch
                // finishes this activity.
                if (isFromSplash) {
                    Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                if (isFromBind) {
                    Intent intent = new Intent(SettingsActivity.this, DeviceBindActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                boolean isLock = MachineDataUtil.getInstance().getIsLock();
                if (isLock) {
                    Intent intent = new Intent(mContext, LockActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                intent.putExtra("need_refresh", 1);
                startActivity(intent);
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void showError(Object error) {
        // String.valueOf is used, so a null error displays as "null" instead of throwing.
        Toast.makeText(mContext, String.valueOf(error), Toast.LENGTH_SHORT).show();

    }

    public void showDoorTestView() {

        // The three overloads forward to the matching PopDoorTestViewLogic.show variant.
        mPopDoorTestViewLogic.show();
    }

    public void showDoorTestView(int start,int end){
        mPopDoorTestViewLogic.show(start,end);

    }
    public void showDoorTestView(int address,int c, int l, int direction){

        mPopDoorTestViewLogic.show(address,c,l,direction);
    }

    public String getAppVersion() {
        // Both values are cached in initData, so they are null until it has run.
        return mAppVersion;
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public boolean getIsFromBind() {
        return isFromBind;
    }

    public boolean getIsFromSplash() {
        return isFromSplash;
    }
}
