/*
 * Adds one PwdCheckBean payload, data, to the fields of BaseResponseBean.
 */
package com.alvara.jiahemachine.bean;

public class PwdCheckResponse extends BaseResponseBean {
	
	private PwdCheckBean data;

	public PwdCheckBean getData() {
		return data;
	}

	public void setData(PwdCheckBean data) {
		this.data = data;
	}
	
}
