/*
 * Checks how auto-configuration builds ShareTemplate from share.type properties. Configured
 * sources resolve to their client classes, and an application's own ShareTemplate bean replaces
 * the auto-configured one. Missing configuration and unknown names are refused with
 * IllegalArgumentException. It also pins ShareSource lookups, which accept lowercase names with
 * surrounding spaces or a numeric value and give null when nothing matches.
 */
package com.spring.boxes.share;

import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;
import com.spring.boxes.share.source.AliShare;
import com.spring.boxes.share.source.WxShare;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalArgumentException;

class ShareTemplateTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    @Configuration
    static class OwnTemplate {

        @Bean
        ShareTemplate ownTemplate() {
            // Registered under the name ownTemplate so the test can check that this bean, and not
            // an auto-configured one, is the ShareTemplate in the context.
            return new ShareTemplate();
        }
    }

    @Test
    void propertiesGiveTheConfiguredSource() {
        // Only WECHAT and ALIPAY get keys, so BAIDU has no entry and is refused as unknown.
        runner.withPropertyValues("share.type.WECHAT.app-id=wx", "share.type.ALIPAY.app-id=ali").run(context -> {
            ShareTemplate template = context.getBean(ShareTemplate.class);
            assertThat(template.getShareWith(ShareSource.WECHAT)).isInstanceOf(WxShare.class);
            // A lowercase name finds the same source as the enum constant.
            assertThat(template.getShareWith("alipay")).isInstanceOf(AliShare.class);
            assertThatIllegalArgumentException().isThrownBy(() -> template.getShareWith(ShareSource.BAIDU))
                    .withMessage("未知小程序");
        });
    }

    @Test
    void appTemplateWinsAndNoPropertiesAreRefused() {
        runner.withUserConfiguration(OwnTemplate.class)
                .run(context -> assertThat(context).getBean(ShareTemplate.class).isSameAs(context.getBean("ownTemplate")));
        // With no share.type keys the template bean is still created, but every lookup on it
        // fails.
        runner.run(context -> assertThatIllegalArgumentException()
                .isThrownBy(() -> context.getBean(ShareTemplate.class).getShareWith(ShareSource.DOUYIN))
                .withMessage("无效配置信息"));
    }

    @Test
    void staticLookupRefusesBadInput() {
        assertThatIllegalArgumentException().isThrownBy(() -> ShareTemplate.getShareWith(" ", new ShareKey()))
                .withMessage("无效配置信息");
        assertThatIllegalArgumentException().isThrownBy(() -> ShareTemplate.getShareWith(ShareSource.BAIDU, null))
                .withMessage("无效配置信息");
        assertThatIllegalArgumentException().isThrownBy(() -> ShareTemplate.getShareWith("qq", new ShareKey()))
                .withMessage("无效配置信息");
    }

    @Test
    void sourceLookups() {
        // An unknown name gives null rather than throwing.
        assertThat(ShareSource.nameGet(" baidu ")).isSameAs(ShareSource.BAIDU);
        assertThat(ShareSource.nameGet("qq")).isNull();
        assertThat(ShareSource.valueGet(4)).isSameAs(ShareSource.WECHAT);
        assertThat(ShareSource.valueGet(0)).isNull();
    }
}
