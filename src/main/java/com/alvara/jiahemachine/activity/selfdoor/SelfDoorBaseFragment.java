/*
 * Base page for the self-door screens; both data hooks are empty, so a subclass receives data only
 * by overriding the hook it needs.
 */
package com.alvara.jiahemachine.activity.selfdoor;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.List;

/**
 * 自助开门基础页面
 *
 */
public class SelfDoorBaseFragment extends Fragment
{
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> list){

    }

    public void setStaffThingsData(List<String> stringList){

    }
}
