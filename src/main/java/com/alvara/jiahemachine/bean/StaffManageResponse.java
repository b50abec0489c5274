/*
 * Adds a list of StaffManageBean as the data payload of a BaseResponseBean; data is null until
 * set.
 */
package com.alvara.jiahemachine.bean;

import java.util.List;

public class StaffManageResponse extends BaseResponseBean {
	
	private List<StaffManageBean> data;

	public List<StaffManageBean> getData() {
		return data;
	}

	public void setData(List<StaffManageBean> data) {
		this.data = data;
	}
	
}
