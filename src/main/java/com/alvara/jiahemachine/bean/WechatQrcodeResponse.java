/*
 * Extends BaseResponseBean with one WechatQrcodeBean held in data.
 */
package com.alvara.jiahemachine.bean;

public class WechatQrcodeResponse extends BaseResponseBean {
	
	private WechatQrcodeBean data;

	public WechatQrcodeBean getData() {
		return data;
	}

	public void setData(WechatQrcodeBean data) {
		this.data = data;
	}
	
}
