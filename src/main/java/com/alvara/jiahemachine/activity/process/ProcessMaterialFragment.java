/*
 * Shows the material-processing form page: a main-screen ad banner, a back button, a container for
 * a form built from partner process data, and a submit button. Once the view exists, the banner is
 * refreshed and the hosting ProcessMaterialActivity is asked for partner process data.
 * updateProcessData then rebuilds the form and stores the data that the required-field check
 * relies on. Submit collects the form map and shows a toast if a required value is empty;
 * otherwise it passes the map to the activity's detail page. The banner pauses while the fragment
 * is hidden and plays again when it is shown.
 */
package com.alvara.jiahemachine.activity.process;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sjl.screensaver.ScreenSaverView;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.ProcessMaterialActivity;
import com.alvara.jiahemachine.activity.logic.MainScreenAdvLogic;
import com.alvara.jiahemachine.activity.process.view.ProcessMaterialContentView;
import com.alvara.jiahemachine.bean.PartnerProcessBean;
import com.alvara.jiahemachine.bean.ProcessPageBean;

import java.util.Map;

public class ProcessMaterialFragment extends Fragment {
    private static final String TAG = "ProcessMaterialFragment";

    private ProcessMaterialContentView mContentView;
    private LinearLayout mLayoutBtnMainBack;
    private LinearLayout mLayoutProcessMaterialContent;
    private Button mBtnSubmit;

    private ScreenSaverView mViewScreen;
    private MainScreenAdvLogic mLogicScreen;

    /**
     * Set together with mContentView in updateProcessData, so it is non-null whenever submit gets
     * past the mContentView check.
     */
    private PartnerProcessBean mPartnerProcessBean;

    public ProcessMaterialFragment() {
        // Required empty public constructor
    }

    public static ProcessMaterialFragment newInstance() {
        ProcessMaterialFragment fragment = new ProcessMaterialFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_process_material, container, false);

        //banner
        mViewScreen = (ScreenSaverView) view.findViewById(R.id.view_main_screen);
        // Creating the logic loads the default banner; the stored ads are applied later, in
        // onViewCreated.
        mLogicScreen = new MainScreenAdvLogic(getActivity(), mViewScreen);

        //返回主页
        mLayoutBtnMainBack = (LinearLayout) view.findViewById(R.id.btn_main_back);
        mLayoutBtnMainBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ProcessMaterialActivity) getActivity()).backToMainActivity();
            }
        });

        //加工主体
        mLayoutProcessMaterialContent = (LinearLayout) view.findViewById(R.id.layout_process_material_content);

        //提交订单
        mBtnSubmit = (Button) view.findViewById(R.id.btn_process_material_submit);
        mBtnSubmit.setOnClickListener(v -> {
            // No form has been built yet, so a tap before updateProcessData does nothing.
            if(mContentView == null)
                return;
            Map<String, Object> formMap = mContentView.getFormMap();
            if(!checkValueData(formMap)){
                Toast.makeText(getContext(), "请填写完整信息", Toast.LENGTH_SHORT).show();
                return;
            }

            ((ProcessMaterialActivity)getActivity()).changePageToProcessDetailFragment(formMap);
        });
        return view;
    }


    /**
     * 检查值，选填字段除外
     */
    private boolean checkValueData(Map<String, Object> formMap) {
        // Only keys of the form process_page_<id> can be optional; process_data, and any page key
        // whose id matches no page, stay required.
        for (String key : formMap.keySet()) {
            boolean isRequired = true;
            if (!"process_data".equals(key)) {
                String pageId = key.replace("process_page_", "");
                for (ProcessPageBean processPageBean : mPartnerProcessBean.getPages()) {
                    // Example: for key process_page_7, a page with id 7 and is_require 0 makes the
                    // key optional; with is_require 1 the key's value must be filled.
                    if (String.valueOf(processPageBean.getId()).equals(pageId) && processPageBean.getIs_require() != 1) {
                        isRequired = false;
                    }
                }
            }
            if (!isRequired) {
                continue;
            }
            Object value = formMap.get(key);
            // A value counts as empty when it is null or its string form is empty, and one empty
            // required value fails the whole check.
            if (value == null || String.valueOf(value).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Replaces the default banner with the stored home ads before the activity is asked for
        // process data.
        mLogicScreen.refresh();
        ((ProcessMaterialActivity) getActivity()).requestPartnerProcessData();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding pauses the banner; showing it again calls play() rather than resume().
        if (hidden) {
            Log.e(TAG, "暂停广告页面播放");
            mLogicScreen.pause();
        } else {
            Log.e(TAG, "开启广告页面播放");
            mLogicScreen.play();
        }
    }

    /**
     * 更新组件加工数据
     */
    public void updateProcessData(PartnerProcessBean partnerProcessBean) {
        mPartnerProcessBean = partnerProcessBean;
        // Clears the old form before a new content view is built from the new data, so the
        // container holds one form at a time.
        mLayoutProcessMaterialContent.removeAllViews();
        if (mContentView != null) {
            mContentView = null;
        }
        mContentView = new ProcessMaterialContentView(getActivity());
        mContentView.setOrientation(LinearLayout.VERTICAL);
        mContentView.setData(partnerProcessBean);
        mLayoutProcessMaterialContent.addView(mContentView);
    }
}
