/*
 * A command-line demo that starts the full application and asks ShareTemplate for the named
 * source's QR code. It then writes the image to a PNG file, taking its credentials from the normal
 * share.type configuration.
 */
package com.spring.boxes.share.example;

import com.spring.boxes.share.ShareTemplate;
import com.spring.boxes.share.beans.ShareData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Desc: 示例，参数为 来源 页面 输出PNG [参数名=参数值 ...]，如 WECHAT pages/index/index wechat.png id=42
 */
@SpringBootApplication
public class ShareExample {

    public static void main(String[] args) throws Exception {
        try (ConfigurableApplicationContext context = SpringApplication.run(ShareExample.class)) {
            Map<String, Object> params = new LinkedHashMap<>();
            // Arguments from index 3 on are name=value pairs. A pair without '=' keeps its whole
            // text as the name with an empty value, and every value stays a string.
            for (int i = 3; i < args.length; i++) {
                params.put(StringUtils.substringBefore(args[i], "="), StringUtils.substringAfter(args[i], "="));
            }
            BufferedImage qrCode = context.getBean(ShareTemplate.class).getQrCode(args[0], new ShareData(args[1], params));
            ImageIO.write(qrCode, "png", new File(args[2]));
        }
    }
}
