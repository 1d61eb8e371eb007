/*
 * Generates a Baidu smart-app QR code in two HTTP calls. First it trades the ShareKey's app ID and
 * secret for an access token. Then it posts a form with the token, width and page path to the
 * unlimited-QR endpoint and decodes the response body as an image. Either step logs and throws
 * IllegalStateException on failure.
 */
package com.spring.boxes.share.source;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.spring.boxes.share.ShareWith;
import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.ModelMap;
import org.springframework.util.StringUtils;

/**
 * Desc: 百度
 */
public class BdShare implements ShareWith {

    private static final Logger log = LoggerFactory.getLogger(BdShare.class);

    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        String access_token = getAccessToken(shareKey);
        String qrUrl = "https://openapi.baidu.com/rest/2.0/smartapp/qrcode/getunlimited";
        // The path is the page plus a query string, with keys and values appended as-is and no URL
        // encoding. For example, "pages/a" with {id=7} grows to "pages/a?id=7&", and the substring
        // below drops the last character to give "pages/a?id=7". With no params it drops the lone
        // "?".
        StringBuilder path = new StringBuilder(shareData.getPage());
        path.append("?");
        shareData.getParams().forEach((k, v) -> path.append(k).append("=").append(v).append("&"));
        ModelMap modelMap = new ModelMap();
        modelMap.put("access_token", access_token);
        modelMap.put("width", 430);
        modelMap.put("path", path.toString().substring(0, path.length() - 1));

        HttpResponse execute = HttpUtil.createPost(qrUrl)
                .form(modelMap)
                .execute();
        if (!execute.isOk()) {
            log.error("生成百度二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        // Only the HTTP status is checked, so a successful response whose body does not decode
        // yields null from ImageIO.read.
        return ImageIO.read(execute.bodyStream());
    }

    /**
     * A new token is requested on every QR call, since nothing stores it.
     */
    private String getAccessToken(ShareKey shareKey) {
        String ACCESS_TOKEN_URL = "https://openapi.baidu.com/oauth/2.0/token";
        ModelMap modelMap = new ModelMap();
        modelMap.put("client_id", shareKey.getAppId());
        modelMap.put("client_secret", shareKey.getSecretKey());
        modelMap.put("grant_type", "client_credentials");
        modelMap.put("scope", "smartapp_snsapi_base");
        String resp = HttpUtil.get(ACCESS_TOKEN_URL, modelMap);
        JSONObject respJson = JSON.parseObject(resp);
        // Spring's isEmpty(Object) is true only for null or "", so any error code present in the
        // response counts as a failure.
        if (!StringUtils.isEmpty(respJson.getInteger("error"))) {
            log.error("获取百度小程序二维码失败：" + respJson.getString("error_description"));
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return respJson.getString("access_token");
    }

    public BdShare() {
    }

    public BdShare(ShareKey shareKey) {
        this.shareKey = shareKey;
    }
}
