/*
 * Credentials for one source, filled through the setters by property binding from
 * share.type.<source>.app-id, secret-key and public-key; any key that is not configured leaves its
 * field null.
 */
package com.spring.boxes.share.beans;

/**
 * Desc: 小程序密钥
 */
public class ShareKey {

    private String appId;

    /**
     * 支付宝为应用私钥
     */
    private String secretKey;

    /**
     * 支付宝公钥，其他平台不用
     */
    private String publicKey;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
