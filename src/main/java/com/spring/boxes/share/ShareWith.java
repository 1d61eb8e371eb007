/*
 * The contract every mini-program source implements to render a page and its parameters as a
 * QR-code image; implementations may throw any checked exception to the caller.
 */
package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareData;

import java.awt.image.BufferedImage;

/**
 * Desc: 小程序二维码生成
 */
public interface ShareWith {

    /**
     * 生成小程序二维码
     *
     * @param shareData 二维码信息
     * @return
     */
    BufferedImage getQrCode(ShareData shareData) throws Exception;

    /**
     * Null and 0 both count as "no error code".
     */
    default boolean isNullOrZero(Integer value) {
        return value == null || value == 0;
    }
}
