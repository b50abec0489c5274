/*
 * Drives a kiosk flow where the user first picks process options in ProcessMaterialFragment, then
 * moves to ProcessSalesFragment, which lists sale doors and flags those recommended for the chosen
 * process. Tapping a door on sale sends the collected form data as JSON to create an order. The
 * order id is turned into a WeChat QR code URL, and the goods popup opens with it and starts card
 * reading. Card, fingerprint and QR payments are then answered through broadcasts and LiveData; a
 * paid broadcast updates stock and queues door openings. A touch-driven countdown closes any
 * popups and returns to MainActivity when the screen is left idle.
 */
package com.alvara.jiahemachine.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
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
import com.alvara.jiahemachine.activity.process.ProcessMaterialFragment;
import com.alvara.jiahemachine.activity.process.ProcessSalesFragment;
import com.alvara.jiahemachine.activity.sales.view.PopGoodsViewLogic;
import com.alvara.jiahemachine.activity.sales.view.PopSuccessTipsViewLogic;
import com.alvara.jiahemachine.adapter.GoodsAdapter;
import com.alvara.jiahemachine.bean.FingerDBInfo;
import com.alvara.jiahemachine.bean.MachineBean;
import com.alvara.jiahemachine.bean.MachineDoorBean;
import com.alvara.jiahemachine.bean.MachineQueryResponse;
import com.alvara.jiahemachine.bean.OpenDoorBean;
import com.alvara.jiahemachine.bean.OrderBean;
import com.alvara.jiahemachine.bean.OrderCardPaidResponse;
import com.alvara.jiahemachine.bean.OrderResponse;
import com.alvara.jiahemachine.bean.PartnerProcessBean;
import com.alvara.jiahemachine.bean.PartnerProcessResponse;
import com.alvara.jiahemachine.bean.ProcessDataBean;
import com.alvara.jiahemachine.bean.ProcessDoorDataBean;
import com.alvara.jiahemachine.bean.ProcessPageBean;
import com.alvara.jiahemachine.bean.WechatQrcodeResponse;
import com.alvara.jiahemachine.common.Constants;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.common.TouchCountTimerUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests go through the ProcessMaterialViewModel, and their results come back through its
 * LiveData observers, which are registered in initData.
 */
public class ProcessMaterialActivity extends BaseActivity<ProcessMaterialViewModel> {
    private static String TAG = "ProcessMaterialActivity";
    private RelativeLayout mLayoutNavigation;
    private ProcessMaterialFragment mProcessMaterialFragment;
    private PartnerProcessBean mPartnerProcessBean;
    private RelativeLayout mRootView;
    private ProcessSalesFragment mSalesFragment;
    private Map<String, Object> mFormData;
    private TouchCountTimerUtil mTouchCountTimerUtil;
    /**
     * Passed as the first argument of TouchCountTimerUtil, whose finish callback sends the user
     * back to the main screen.
     */
    private static int COUNTER_AD_DISPLAY = 60000;
    private PopGoodsViewLogic mPopGoodsViewLogic;
    private PopSuccessTipsViewLogic mPopSuccessTipsViewLogic;

    private TextView tvMainBottom;

    /**
     * Set when a door on sale is tapped, and reused when the popup mask is clicked to create a
     * fresh order and when the QR URL arrives.
     */
    private MachineDoorBean mCurrentDoor;
    private OrderBean mCurrentOrder;

    /**
     * Doors whose status is not STATUS_SALE are ignored without feedback. mCurrentDoor is assigned
     * before the JSON check, so it keeps the tapped door even when order creation is refused.
     */
    private GoodsAdapter.OnGoodsItemClickListener mOnGoodsItemClickListener = new GoodsAdapter.OnGoodsItemClickListener() {
        @Override
        public void onItemClick(View view, int position, MachineDoorBean bean) {
            if (bean.getStatus() == MachineDoorBean.STATUS_SALE) {
                mCurrentDoor = bean;
                String jsonFormData = getFormDataJson();
                // A null result means getFormDataJson hit a missing process_data or an exception;
                // the user gets a toast and no request is sent.
                if (jsonFormData == null || jsonFormData.isEmpty()) {
                    showError("创建订单失败，请重试");
                    return;
                }
                mViewModel.requestCreateOrder(
                        bean.getId(),
                        jsonFormData
                );
            }
        }
    };

    public GoodsAdapter.OnGoodsItemClickListener getOnGoodsItemClickListener() {
        return mOnGoodsItemClickListener;
    }

    @Override
    protected void showError(Object error) {
        // String.valueOf accepts any object, so a null error shows the text "null" instead of
        // throwing.
        Toast.makeText(mContext, String.valueOf(error), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void setupWindowFlags() {
        super.setupWindowFlags();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        // Hides the status and navigation bars, and the immersive flag keeps them hidden while the
        // user interacts. The flags take effect only once the attributes are written back on the
        // next line.
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        window.setAttributes(lp);
    }

    @Override
    protected int onCreate() {
        // Returns the layout resource for this screen rather than doing any creation work.
        return R.layout.activity_process_material;
    }

    @Override
    protected void initView() {
        App.getInstance().hideNavigationBar();
        mLayoutNavigation = findViewById(R.id.layout_navigation);
        // The navigation bar starts hidden and appears only after the sales fragment is pushed in
        // changePageToProcessDetailFragment.
        mLayoutNavigation.setVisibility(View.GONE);
        tvMainBottom = findViewById(R.id.tv_main_bottom);
        mRootView = findViewById(R.id.layout_main_container);

        // Both popups are attached to the same root container, so the finish callback below can
        // close whichever is open.
        mPopGoodsViewLogic = new PopGoodsViewLogic(this, mRootView);
        mPopSuccessTipsViewLogic = new PopSuccessTipsViewLogic(this, mRootView);


        // On finish, any open popup is dismissed before navigating, so none is left attached to
        // the finishing activity.
        mTouchCountTimerUtil = new TouchCountTimerUtil(COUNTER_AD_DISPLAY, 1000L);
        mTouchCountTimerUtil.setOnTouchTimerUtilListener(new TouchCountTimerUtil.OnTouchTimerUtilListener() {
            @Override
            public void onTimerFinish() {
                // 关闭订单弹窗
                if (mPopGoodsViewLogic.isShowing()) {
                    mPopGoodsViewLogic.dismiss(false);
                }

                // 关闭弹窗
                if (mPopSuccessTipsViewLogic.isShowing()) {
                    mPopSuccessTipsViewLogic.dismiss(false);
                }

                // 返回首页
                backToMainActivity();
            }

            @Override
            public void onTimerTick(long l) {

            }
        });
    }

    @Override
    protected void initData() {
        try {
            tvMainBottom.setText(MachineDataUtil.getInstance().getMerchantName() + " | 客服电话:" + MachineDataUtil.getInstance().getMerchantKfTel());
        } catch (Exception e) {
            System.out.println("获取商户信息失败: " + e.getMessage());
        }

        App.getInstance().setupIOT();
        // The fragment instance is reused if it already exists. It is added without a back stack
        // entry, so a back stack count of zero means this page is the one showing.
        if (mProcessMaterialFragment == null) mProcessMaterialFragment = ProcessMaterialFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(
                R.id.layout_self_door_container,
                mProcessMaterialFragment
        ).commit();

        // An enabled callback consumes the system back press. Here it only hides the navigation
        // bar when the back stack is empty; it neither pops fragments nor finishes the activity.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (ProcessMaterialActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    mLayoutNavigation.setVisibility(View.GONE);
                }
            }
        });

        // 添加回退栈变化监听器
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // 检查回退栈状态
                        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
                        // Reached after the navigation back button pops the sales fragment. Hiding
                        // the bar and clearing the title brings the header back to its initial
                        // state.
                        if (backStackCount == 0) {
                            mLayoutNavigation.setVisibility(View.GONE);
                            setNavigationTitle(R.id.tv_navigation_title, "");
                        }
                    }
                }
        );


        mPopGoodsViewLogic.setOnPopGoodsViewLogicListener(new PopGoodsViewLogic.OnPopGoodsViewLogicListener() {
            @Override
            public void onMaskClicked() {
                // Builds fresh form JSON and creates a new order for the same door. Because the
                // popup is still showing, the new QR URL takes the refreshShow branch further
                // down.
                String jsonFormData = getFormDataJson();
                if (jsonFormData == null || jsonFormData.isEmpty()) {
                    showError("创建订单失败，请重试");
                    return;
                }
                // 创建订单
                mViewModel.requestCreateOrder(
                        mCurrentDoor.getId(),
                        jsonFormData
                );
            }

            @Override
            public void onPopGoodsDismiss() {
                App app = (App) getApplication();
                // Stops card reading when the popup closes, pairing with findCard, which starts it
                // when the popup is shown.
                app.closedCard();
            }

            @Override
            public void onFingerSuccess(FingerDBInfo fingerDBInfo) {
                // The order comes from the popup, not from mCurrentOrder, and the fingerprint
                // record id is sent as a string.
                OrderBean currentOrder = mPopGoodsViewLogic.getCurrentOrder();
                String fingerprintID = String.valueOf(fingerDBInfo.getId());

                // 指纹支付
                mViewModel.requestOrderFingerPaid(
                        currentOrder.getId(),
                        fingerprintID
                );
            }
        });

        mViewModel.getOrderCardPaidLiveData().observe(this, new Observer<OrderCardPaidResponse>() {
            @Override
            public void onChanged(OrderCardPaidResponse orderCardPaidResponse) {
                // Only the server message is shown; the popup and the countdown are left unchanged
                // here.
                Toast.makeText(mContext, orderCardPaidResponse.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });

        mViewModel.getOrderFingerPaidLiveData().observe(this, new Observer<OrderCardPaidResponse>() {
            @Override
            public void onChanged(OrderCardPaidResponse response) {
                Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
            }
        });

        mViewModel.getProcessResponseMutableLiveData().observe(this, new Observer<PartnerProcessResponse>() {
            @Override
            public void onChanged(PartnerProcessResponse response) {
                if (response != null) {
                    // Caches the data so that requestPartnerProcessData can refill the fragment
                    // later without another query.
                    mPartnerProcessBean = response.getData();
                    mProcessMaterialFragment.updateProcessData(response.getData());
                }
            }
        });

        mViewModel.getMachineRefreshData().observe(this, new Observer<MachineQueryResponse>() {
            @Override
            public void onChanged(MachineQueryResponse machineQueryResponse) {
                // 刷新页面数据
                MachineBean machineBean = machineQueryResponse.getData().get(0);
                MachineDataUtil.getInstance().setMachineBean(mContext, machineBean);
                List<MachineDoorBean> salesDoorBean = MachineDataUtil.getInstance().getSalesDoorBean();
                // Relies on mFormData having been set by changePageToProcessDetailFragment.
                // Without a chosen process the list is not refreshed at all.
                ProcessDataBean currentProcessData = (ProcessDataBean) mFormData.get("process_data");
                if (currentProcessData == null) return;

                int size = salesDoorBean.size();
                for (int i = 0; i < size; i++) {
                    MachineDoorBean machineDoorBean = salesDoorBean.get(i);

                    // Each door's flag is reset first, so recommendations left over from an
                    // earlier process don't persist. For example, if the process doors have codes
                    // 3 and 5 and the sale doors are 1 to 6, only doors 3 and 5 end up flagged.
                    machineDoorBean.setProcessRecommend(false);
                    for (ProcessDoorDataBean processDoorDataBean : currentProcessData.getDoors()) {
                        if (machineDoorBean.getCode() == processDoorDataBean.getCode()) {
                            machineDoorBean.setProcessRecommend(true);
                            break; // 内层循环break只影响 foreach，不影响外层的for
                        }
                    }
                }
                mSalesFragment.setDataList(salesDoorBean);
            }
        });

        mViewModel.getOrderData().observe(this, new Observer<OrderResponse>() {
            @Override
            public void onChanged(OrderResponse response) {
                // Stores the order for the popup, then builds the QR payload from its id and
                // requests a URL with type 1. If building the payload throws, a toast is shown and
                // no popup opens.
                mCurrentOrder = response.getData();

                try {
                    String orderJSON = Constants.WechatCodeUrl.buyJSON(mCurrentOrder.getId());
                    mViewModel.requestQrcodeUrl(orderJSON, 1);
                } catch (Exception e) {
                    showError("获取信息失败");
                }
            }
        });

        mViewModel.getQrcodeBuyUrlData().observe(this, new Observer<WechatQrcodeResponse>() {
            @Override
            public void onChanged(WechatQrcodeResponse response) {
                String url = response.getData().getUrl();

                // Posted to the main looper so that the popup and card-reader calls run on the UI
                // thread. If the popup is already open it is refreshed with the new order;
                // otherwise the idle countdown is cancelled so it cannot close the popup while it
                // is showing.
                new Handler(Looper.getMainLooper()).post(() -> {
                    App app = (App) getApplication();
                    app.findCard();
                    if (mPopGoodsViewLogic.isShowing()) {
                        mPopGoodsViewLogic.refreshShow(
                                mCurrentDoor,
                                mCurrentOrder,
                                url
                        );
                    } else {
                        mTouchCountTimerUtil.cancel();

                        mPopGoodsViewLogic.show(
                                mCurrentDoor,
                                mCurrentOrder,
                                url
                        );
                    }
                });
            }
        });
    }

    private void touchCountTimerStart() {
        // Posting lets this be called from the broadcast handler and still start the timer on the
        // main thread.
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

        touchCountTimerStart();
    }

    @Override
    protected void onPause() {
        // The countdown is stopped while the screen is not visible and restarted in onResume.
        mTouchCountTimerUtil.cancel();
        super.onPause();
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any action other than UP, such as DOWN, MOVE or CANCEL, cancels the countdown, and each
        // release calls start again. A finger held on the screen therefore keeps the screen from
        // timing out.
        if (ev.getAction() != MotionEvent.ACTION_UP) {
            mTouchCountTimerUtil.cancel();
        } else {
            mTouchCountTimerUtil.start();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Time of the last accepted card read, used to drop repeats within one second. It starts at 0,
     * so the first read always passes.
     */
    private long lastCardRequest;
    @Override
    protected String[] activityCustomRegisterBroadcast() {
        return new String[]{
                "com.alvara.jiahe.action.machine_lock",
                "com.alvara.jiahe.action.qrcode_scan",
                "com.alvara.jiahe.action.card_information",
                "com.alvara.jiahe.action.qrcode_paid",
                "com.alvara.jiahe.action.local_pop_dismiss",
                "com.alvara.jiahe.action.local_pop_show"
        };
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        // Each action is tested separately, and an intent matches at most one branch.
        if (intent.getAction().equals("com.alvara.jiahe.action.local_pop_dismiss")) {
            // 重新开始倒计时
            touchCountTimerStart();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.local_pop_show")) {
            // 停止倒计时
            mTouchCountTimerUtil.cancel();
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            String lock = intent.getStringExtra("lock");
            MachineBean machineBean = MachineDataUtil.getInstance().getMachineBean();
            machineBean.setIs_lock(lock);
            // Any value other than "1" only stores the flag. "1" opens LockActivity and finishes
            // this screen.
            if (lock.equals("1")) {
                // 锁机了
                Intent intentLock = new Intent(mContext, LockActivity.class);
                startActivity(intentLock);
                finish();
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.card_information")) {
            String no = intent.getStringExtra("no");
            String body = intent.getStringExtra("body");
            if (body == null || body.isEmpty()) {
                Toast.makeText(mContext, "卡片读取失败，请重试", Toast.LENGTH_SHORT).show();
                return;
            }

            // 弹窗显示 才触发 卡片页面
            if (!mPopGoodsViewLogic.isShowing()) {
                return;
            }

            // 1s内的请求 不处理
            long current = System.currentTimeMillis();
            // Reads at 1000 ms and 1800 ms are 800 ms apart, so the second is dropped; a read at
            // 2001 ms is 1001 ms after the first and passes. The timestamp is updated only for
            // reads that reach this point.
            if (current - lastCardRequest <= 1000) {
                return;
            }
            lastCardRequest = current;


            // 关闭读卡
            App app = (App) getApplication();
            // Card reading is turned off before the payment request, so the reader does not
            // deliver the same card again while the payment is in progress.
            app.closedCard();

            OrderBean currentOrder = mPopGoodsViewLogic.getCurrentOrder();
            MachineDoorBean currentDoor = mPopGoodsViewLogic.getCurrentDoor();
            // 加载刷卡中页面
            mPopGoodsViewLogic.showMaskView(
                    currentDoor.getCode(),
                    currentOrder.getId(),
                    true,
                    2
            );
            mViewModel.requestOrderCardPaid(
                    currentOrder.getId(),
                    no,
                    body
            );
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.qrcode_scan")) {
            Log.i(TAG, "收到用户扫码成功通知1");
            String scene = intent.getStringExtra("scene");
            Log.i(TAG, "scene:" + scene);
            if (scene.equals(Constants.IOT_ACTION.SCENE_BUY)) {
                if (mPopGoodsViewLogic.isShowing()) {
                    // Missing extras default to 0 for both the door number and the order id.
                    int doorNum = intent.getIntExtra("door_num", 0);
                    int orderID = intent.getIntExtra("order_id", 0);

                    mPopGoodsViewLogic.showMaskView(
                            doorNum,
                            orderID,
                            true,
                            1
                    );
                }
            }
        }

        if (intent.getAction().equals("com.alvara.jiahe.action.qrcode_paid")) {
            Log.i(TAG, "收到用户支付成功通知1");
            String scene = intent.getStringExtra("scene");
            Log.i(TAG, "scene:" + scene);
            // Broadcasts without a scene, or with a scene other than buy, are ignored.
            if (scene == null) return;
            if (!scene.equals(Constants.IOT_ACTION.SCENE_BUY)) return;

            if (mPopGoodsViewLogic.isShowing()) {
                mPopGoodsViewLogic.dismiss(false);
            }

            // 改变对应格子的库存及状态
            int doorCode = intent.getIntExtra("door_num", 0);
            int orderID = intent.getIntExtra("order_id", 0);

            // 库存 更新
            mSalesFragment.changeDoorStock(doorCode);
            // 授权开门
            MachineDataUtil machineDataUtil = MachineDataUtil.getInstance();
            List<OpenDoorBean> buyAuthList = machineDataUtil.changeDoorStock(
                    doorCode,
                    orderID
            );
            for (OpenDoorBean item : buyAuthList) {
                App.getInstance().addOpenDoor(item);
            }

            // The countdown stays off while the success tip is shown. It restarts on the next
            // touch release or on a local_pop_dismiss broadcast.
            mTouchCountTimerUtil.cancel();
            mPopSuccessTipsViewLogic.show(
                    PopSuccessTipsViewLogic.SuccessType.Buy,
                    String.valueOf(doorCode)
            );
        }
    }

    public void backToMainActivity() {
        Intent intent = new Intent(ProcessMaterialActivity.this, MainActivity.class);
        // The need_refresh extra is set to 1 for MainActivity, and finish removes this screen from
        // the task.
        intent.putExtra("need_refresh", 1);
        startActivity(intent);
        finish();
    }

    public void changePageToProcessDetailFragment(Map<String, Object> formData) {
        // The map is kept for later use by getFormDataJson and the machine refresh observer, so it
        // must hold process_data and the process_page_ entries.
        this.mFormData = formData;

        if (mSalesFragment == null) {
            mSalesFragment = ProcessSalesFragment.newInstance();
        }

        // The sales fragment is reused across visits. Replacing with a back stack entry lets
        // popBackStack return to the process material page.
        getSupportFragmentManager().beginTransaction().replace(
                R.id.layout_self_door_container,
                mSalesFragment
        ).addToBackStack(null).commit();
        //展示返回
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "工序领用");
        // The handler hides the bar right away. The back stack listener then also clears the title
        // once the pop completes.
        setNavigationBack(R.id.btn_navigation_back, view -> {
            //隐藏导航栏
            mLayoutNavigation.setVisibility(View.GONE);
            getSupportFragmentManager().popBackStack();
        });
    }

    public void requestPartnerProcessData() {
        // Uses the cached data when it exists; otherwise it queries, and the response observer
        // both caches and displays the result.
        if (mPartnerProcessBean != null) {
            mProcessMaterialFragment.updateProcessData(mPartnerProcessBean);
        } else {
            mViewModel.queryPartnerProcess();
        }
    }

    public void requestSalesDoorData() {
        mViewModel.requestDevice();
    }

    /**
     * {
     *   "process_data_id": "",
     *   "process_data_name": "",
     *   "pages": [
     *     {
     *       "pid": "",
     *       "pName": "",
     *       "id": "",
     *       "name": ""
     *     },
     *     {
     *       "pid": "",
     *       "pName": "",
     *       "id": "",
     *       "name": ""
     *     }
     *   ]
     * }
     */
    private String getFormDataJson() {
        // Builds the order form JSON shown above. Keys follow the map's iteration order, so the
        // order of the pages array is not fixed. Any exception returns null, which the callers
        // report as a failed order.
        try {
            // 创建JSONObject用于构建最终的JSON结构
            JSONObject resultJson = new JSONObject();
            
            // 创建JSONArray用于构建pages数组
            JSONArray pagesArray = new JSONArray();
            
            // 遍历mFormData中的所有数据
            Set<String> keySet = mFormData.keySet();
            for (String key : keySet) {
                // 单独处理process_data
                if ("process_data".equals(key)) {
                    ProcessDataBean processDataBean = (ProcessDataBean) mFormData.get(key);
                    // A null process_data entry abandons the whole JSON, even if some pages were
                    // already built.
                    if (processDataBean == null) return null;
                    
                    resultJson.put("process_data_id", String.valueOf(processDataBean.getId()));
                    resultJson.put("process_data_name", processDataBean.getName());
                    continue;
                }

              
                // Every key other than process_data is treated as a page key. For example,
                // "process_page_12" becomes pid "12".
                String pageIdString = key.replace("process_page_", "");
                JSONObject pageJson = new JSONObject();
                pageJson.put("pid", pageIdString);
                
                // 查找对应页面名称
                String pageName = "";
                // Finds the page name by matching ids as strings against the cached partner pages,
                // so mPartnerProcessBean must be loaded by this point. If nothing matches, pName
                // stays "".
                for (ProcessPageBean pageBean : mPartnerProcessBean.getPages()) {
                    if (String.valueOf(pageBean.getId()).equals(pageIdString)) {
                        pageName = pageBean.getName();
                        break;
                    }
                }
                pageJson.put("pName", pageName);

                ProcessPageBean selectedBean = (ProcessPageBean) mFormData.get(key);
                // A page with no selection is still included, with empty id and name strings.
                if (selectedBean == null) {
                    pageJson.put("id", "");
                    pageJson.put("name", "");
                } else {
                    pageJson.put("id", String.valueOf(selectedBean.getId()));
                    pageJson.put("name", selectedBean.getName());
                }
                
                pagesArray.put(pageJson);
            }
            
            // 将pages数组添加到结果JSON中
            resultJson.put("pages", pagesArray);
            
            // 返回JSON字符串
            return resultJson.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
