/*
 * Stand-in for the open APIs of WeChat, Douyin, Baidu and Alipay that the four share sources call.
 * It serves those four host names over HTTPS on this machine, with a key made by keytool, behind a
 * small proxy that answers CONNECT; a JVM reaches it through https.proxyHost, https.proxyPort and
 * javax.net.ssl.trustStore. It issues its own credentials and writes them as share.type.* properties.
 */
package com.spring.boxes.share.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.api.AlipayApiException;
import com.alipay.api.internal.util.AlipaySignature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.spring.boxes.share.beans.ShareKey;
import com.spring.boxes.share.enums.ShareSource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenPlatformStub {

    private static final Logger log = LoggerFactory.getLogger(OpenPlatformStub.class);

    public static final String PASSWORD = "changeit";

    private static final String[] HOSTS = {"api.weixin.qq.com", "developer.toutiao.com", "openapi.baidu.com", "openapi.alipay.com"};

    private final Map<ShareSource, ShareKey> keys = new EnumMap<>(ShareSource.class);

    private final Map<String, ShareSource> tokens = new ConcurrentHashMap<>();

    private final List<String> properties = new ArrayList<>();

    private final ExecutorService pool = Executors.newCachedThreadPool();

    private final Path trustStore;

    private final String appPublicKey;

    private final String platformPrivateKey;

    private final HttpsServer server;

    private final ServerSocket proxy;

    /**
     * Starts the proxy on the given port (0 picks one) and writes stub.p12 and share.properties to dir.
     */
    public OpenPlatformStub(int port, Path dir) throws Exception {
        Files.createDirectories(dir);
        trustStore = dir.resolve("stub.p12");
        Files.deleteIfExists(trustStore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", trustStore.toString(), "-storepass", PASSWORD, "-alias", "stub",
                "-keyalg", "RSA", "-validity", "30", "-dname", "CN=" + HOSTS[0],
                "-ext", "SAN=dns:" + String.join(",dns:", HOSTS)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        for (ShareSource source : ShareSource.values()) {
            ShareKey key = new ShareKey();
            key.setAppId("id" + random().substring(16));
            key.setSecretKey(random());
            keys.put(source, key);
        }
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair app = rsa.generateKeyPair();
        KeyPair platform = rsa.generateKeyPair();
        appPublicKey = base64(app.getPublic().getEncoded());
        platformPrivateKey = base64(platform.getPrivate().getEncoded());
        keys.get(ShareSource.ALIPAY).setSecretKey(base64(app.getPrivate().getEncoded()));
        keys.get(ShareSource.ALIPAY).setPublicKey(base64(platform.getPublic().getEncoded()));
        keys.forEach((source, key) -> {
            properties.add("share.type." + source + ".app-id=" + key.getAppId());
            properties.add("share.type." + source + ".secret-key=" + key.getSecretKey());
            if (key.getPublicKey() != null) {
                properties.add("share.type." + source + ".public-key=" + key.getPublicKey());
            }
        });
        Files.write(dir.resolve("share.properties"), properties);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(KeyStore.getInstance(trustStore.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::accept);
    }

    public static void main(String[] args) throws Exception {
        OpenPlatformStub stub = new OpenPlatformStub(Integer.parseInt(args[0]), Path.of(args[1]));
        log.info("stand-in proxy on port {}, credentials in {}", stub.getProxyPort(), Path.of(args[1], "share.properties"));
    }

    public int getProxyPort() {
        return proxy.getLocalPort();
    }

    public Path getTrustStore() {
        return trustStore;
    }

    /**
     * The issued credentials as share.type.* properties, one "name=value" a line.
     */
    public List<String> getProperties() {
        return properties;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (exchange.getRequestURI().getPath()) {
                case "/cgi-bin/token":
                case "/api/apps/token": {
                    ShareSource source = exchange.getRequestURI().getPath().startsWith("/cgi") ? ShareSource.WECHAT : ShareSource.DOUYIN;
                    // Only appid and secret are checked and grant_type is ignored, whereas the
                    // WeChat token API refuses a request without grant_type=client_credential.
                    String token = token(source, query.get("appid"), query.get("secret"));
                    json(exchange, 200, token == null ? "{\"errcode\":40125,\"errmsg\":\"invalid appid or secret\"}"
                            : "{\"access_token\":\"" + token + "\",\"expires_in\":7200}");
                    break;
                }
                case "/oauth/2.0/token": {
                    // grant_type is ignored here, whereas Baidu's OAuth token endpoint requires
                    // grant_type=client_credentials.
                    String token = token(ShareSource.BAIDU, query.get("client_id"), query.get("client_secret"));
                    json(exchange, 200, token == null ? "{\"error\":1,\"error_description\":\"unknown client id\"}"
                            : "{\"access_token\":\"" + token + "\",\"expires_in\":2592000}");
                    break;
                }
                case "/wxa/getwxacodeunlimit": {
                    JSONObject request = JSON.parseObject(body);
                    String scene = request.getString("scene");
                    if (tokens.get(query.getOrDefault("access_token", "")) != ShareSource.WECHAT) {
                        json(exchange, 200, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
                    } else if (scene != null && scene.length() > 32) {
                        json(exchange, 200, "{\"errcode\":40169,\"errmsg\":\"invalid length for scene\"}");
                    } else {
                        // This returns an ordinary QR code holding the page and scene as text.
                        // WeChat itself returns its round mini-program code, which a plain QR
                        // reader such as ZXing cannot decode.
                        png(exchange, request.getString("page") + (scene == null ? "" : "?scene=" + scene));
                    }
                    break;
                }
                case "/api/apps/qrcode":
                case "/rest/2.0/smartapp/qrcode/getunlimited": {
                    boolean douyin = exchange.getRequestURI().getPath().startsWith("/api");
                    Map<String, String> request = douyin ? JSON.parseObject(body, Map.class) : form(body);
                    if (tokens.get(request.getOrDefault("access_token", "")) != (douyin ? ShareSource.DOUYIN : ShareSource.BAIDU)) {
                        json(exchange, 401, "{\"errcode\":40002,\"errmsg\":\"bad access_token\"}");
                    } else {
                        png(exchange, request.get("path"));
                    }
                    break;
                }
                case "/gateway.do":
                    // The method parameter is never read, so any correctly signed call gets a
                    // QR-code reply, whereas Alipay's gateway dispatches on method and rejects
                    // unknown ones.
                    query.putAll(form(body));
                    json(exchange, 200, gateway(query));
                    break;
                case "/qrcode":
                    png(exchange, query.get("text"));
                    break;
                default:
                    json(exchange, 404, "{\"errmsg\":\"not found\"}");
            }
        } catch (Exception e) {
            log.error("stand-in failed on " + exchange.getRequestURI(), e);
            json(exchange, 500, "{\"errmsg\":\"stand-in failed\"}");
        }
    }

    private String token(ShareSource source, String appId, String secret) {
        ShareKey key = keys.get(source);
        if (!key.getAppId().equals(appId) || !key.getSecretKey().equals(secret)) {
            return null;
        }
        String token = random();
        tokens.put(token, source);
        return token;
    }

    /**
     * alipay.open.app.qrcode.create: checks the app's RSA2 signature and signs the reply as the platform.
     */
    private String gateway(Map<String, String> params) throws Exception {
        boolean signed;
        try {
            signed = keys.get(ShareSource.ALIPAY).getAppId().equals(params.get("app_id"))
                    && AlipaySignature.rsaCheckV2(params, appPublicKey, "utf-8", "RSA2");
        } catch (AlipayApiException e) {
            signed = false;
        }
        JSONObject reply = new JSONObject(true);
        if (!signed) {
            reply.put("code", "40002");
            reply.put("msg", "Invalid Arguments");
            reply.put("sub_code", "isv.invalid-signature");
            reply.put("sub_msg", "验签出错");
        } else {
            JSONObject biz = JSON.parseObject(params.get("biz_content"));
            String query = biz.getString("query_param");
            String text = biz.getString("url_param") + (query == null ? "" : "?" + query);
            reply.put("code", "10000");
            reply.put("msg", "Success");
            reply.put("qr_code_url", "https://openapi.alipay.com/qrcode?text=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
        }
        String inner = reply.toJSONString();
        return "{\"alipay_open_app_qrcode_create_response\":" + inner + ",\"sign\":\""
                + AlipaySignature.rsa256Sign(inner, platformPrivateKey, "utf-8") + "\"}";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                    field.length < 2 ? "" : URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void png(HttpExchange exchange, String text) throws Exception {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300), "PNG", image);
        reply(exchange, 200, "image/png", image.toByteArray());
    }

    private static void json(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, "application/json;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void accept() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                pool.execute(() -> tunnel(client));
            } catch (IOException e) {
                log.error("stand-in proxy stopped", e);
                return;
            }
        }
    }

    /**
     * Answers one CONNECT, whatever host it names, and joins the connection to the HTTPS server.
     */
    private void tunnel(Socket client) {
        try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            pool.execute(() -> {
                try {
                    target.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) {
                    // the other side closed
                }
            });
            in.transferTo(target.getOutputStream());
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
