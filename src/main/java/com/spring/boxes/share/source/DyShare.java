/*
 * Generates a Douyin mini-program QR code. It fetches an access token with the ShareKey's app ID
 * and secret, then posts JSON carrying the token, width, app name and page path to the QR
 * endpoint. It decodes the returned bytes as an image. A token error or a non-OK status is logged
 * and thrown as IllegalStateException.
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
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ui.ModelMap;

/**
 * Desc: 抖音
 */
public class DyShare implements ShareWith {

    private static final Logger log = LoggerFactory.getLogger(DyShare.class);

    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        String access_token = getAccessToken(shareKey);
        String qrUrl = "https://developer.toutiao.com/api/apps/qrcode";
        // Builds "page?k=v&" and later drops the last character. For example, "pages/a" with
        // {id=7} gives "pages/a?id=7", and with no params just "pages/a".
        StringBuilder path = new StringBuilder(shareData.getPage());
        path.append("?");
        shareData.getParams().forEach((k, v) -> path.append(k).append("=").append(v).append("&"));
        ModelMap modelMap = new ModelMap();
        modelMap.put("access_token", access_token);
        modelMap.put("width", 430);
        modelMap.put("appname", "douyin");
        // Unlike the Baidu path, the whole path including "?", "=" and "&" is URL-encoded as
        // UTF-8. So "pages/a?id=7" is sent as "pages%2Fa%3Fid%3D7".
        modelMap.put("path", URLEncoder.encode(path.toString().substring(0, path.length() - 1), "utf-8"));
        // The request body is JSON, not a form as in the Baidu call.
        HttpResponse execute = HttpUtil.createPost(qrUrl)
                .body(JSON.toJSONString(modelMap), "application/json")
                .execute();
        if (!execute.isOk()) {
            log.error("生成抖音二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return ImageIO.read(execute.bodyStream());
    }

    private String getAccessToken(ShareKey shareKey) {
        String ACCESS_TOKEN_URL = "https://developer.toutiao.com/api/apps/token";
        ModelMap modelMap = new ModelMap();
        modelMap.put("appid", shareKey.getAppId());
        modelMap.put("secret", shareKey.getSecretKey());
        modelMap.put("grant_type", "client_credential");
        String resp = HttpUtil.get(ACCESS_TOKEN_URL, modelMap);
        JSONObject respJson = JSON.parseObject(resp);
        // The response is rejected when isNullOrZero returns false for its errcode. Callers then
        // see only the generic IllegalStateException message, while errmsg goes to the log.
        if (!isNullOrZero(respJson.getInteger("errcode"))) {
            log.error("获取抖音小程序二维码失败：" + respJson.getString("errmsg"));
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return respJson.getString("access_token");
    }

    public DyShare() {
    }

    public DyShare(ShareKey shareKey) {
        this.shareKey = shareKey;
    }
}
