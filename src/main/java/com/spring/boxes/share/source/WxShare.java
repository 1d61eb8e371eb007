/*
 * Generates a WeChat mini-program code. It fetches an access token with the ShareKey's app ID and
 * secret, then posts a JSON body with scene, width, page and line colour to the unlimited-code
 * endpoint, passing the token in the query string. It decodes the response as an image. A failure
 * at either step is logged and thrown as IllegalStateException, including a successful response
 * whose body is not an image.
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
import org.springframework.util.CollectionUtils;

/**
 * Desc: 微信
 */
public class WxShare implements ShareWith {

    private static final Logger log = LoggerFactory.getLogger(WxShare.class);

    private ShareKey shareKey;

    @Override
    public BufferedImage getQrCode(ShareData shareData) throws Exception {
        String access_token = getAccessToken(shareKey);
        String qrUrl = "https://api.weixin.qq.com/wxa/getwxacodeunlimit?access_token=" + access_token;
        ModelMap modelMap = new ModelMap();
        // As with Alipay, only the values are joined by commas into scene and the keys are
        // dropped. For example, {id=7, from=share} gives "7,share". With no params, scene is left
        // out of the body.
        if (!CollectionUtils.isEmpty(shareData.getParams())) {
            StringBuilder params = new StringBuilder();
            shareData.getParams().forEach((k, v) -> params.append(",").append(v));
            modelMap.put("scene", params.toString().substring(1));
        }
        modelMap.put("width", 60);
        modelMap.put("page", shareData.getPage());
        // line_color is sent as a nested r/g/b object with every channel zero, which is black.
        ModelMap color = new ModelMap();
        color.put("r", 0);
        color.put("g", 0);
        color.put("b", 0);
        modelMap.put("line_color", color);

        // JSON.toJSONString serialises the nested ModelMap as a JSON object inside the body.
        HttpResponse execute = HttpUtil.createPost(qrUrl)
                .body(JSON.toJSONString(modelMap))
                .execute();
        if (!execute.isOk()) {
            log.error("生成微信二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        BufferedImage bufferedImage = ImageIO.read(execute.bodyStream());
        // ImageIO.read returns null when the bytes are not a decodable image, so a successful
        // status alone does not prove an image came back.
        if (bufferedImage == null) {
            log.error("生成微信二维码失败：" + execute.body());
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return bufferedImage;
    }

    private String getAccessToken(ShareKey shareKey) {
        String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/cgi-bin/token";
        ModelMap modelMap = new ModelMap();
        modelMap.put("appid", shareKey.getAppId());
        modelMap.put("secret", shareKey.getSecretKey());
        modelMap.put("grant_type", "client_credential");
        String resp = HttpUtil.get(ACCESS_TOKEN_URL, modelMap);
        JSONObject respJson = JSON.parseObject(resp);
        // The response is rejected when isNullOrZero returns false for its errcode. Otherwise the
        // access_token string is returned without further checks.
        if (!isNullOrZero(respJson.getInteger("errcode"))) {
            log.error("获取微信小程序二维码失败：" + respJson.getString("errmsg"));
            throw new IllegalStateException("小程序维护中，请稍后再试");
        }
        return respJson.getString("access_token");
    }

    public WxShare() {
    }

    public WxShare(ShareKey shareKey) {
        this.shareKey = shareKey;
    }
}
