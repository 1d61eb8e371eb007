/*
 * Drives the auto-configured ShareTemplate against the stub of the four open platforms and decodes
 * each returned image with ZXing. It checks the text each source encodes, and that refused tokens
 * or calls all end in one IllegalStateException message. The stub starts once for the class:
 * system properties route HTTPS through its proxy and trust its key, and its issued credentials
 * seed every context.
 */
package com.spring.boxes.share;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.spring.boxes.share.beans.ShareData;
import com.spring.boxes.share.enums.ShareSource;
import com.spring.boxes.share.stub.OpenPlatformStub;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

class ShareQrCodeTest {

    private static OpenPlatformStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the system pick a free proxy port.
        stub = new OpenPlatformStub(0, Path.of("target", "stub-test"));
        // These properties are JVM-wide and never cleared, so from here on all HTTPS in this JVM
        // goes through the stub.
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(stub.getProxyPort()));
        System.setProperty("javax.net.ssl.trustStore", stub.getTrustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", OpenPlatformStub.PASSWORD);
    }

    private static ApplicationContextRunner runner(String... overrides) {
        // Later property values win, so overrides replace the stub's issued credential of the same
        // name.
        return new ApplicationContextRunner().withUserConfiguration(ShareTemplateTest.App.class)
                .withPropertyValues(stub.getProperties().toArray(new String[0])).withPropertyValues(overrides);
    }

    private static ShareData data(Object... values) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            // Names run a, b, c in order, so data(1, 2) gives {a=1, b=2} in that order.
            params.put(String.valueOf((char) ('a' + i)), values[i]);
        }
        return new ShareData("pages/index", params);
    }

    private static String decode(BufferedImage image) throws Exception {
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)))).getText();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"WECHAT|pages/index?scene=1,2", "DOUYIN|pages%2Findex%3Fa%3D1%26b%3D2",
            "BAIDU|pages/index?a=1&b=2", "ALIPAY|pages/index?1,2"})
    void qrCodeCarriesPageAndParams(String source, String text) {
        // Each expected text is what the stub encodes. WeChat's scene and Alipay's query_param
        // carry only the values, joined by commas. Douyin's JSON path stays percent-encoded, and
        // Baidu's form field arrives decoded.
        runner().run(context -> assertThat(decode(context.getBean(ShareTemplate.class).getQrCode(source, data(1, 2))))
                .isEqualTo(text));
    }

    @Test
    void noParamsGiveTheBarePage() {
        // An empty map yields the page alone, with no trailing question mark.
        runner().run(context -> assertThat(decode(context.getBean(ShareTemplate.class).getQrCode(ShareSource.BAIDU, data())))
                .isEqualTo("pages/index"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"WECHAT", "DOUYIN", "BAIDU"})
    void refusedTokenFails(String source) {
        // A wrong secret makes the stub refuse the token, which the template reports with this
        // message.
        runner("share.type." + source + ".secret-key=wrong").run(context -> assertThatIllegalStateException()
                .isThrownBy(() -> context.getBean(ShareTemplate.class).getQrCode(source, data(1)))
                .withMessage("小程序维护中，请稍后再试"));
    }

    @Test
    void refusedQrCallsFail() throws Exception {
        // A fresh RSA key that does not pair with the stub's app public key, so the gateway's
        // signature check fails.
        String otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
        runner("share.type.ALIPAY.secret-key=" + otherKey).run(context -> {
            ShareTemplate template = context.getBean(ShareTemplate.class);
            // WeChat answers a scene of over 32 characters with a 200 that holds a JSON error
            assertThatIllegalStateException().isThrownBy(() -> template.getQrCode(ShareSource.WECHAT, data("x".repeat(40))))
                    .withMessage("小程序维护中，请稍后再试");
            assertThatIllegalStateException().isThrownBy(() -> template.getQrCode(ShareSource.ALIPAY, data(1)))
                    .withMessage("小程序维护中，请稍后再试");
        });
    }
}
