/*
 * Binds the share.* configuration into one credential set per mini-program source; with no
 * share.type keys at all nothing is bound and getType returns null, not an empty map.
 */
package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;

import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Desc: 小程序密钥配置，如 share.type.WECHAT.app-id
 */
@ConfigurationProperties(prefix = "share")
public class ShareProperties {

    private Map<ShareSource, ShareKey> type;

    public Map<ShareSource, ShareKey> getType() {
        return type;
    }

    public void setType(Map<ShareSource, ShareKey> type) {
        this.type = type;
    }
}
