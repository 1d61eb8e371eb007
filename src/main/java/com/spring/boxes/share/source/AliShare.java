/*
 * Generates an Alipay mini-program QR code. It builds an AlipayClient from the ShareKey and asks
 * the open API to create a code for the given page and query values. It then downloads the image
 * from the returned URL and decodes it. A failed API call is logged with its msg and subMsg and
 * rethrown as IllegalStateException, and download failures come from readFile.
 */
package com.spring.boxes.share.source;

import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayOpenAppQrcodeCreateModel;
import com.alipay.api.request.AlipayOpenAppQrcodeCreateRequest;
import com.alipay.api.response.AlipayOpenAppQrcodeCreateResponse;
import com.spring.boxes.share.ShareWith;
import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Desc: 阿里/支付宝
 */
public class AliShare implements ShareWith {

    private static final Logger log = LoggerFactory.getLogger(AliShare.class);

    /**
     * Null after the no-arg constructor, and getQrCode dereferences it when it builds the client.
     */
    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        AlipayClient alipayClient = toAlipayClient(shareKey);
        AlipayOpenAppQrcodeCreateRequest request = new AlipayOpenAppQrcodeCreateRequest();
        AlipayOpenAppQrcodeCreateModel model = new AlipayOpenAppQrcodeCreateModel();
        model.setUrlParam(shareData.getPage());
        // Only the map values are sent, joined by commas in the map's iteration order, and the
        // keys are dropped. For example, {id=7, from=share} becomes "7,share". With no params,
        // queryParam is not set.
        if (!CollectionUtils.isEmpty(shareData.getParams())) {
            StringBuilder params = new StringBuilder();
            shareData.getParams().forEach((k, v) -> params.append(",").append(v));
            // substring(1) strips the leading comma that the loop writes before every value.
            model.setQueryParam(params.toString().substring(1));
        }
        model.setDescribe("小程序二维码");
        request.setBizModel(model);
        AlipayOpenAppQrcodeCreateResponse response = alipayClient.execute(request);
        if (response.isSuccess()) {
            // try-with-resources closes the HTTP stream once ImageIO has decoded it. ImageIO.read
            // returns null, not an exception, when the bytes are not a readable image.
            try (InputStream in = readFile(response.getQrCodeUrl())) {
                return ImageIO.read(in);
            }
        }
        log.error("生成支付宝二维码失败：" + response.getMsg() + "," + response.getSubMsg());
        throw new IllegalStateException("小程序维护中，请稍后再试");
    }

    /**
     * Connect and read timeouts are 6000 ms each, and any status other than 200 disconnects and
     * throws. The returned stream stays open for the caller to read and close.
     */
    private InputStream readFile(String fileUrl) throws Exception {
        URL url = new URL(fileUrl);
        HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
        urlCon.setConnectTimeout(6000);
        urlCon.setReadTimeout(6000);
        int code = urlCon.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            urlCon.disconnect();
            throw new Exception("文件读取失败");
        }
        return urlCon.getInputStream();
    }

    /**
     * Builds a fresh client on every call. It signs with RSA2, using the ShareKey's secret key as
     * the app private key and its public key as the Alipay public key, and exchanges JSON in
     * UTF-8.
     */
    private AlipayClient toAlipayClient(ShareKey shareKey) {
        String appId = shareKey.getAppId();
        String privateKey = shareKey.getSecretKey();
        String publicKey = shareKey.getPublicKey();
        return new DefaultAlipayClient("https://openapi.alipay.com/gateway.do",
                appId, privateKey, "json", "utf-8", publicKey, "RSA2");
    }

    public AliShare() {
    }

    public AliShare(ShareKey shareKey) {
        this.shareKey = shareKey;
    }
}
