package com.alvara.jiahemachine.bean;

/**
 * Created QR code: url is the image to show.
 */
public class WechatQrcodeBean {
    private String url;

    public String getUrl() {
        return url;
    }
}
