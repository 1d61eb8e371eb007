/*
 * Lists the supported mini-program platforms, each with a numeric code and a display label. It
 * resolves a constant from a name or a code and returns null when nothing matches.
 */
package com.spring.boxes.share.enums;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Desc: 第三方软件类型
 */
public enum ShareSource {

    DOUYIN(1, "抖音"),

    ALIPAY(2, "支付宝"),

    BAIDU(3, "百度"),

    WECHAT(4, "微信");

    private final int value;
    private final String label;

    /**
     * A null name becomes "" through trimToEmpty, so it returns null rather than failing, while "
     * douyin " resolves to DOUYIN.
     */
    public static ShareSource nameGet(String name) {
        return Arrays.stream(ShareSource.values())
                .filter(e -> StringUtils.trimToEmpty(name).toUpperCase().equals(e.name()))
                .findFirst()
                .orElse(null);
    }

    /**
     * valueGet(2) yields ALIPAY, and an unused code such as 0 yields null.
     */
    public static ShareSource valueGet(int value) {
        return Arrays.stream(ShareSource.values())
                .filter(e -> e.getValue() == value)
                .findFirst()
                .orElse(null);
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    ShareSource(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
