/*
 * Stand-in for the VPN gateways of the VPN module's test and demo screens
 * (https://<gateway>.vpn-service.example, YamatoVPNProfileManager; DrYamatoTaskImpl,
 * YamatoSSLClientAuthRequest), servers that issue device certificates and command the VPN. From the
 * request it computes:
 *   POST /1.0/token        deviceId, productType, accountId, signature  {"Response": {"Token"}}
 *   POST /1.0/certificate  token, deviceId, productType  {"Response": {"CertificateKey", "CertificateCode"}}
 *   GET  /certs/<key>.json  CACert, ClientCert, ClientKey (PEM) and p12 (Base64 PKCS12 under the
 *                          CertificateCode): a key pair keytool makes for the device, CN = its ID
 *   POST /1.0/product/register, /1.0/product/update  deviceId  {"Response": "OK"}
 * A missing field is 400, a token or key it did not issue 401 or 404.
 */
package com.pelsavio.stubs;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Gateway {
    /** Issued tokens and certificate keys: token to device ID, key to {device ID, code}. */
    private static final Map<String, String> sTokens = new ConcurrentHashMap<>();
    private static final Map<String, String[]> sKeys = new ConcurrentHashMap<>();

    private Gateway() {
    }

    static StubServers.Reply answer(String method, String path, String body) throws Exception {
        Map<String, String> form = form(body);
        String device = form.getOrDefault("deviceId", "");
        switch (method + " " + path) {
            case "POST /1.0/token": {
                if (device.isEmpty() || form.getOrDefault("productType", "").isEmpty()
                        || form.getOrDefault("signature", "").isEmpty()) {
                    return new StubServers.Reply(400, null);
                }
                String token = StubServers.derive("token", device, form.get("productType"), form.get("accountId"));
                sTokens.put(token, device);
                return response(new JSONObject().put("Token", token));
            }
            case "POST /1.0/certificate": {
                if (!device.equals(sTokens.get(form.getOrDefault("token", "")))) {
                    return new StubServers.Reply(401, null);
                }
                String key = StubServers.derive("certificate", form.get("token"), form.get("productType"));
                String code = StubServers.derive("code", key).substring(0, 16);
                sKeys.put(key, new String[] {device, code});
                return response(new JSONObject().put("CertificateKey", key).put("CertificateCode", code));
            }
            case "POST /1.0/product/register":
            case "POST /1.0/product/update":
                return device.isEmpty() ? new StubServers.Reply(400, null) : response("OK");
            default:
                String[] issued = path.matches("/certs/\\w+\\.json") && method.equals("GET")
                        ? sKeys.get(path.substring(7, path.length() - 5)) : null;
                return issued == null ? new StubServers.Reply(404, null) : new StubServers.Reply(200, certificates(issued[0], issued[1]));
        }
    }

    /** A key pair and certificate for the device, kept in a PKCS12 file under the code. */
    private static JSONObject certificates(String device, String code) throws Exception {
        File p12 = File.createTempFile("device", ".p12");
        p12.delete();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + device, "-storetype", "PKCS12", "-storepass", code, "-keystore", p12.getPath())
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the device's key");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            store.load(in, code.toCharArray());
        }
        byte[] bytes = Files.readAllBytes(p12.toPath());
        p12.delete();
        return new JSONObject()
                .put("CACert", new String(Files.readAllBytes(Paths.get("target/stub-tls/stub.pem")), StandardCharsets.US_ASCII))
                .put("ClientCert", pem("CERTIFICATE", store.getCertificate("device").getEncoded()))
                .put("ClientKey", pem("PRIVATE KEY", store.getKey("device", code.toCharArray()).getEncoded()))
                .put("p12", Base64.getEncoder().encodeToString(bytes));
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    private static StubServers.Reply response(Object response) throws Exception {
        return new StubServers.Reply(200, new JSONObject().put("Response", response));
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }
}
