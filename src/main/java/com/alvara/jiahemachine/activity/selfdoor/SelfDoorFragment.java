/*
 * Builds the self-door home page: an advertising screensaver view driven by MainScreenAdvLogic, a
 * back button and nine menu buttons. Each menu button passes its own fixed code string to the host
 * activity's showSelfDoorAuthPop. The back button calls backToMainActivity. The fragment must be
 * hosted by SelfDoorActivity, or the casts fail on click. Ad content is refreshed once the view
 * exists, then paused or resumed as the fragment is hidden or shown.
 */
package com.alvara.jiahemachine.activity.selfdoor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sjl.screensaver.ScreenSaverView;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.SelfDoorActivity;
import com.alvara.jiahemachine.activity.logic.MainScreenAdvLogic;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.List;

public class SelfDoorFragment extends SelfDoorBaseFragment
{
    private static final String TAG = "SelfDoorFragment";
    private ScreenSaverView mViewScreen;
    /**
     * Created in onCreateView, so onViewCreated and onHiddenChanged, which both use it, depend on
     * the view having been created first.
     */
    private MainScreenAdvLogic mLogicScreen;


    private LinearLayout mLayoutBtnMainBack;



    /**
     * The fragment is built with an empty argument Bundle; no state is passed in.
     */
    public static SelfDoorFragment newInstance(){
        SelfDoorFragment fragment = new SelfDoorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_self_door, container, false);

        mViewScreen = (ScreenSaverView) view.findViewById(R.id.view_main_screen);
        mLogicScreen = new MainScreenAdvLogic(getActivity(), mViewScreen);

        mLayoutBtnMainBack = (LinearLayout) view.findViewById(R.id.btn_main_back);
        mLayoutBtnMainBack.setOnClickListener((View v) -> {
            //回到主页
            ((SelfDoorActivity)getActivity()).backToMainActivity();
        });



        // Each code passed below matches the suffix of its button id, so layout_btn_menu11 sends
        // "11" and layout_btn_menu50 sends "50". The activity receives the string unchanged.
        View v50 = view.findViewById(R.id.layout_btn_menu50);
        v50.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("50");
        });

        View v11 = view.findViewById(R.id.layout_btn_menu11);
        v11.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("11");
        });

        View v12 = view.findViewById(R.id.layout_btn_menu12);
        v12.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("12");
        });

        View v21 = view.findViewById(R.id.layout_btn_menu21);
        v21.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("21");
        });

        View v22 = view.findViewById(R.id.layout_btn_menu22);
        v22.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("22");
        });

        View v31 = view.findViewById(R.id.layout_btn_menu31);
        v31.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("31");
        });
        View v32 = view.findViewById(R.id.layout_btn_menu32);
        v32.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("32");
        });

        View v41 = view.findViewById(R.id.layout_btn_menu41);
        v41.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("41");
        });
        View v42 = view.findViewById(R.id.layout_btn_menu42);
        v42.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).showSelfDoorAuthPop("42");
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has built mLogicScreen, so the ad content is loaded only once
        // the screensaver view is in place.
        mLogicScreen.refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // hidden is true while the fragment is hidden, so playback is paused then and resumed when
        // the fragment is shown again.
        if(hidden){
            Log.e(TAG, "暂停广告页面播放");
            mLogicScreen.pause();
        }else{
            Log.e(TAG, "开启广告页面播放");
            mLogicScreen.play();
        }
    }

    /**
     * Overridden with an empty body, so door-list data sent to this page is ignored.
     */
    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> list) {
    }
}
