/*
 * Registers a ShareTemplate bean built from the bound ShareProperties. If the application already
 * defines its own ShareTemplate bean, that bean is used instead and this method does not run.
 */
package com.spring.boxes.share;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(ShareProperties.class)
public class ShareAutoConfiguration {

    private final ShareProperties shareProperties;

    @Bean
    @ConditionalOnMissingBean
    public ShareTemplate shareClient() {
        return new ShareTemplate(shareProperties);
    }

    public ShareAutoConfiguration(ShareProperties shareProperties) {
        this.shareProperties = shareProperties;
    }
}
