/*
 * Turns a platform name or ShareSource into a platform-specific ShareWith and asks it for a
 * mini-program QR code image. The instance methods look up the ShareKey for that platform in
 * ShareProperties.getType(). The static methods take the key directly and pick DyShare, AliShare,
 * BdShare or WxShare. Every lookup failure surfaces as IllegalArgumentException rather than a null
 * result.
 */
package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;
import com.spring.boxes.share.source.AliShare;
import com.spring.boxes.share.source.BdShare;
import com.spring.boxes.share.source.DyShare;
import com.spring.boxes.share.source.WxShare;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareTemplate {

    private static final Logger log = LoggerFactory.getLogger(ShareTemplate.class);

    /**
     * Null when the no-arg constructor is used, and every config-based lookup then throws
     * IllegalArgumentException.
     */
    private ShareProperties shareProperties;

    public ShareTemplate() {
    }

    public ShareTemplate(ShareProperties shareProperties) {
        this.shareProperties = shareProperties;
    }

    /**
     * 获取指定类型实例
     *
     * @param source 第三方类型
     * @return
     */
    public ShareWith getShareWith(ShareSource source) {
        return getShareWith(source.name());
    }

    /**
     * 生成指定第三方二维码
     *
     * @param source   第三方类型
     * @param withData 二维码信息
     * @return
     */
    public BufferedImage getQrCode(ShareSource source, ShareData withData) throws Exception {
        return getQrCode(source.name(), withData);
    }

    /**
     * 获取指定类型实例
     *
     * @param source   第三方类型
     * @param shareKey 密钥
     * @return
     */
    public static ShareWith getShareWith(ShareSource source, ShareKey shareKey) {
        return getShareWith(source.name(), shareKey);
    }

    /**
     * 获取指定类型实例（配置文件里获取）
     *
     * @param source 第三方类型
     * @return
     */
    public ShareWith getShareWith(String source) {
        // A missing properties object or an empty platform map fails fast, before any search.
        if (Objects.isNull(shareProperties) || MapUtils.isEmpty(shareProperties.getType())) {
            throw new IllegalArgumentException("无效配置信息");
        }
        // Matches case-insensitively against the enum names, so a configured WECHAT entry serves
        // the source "wechat". Unlike nameGet, this check does no trimming, so " wechat" falls
        // through to the unknown-app error.
        for (Map.Entry<ShareSource, ShareKey> entry : shareProperties.getType().entrySet()) {
            if (source.equalsIgnoreCase(entry.getKey().name())) {
                return ShareTemplate.getShareWith(source, entry.getValue());
            }
        }
        throw new IllegalArgumentException("未知小程序");
    }

    /**
     * 生成指定第三方二维码
     *
     * @param source   第三方类型
     * @param withData 二维码信息
     * @return
     */
    public BufferedImage getQrCode(String source, ShareData withData) throws Exception  {
        // Each call builds a new ShareWith, so nothing is cached between QR requests.
        ShareWith shareWith = getShareWith(source);
        if (Objects.isNull(shareWith)) {
            throw new IllegalArgumentException("未知小程序");
        }
        return shareWith.getQrCode(withData);
    }

    /**
     * 获取指定类型实例
     *
     * @param source   第三方类型
     * @param shareKey 密钥
     * @return
     */
    public static ShareWith getShareWith(String source, ShareKey shareKey) {
        // A blank source or a null key is rejected before the name is resolved.
        if (Objects.isNull(shareKey) || StringUtils.isBlank(source)) {
            throw new IllegalArgumentException("无效配置信息");
        }
        // nameGet trims and upper-cases the name, and returns null when it matches no constant.
        ShareSource shareSource = ShareSource.nameGet(source);
        if (Objects.isNull(shareSource)) {
            throw new IllegalArgumentException("无效配置信息");
        }
        // Each ShareSource constant maps to one implementation. A constant with no branch here
        // reaches the final throw.
        if (ShareSource.DOUYIN == shareSource) {
            return new DyShare(shareKey);
        } else if (ShareSource.ALIPAY == shareSource) {
            return new AliShare(shareKey);
        } else if (ShareSource.BAIDU == shareSource) {
            return new BdShare(shareKey);
        } else if (ShareSource.WECHAT == shareSource) {
            return new WxShare(shareKey);
        } else {
            throw new IllegalArgumentException("未知小程序");
        }
    }
}
