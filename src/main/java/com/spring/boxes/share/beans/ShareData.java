/*
 * Carries a page path and its parameters to a source's getQrCode; the map is stored as passed, not
 * copied, so later changes by the caller show through.
 */
package com.spring.boxes.share.beans;

import java.util.Map;

/**
 * Desc: 二维码信息
 */
public class ShareData {

    private final String page;

    /**
     * 参数名到参数值，无参数时为空 Map
     */
    private final Map<String, Object> params;

    public String getPage() {
        return page;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public ShareData(String page, Map<String, Object> params) {
        this.page = page;
        this.params = params;
    }
}
