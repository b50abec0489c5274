/*
 * Hosts the staff management screen: a list fragment is added as the base page, and add and edit
 * fragments are stacked over it on the back stack, with the navigation title kept in step.
 * Fragments call the activity's public methods, which forward requests to StaffManageViewModel;
 * the observers set up in initData then push each successful result back into the list fragment.
 * mRowItem carries the row being deleted or fingerprinted from the action that starts it to the
 * observer or popup that finishes it. A fingerprint popup hands captured data back here for
 * upload, and a lock broadcast updates the machine's shared lock flag.
 */
package com.alvara.jiahemachine.activity.staff;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.alvara.jiahemachine.App;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.MainActivity;
import com.alvara.jiahemachine.activity.finger.view.PopFingerprinterRegViewLogic;
import com.alvara.jiahemachine.bean.StaffManageBean;
import com.alvara.jiahemachine.common.MachineDataUtil;
import com.alvara.jiahemachine.core.activity.BaseActivity;

public class StaffManageActivity extends BaseActivity<StaffManageViewModel> {
    private static String TAG = StaffManageActivity.class.getSimpleName();
    private RelativeLayout mLayoutNavigation;
    private ImageButton mBtnBack;

    private StaffManageAddFragment mStaffManageAddFragment;
    private StaffManageUpdateFragment mStaffManageUpdateFragment;
    private StaffManageListFragment mStaffManageListFragment;

    private LinearLayout mRootView;
    private PopFingerprinterRegViewLogic mPopFingerprinterRegViewLogic;
    /**
     * Row chosen by the last delete or fingerprint action; the delete observer removes this exact
     * object from the list, so it must be set before the delete request is posted.
     */
    private StaffManageBean mRowItem = null;

    @Override
    protected void showError(Object o) {
        // Shows any error object as a short toast using its String.valueOf text, so a null error
        // shows the text "null".
        Toast.makeText(mContext, String.valueOf(o), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int onCreate() {
        return R.layout.activity_staff_manage;
    }

    @Override
    protected void initView() {
        mLayoutNavigation = findViewById(R.id.layout_navigation);
        mLayoutNavigation.setVisibility(View.VISIBLE);
        setNavigationTitle(R.id.tv_navigation_title, "员工管理");

        mBtnBack = findViewById(R.id.btn_navigation_back);
        mBtnBack.setVisibility(View.VISIBLE);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputKeyboard();
                // An empty back stack means only the base list page is showing, so back leaves the
                // screen and asks MainActivity to refresh; otherwise it pops the top add or edit
                // page.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    backToMainActivity();
                } else {
                    getSupportFragmentManager().popBackStack(); // Navigate back within fragments
                }
            }
        });

        mRootView = findViewById(R.id.main);
        // The popup is built once, attached to the root layout, and reused for every fingerprint
        // registration.
        mPopFingerprinterRegViewLogic = new PopFingerprinterRegViewLogic(this, mRootView);
        mPopFingerprinterRegViewLogic.setOnPopFingerprinterRegViewLogicListener(info -> {
            // The captured bytes are Base64 encoded with NO_WRAP so the code is a single line with
            // no line breaks; the staff id is turned into a string by concatenation.
            String fingerCode = android.util.Base64.encodeToString(info.getData(), android.util.Base64.NO_WRAP);
            mViewModel.postStaffFingerprintUpdate("" + info.getId(), fingerCode);
        });
    }

    @Override
    protected void initData() {
        if (mStaffManageListFragment == null) {
            mStaffManageListFragment = StaffManageListFragment.newInstance();
        }
        // The list fragment is added without addToBackStack, so it stays as the base page and a
        // back stack count of zero means the list is the page on top.
        getSupportFragmentManager().beginTransaction().add(R.id.layout_staff_container, mStaffManageListFragment).commit();
        // The callback is created enabled, so the dispatcher routes system back presses to it; its
        // only action is restoring the list title when the fragment back stack is empty.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setNavigationTitle(R.id.tv_navigation_title, "员工管理");
                }
            }
        });
        // Restores the list title whenever a pop leaves the stack empty, whether the pop came from
        // the navigation button or from a successful edit.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    setNavigationTitle(R.id.tv_navigation_title, "员工管理");
                }
            }
        });
        // A full list result replaces the adapter data; the list fragment requests the list from
        // onViewCreated, so its adapter exists by the time this fires.
        mViewModel.getStaffManageLiveData().observe(this, response ->
                mStaffManageListFragment.setData(response.getData())
        );
        mViewModel.getStaffAddLiveData().observe(this, response -> {
            Toast.makeText(mContext, "添加成功", Toast.LENGTH_SHORT).show();
            mStaffManageListFragment.addData(response.getData());
            // After a successful add the form is cleared but the add page stays open, so several
            // staff members can be entered one after another.
            mStaffManageAddFragment.clearEditData();
        });
        mViewModel.getStaffUpdateFingerLiveData().observe(this, response -> {
            // A fingerprint upload returns the updated staff row, which replaces the matching row
            // in the list.
            mStaffManageListFragment.updateData(response.getData());
        });
        mViewModel.getStaffUpdateLiveData().observe(this, response -> {
            Toast.makeText(mContext, "修改成功", Toast.LENGTH_SHORT).show();
            // A successful edit pops the edit page first, then updates the row in the list beneath
            // it.
            getSupportFragmentManager().popBackStack();
            mStaffManageListFragment.updateData(response.getData());
        });
        mViewModel.getStaffDeleteLiveData().observe(this, response -> {
            // The delete reply carries no row, so the list removes the object saved in mRowItem
            // when the delete was confirmed.
            mStaffManageListFragment.removeData(mRowItem);
        });
        App.getInstance().setupIOT();
    }

    @Override
    protected String[] activityCustomRegisterBroadcast() {
        // Only the machine lock action is registered; onCustomActivityReceiveBroadcast handles it.
        return new String[]{"com.alvara.jiahe.action.machine_lock"};
    }

    @Override
    protected void onCustomActivityReceiveBroadcast(Context context, Intent intent) {
        if (intent.getAction().equals("com.alvara.jiahe.action.machine_lock")) {
            // The lock extra is stored as given into the shared machine data, so later reads of
            // is_lock see it; a missing extra stores null.
            String lock = intent.getStringExtra("lock");
            MachineDataUtil.getInstance().getMachineBean().setIs_lock(lock);
        }
    }

    // 返回主页面并要求刷新
    public void backToMainActivity() {
        // Starts MainActivity with need_refresh set to 1 and finishes this activity, so back from
        // the main screen does not return here.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("need_refresh", 1);
        startActivity(intent);
        finish();
    }

    public void getStaffManageListData() {
        // Passes null as the keyword; the result arrives through the staff list LiveData observed
        // in initData.
        mViewModel.queryStaffManageList(null);
    }

    public void postStaffManageDataAdd(String name, String phone) {
        // Only name and phone are sent; sex, birthday, address and ID number go as null.
        mViewModel.postStaffStore(name, phone, null, null, null, null);
    }

    public void postStaffManageDataUpdate(String staff_id, String name) {
        // Only the name is changed here; the other four fields go as null.
        mViewModel.postStaffUpdate(staff_id, name, null, null, null, null);
    }

    public void postStaffManageDataDelete(StaffManageBean data) {
        // The row is saved before the dialog opens so the delete observer knows which row to
        // remove once the server confirms.
        mRowItem = data;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("是否确定删除此员工?");
        // Cancel only closes the dialog.
        builder.setNegativeButton("取消", (dialog, which) -> {

        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            // The row leaves the list only after the server reports success, through the delete
            // observer.
            mViewModel.postStaffDelete("" + data.getId());
        });
        builder.create().show();
    }

    public void changePageToStaffManageAddFragment() {
        if (mStaffManageAddFragment == null) {
            mStaffManageAddFragment = StaffManageAddFragment.newInstance();
        }
        // The add page instance is kept and reused, so its form fields persist between visits; it
        // is added over the list rather than replacing it, and addToBackStack lets back or the
        // navigation button pop it.
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_staff_container, mStaffManageAddFragment).commit();
        setNavigationTitle(R.id.tv_navigation_title, "添加员工");
    }

    public void changePageToStaffManageUpdateFragment(StaffManageBean data) {
        if (mStaffManageUpdateFragment != null) {
            mStaffManageUpdateFragment = null;
        }
        // A new edit page is created each time so it shows the row just chosen, passed in as its
        // argument.
        mStaffManageUpdateFragment = StaffManageUpdateFragment.newInstance(data);
        getSupportFragmentManager().beginTransaction().addToBackStack(null).add(R.id.layout_staff_container, mStaffManageUpdateFragment).commit();
        setNavigationTitle(R.id.tv_navigation_title, "编辑员工");
    }

    public void registerFingerprint(StaffManageBean data) {
        mRowItem = data;
        // The second argument is true only when the fingerprint code's string form is empty; a
        // null code becomes "null" and gives false.
        mPopFingerprinterRegViewLogic.show(data.getId(), (String.valueOf(data.getFingerprint_code()).equals("")));
    }
}
