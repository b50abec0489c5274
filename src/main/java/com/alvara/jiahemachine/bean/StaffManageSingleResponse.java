/*
 * Carries one StaffManageBean as data on top of BaseResponseBean.
 */
package com.alvara.jiahemachine.bean;

public class StaffManageSingleResponse extends BaseResponseBean {
	
	private StaffManageBean data;

	public StaffManageBean getData() {
		return data;
	}

	public void setData(StaffManageBean data) {
		this.data = data;
	}
	
}
