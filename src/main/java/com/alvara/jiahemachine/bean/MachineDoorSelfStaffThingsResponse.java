/*
 * Typed reply wrapper: BaseResponseBean supplies code and msg, and this class adds only the list
 * of titles.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

/**
 * Response wrapper whose data is the list of thing titles a staff member holds, null until set.
 */
public class MachineDoorSelfStaffThingsResponse extends BaseResponseBean {
    private List<String> data;

    public List<String> getData() {
        return data;
    }
}
