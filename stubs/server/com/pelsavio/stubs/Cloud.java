/*
 * Stand-in for the VPN cloud (https://<service>.cloud.example, RetrofitYamatoTaskImpl; the same v3 API
 * at profile.geovpn.vpnvendor.example for YamatoVpnTaskImpl), a service that commands gateways. Its data
 * centres are the lines of stubs/server/cloud-regions.txt (code, secure DNS yes/no, reason for
 * maintenance), its gateways those of stubs/server/cloud-gateways.txt, both read on each request:
 *   profile      GET /v3/datacenter/<productType>  {"Message": "OK", "dataCenters": [code, ...]}
 *   maintenance  GET /list.json                    {"maintenance": [{"region", "reason"}, ...]}
 *   securedns    GET /list.json                    {"securedns": [{"region"}, ...]}
 *   profile      POST /v3/token/<pt>/<device>      a token for that device, when the body has a signature
 *                                                  and an account
 *   profile      POST /v3/certificate/<pt>/<device> for that device's token: a certificate key and code
 *   profile      GET /v3/certs/<key>.json          for a key it gave: a new key pair for the device and its
 *                                                  certificate (CN = device), signed by the stand-in's CA,
 *                                                  as PEM and as a PKCS12 file (Base64) locked with the code
 *   profile      GET /v3/gateway/<protocol>/<pt>/<account>   {"<protocol>": [{"name", "fqdn"}, ...]}
 *   profile      GET /v3/profile/<region>/<pt>/<device>      the region's OpenVPN profile template: its
 *                                                  gateway and the device filled in, the certificates left
 *                                                  as the placeholders the app fills (YMT_SRV_CA, ...)
 *   profile      GET|PUT /v3/feature/<pt>/<device> the device's features (wtp, adblock), kept in memory
 *   <gateway>    GET /v3/wg/conf                   a WireGuard config: a new key pair and address for the
 *                                                  client, the gateway as peer (its key derived from its name)
 * Anything else is 404; a refused call answers its "Message" with the reason.
 */
package com.pelsavio.stubs;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyFormatException;
import com.wireguard.crypto.KeyPair;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

final class Cloud {
    static final String REGIONS = "stubs/server/cloud-regions.txt";
    static final String GATEWAYS = "stubs/server/cloud-gateways.txt";

    /** The device and certificate code of each certificate key handed out. */
    private static final Map<String, String[]> sCertKeys = new ConcurrentHashMap<>();
    /** Each device's features, as last set. */
    private static final Map<String, JSONObject> sFeatures = new ConcurrentHashMap<>();
    private static final AtomicInteger sSerial = new AtomicInteger();
    private static java.security.KeyPair sCaKey;
    private static X509Certificate sCaCert;

    private Cloud() {
    }

    static StubServers.Reply answer(HttpExchange ex, String host, String path, String body)
            throws IOException, JSONException {
        String service = host.substring(0, host.indexOf('.'));
        String call = service + " " + ex.getRequestMethod() + " " + path;
        if (call.matches("profile GET /v3/datacenter/\\w+")) {
            JSONArray codes = new JSONArray();
            for (String[] region : regions()) {
                codes.put(region[0]);
            }
            return new StubServers.Reply(200, new JSONObject().put("Message", "OK").put("dataCenters", codes));
        }
        String[] part = path.split("/");
        if (call.matches("profile POST /v3/token/\\w+/[^/]+")) {
            JSONObject request = new JSONObject(body);
            if (request.optString("signature").isEmpty() || request.optString("accountId").isEmpty()) {
                return refused(401, "Invalid signature");
            }
            return ok(new JSONObject().put("Token", StubServers.derive("vpn-token", part[3], part[4]))
                    .put("ExpireTimestamp", System.currentTimeMillis() / 1000 + 3600));
        }
        if (call.matches("profile POST /v3/certificate/\\w+/[^/]+")) {
            if (!StubServers.derive("vpn-token", part[3], part[4]).equals(new JSONObject(body).optString("token"))) {
                return refused(401, "Invalid token");
            }
            String key = StubServers.derive("cert-key", part[4], String.valueOf(sSerial.incrementAndGet()));
            String code = StubServers.derive("cert-code", key).substring(0, 16);
            sCertKeys.put(key, new String[]{part[4], code});
            return ok(new JSONObject().put("CertificateKey", key).put("CertificateCode", code));
        }
        if (call.matches("profile GET /v3/certs/\\w+\\.json")) {
            String[] device = sCertKeys.get(part[3].replace(".json", ""));
            return device == null ? refused(404, "Unknown certificate") : new StubServers.Reply(200, certificates(device[0], device[1]));
        }
        if (call.matches("profile GET /v3/gateway/\\w+/\\w+/[^/]+")) {
            JSONArray list = new JSONArray();
            for (String[] gateway : gateways()) {
                if (gateway[0].equals(part[3])) {
                    list.put(new JSONObject().put("name", gateway[1]).put("fqdn", gateway[2]));
                }
            }
            return new StubServers.Reply(200, new JSONObject().put("Message", "OK").put(part[3], list));
        }
        if (call.matches("profile GET /v3/profile/\\w+/\\w+/[^/]+")) {
            for (String[] gateway : gateways()) {
                if (gateway[0].equals("ovpn") && gateway[1].equals(part[3])) {
                    return new StubServers.Reply(200, "# " + part[3] + " for device " + part[5] + "\nclient\ndev tun\nproto udp\n"
                            + "remote " + gateway[2] + " 1194\nnobind\npersist-key\npersist-tun\nremote-cert-tls server\n"
                            + "<ca>\nYMT_SRV_CA\n</ca>\n<cert>\nYMT_CLT_CERT\n</cert>\n<key>\nYMT_CLT_KEY\n</key>\n");
                }
            }
            return refused(404, "Unknown region");
        }
        if (call.matches("profile (GET|PUT) /v3/feature/\\w+/[^/]+")) {
            JSONObject features = sFeatures.computeIfAbsent(part[4], device -> new JSONObject());
            synchronized (features) {
                if (ex.getRequestMethod().equals("PUT")) {
                    JSONObject request = new JSONObject(body);
                    for (String name : new String[]{"wtp", "adblock"}) {
                        if (request.has(name)) {
                            features.put(name, request.getInt(name));
                        }
                    }
                }
                return ok(new JSONObject().put("wtp", features.optInt("wtp")).put("adblock", features.optInt("adblock")));
            }
        }
        if (path.equals("/v3/wg/conf")) {
            for (String[] gateway : gateways()) {
                if (gateway[0].equals("wg") && gateway[2].equals(host)) {
                    return new StubServers.Reply(200, wireGuardConfig(host));
                }
            }
        }
        switch (call) {
            case "maintenance GET /list.json": {
                JSONArray list = new JSONArray();
                for (String[] region : regions()) {
                    if (region.length > 2) {
                        list.put(new JSONObject().put("region", region[0]).put("reason", region[2]));
                    }
                }
                return new StubServers.Reply(200, new JSONObject().put("maintenance", list));
            }
            case "securedns GET /list.json": {
                JSONArray list = new JSONArray();
                for (String[] region : regions()) {
                    if (region[1].equals("yes")) {
                        list.put(new JSONObject().put("region", region[0]));
                    }
                }
                return new StubServers.Reply(200, new JSONObject().put("securedns", list));
            }
            default:
                return new StubServers.Reply(404, null);
        }
    }

    /** The data centres: code, secure DNS, and the reason for maintenance when there is one. */
    static List<String[]> regions() throws IOException {
        return lines(REGIONS, 3);
    }

    /** The gateways: protocol, data centre, host. */
    private static List<String[]> gateways() throws IOException {
        return lines(GATEWAYS, 3);
    }

    private static List<String[]> lines(String file, int fields) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                lines.add(line.trim().split("\\s+", fields));
            }
        }
        return lines;
    }

    private static StubServers.Reply ok(JSONObject response) throws JSONException {
        return new StubServers.Reply(200, new JSONObject().put("Message", "OK").put("Response", response));
    }

    private static StubServers.Reply refused(int status, String reason) throws JSONException {
        return new StubServers.Reply(status, new JSONObject().put("Message", reason));
    }

    /** The device's certificate set: a new key pair, its certificate by the stand-in's CA, and both in a PKCS12 file. */
    private static JSONObject certificates(String device, String code) throws JSONException {
        try {
            java.security.KeyPair client = newRsaKey();
            X509Certificate ca = caCertificate();
            X509Certificate cert = sign(device, client.getPublic());
            KeyStore p12 = KeyStore.getInstance("PKCS12");
            p12.load(null, null);
            p12.setKeyEntry("client", client.getPrivate(), code.toCharArray(), new Certificate[]{cert, ca});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p12.store(out, code.toCharArray());
            return new JSONObject().put("CACert", pem("CERTIFICATE", ca.getEncoded()))
                    .put("ClientCert", pem("CERTIFICATE", cert.getEncoded()))
                    .put("ClientKey", pem("PRIVATE KEY", client.getPrivate().getEncoded()))
                    .put("p12", Base64.getEncoder().encodeToString(out.toByteArray()));
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized X509Certificate caCertificate() throws GeneralSecurityException, IOException {
        if (sCaCert == null) {
            sCaKey = newRsaKey();
            sCaCert = sign("VPN cloud stand-in CA", sCaKey.getPublic());
        }
        return sCaCert;
    }

    /** A certificate for the key, issued by the CA (the CA's own is self-signed), valid for a year. */
    private static X509Certificate sign(String subject, PublicKey key) throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(sSerial.incrementAndGet()));
        generator.setIssuer(new X500Name("CN=VPN cloud stand-in CA"));
        generator.setSubject(new X500Name("CN=" + subject));
        generator.setStartDate(new Time(new Date(now - TimeUnit.DAYS.toMillis(1))));
        generator.setEndDate(new Time(new Date(now + TimeUnit.DAYS.toMillis(365))));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        generator.setSignature(algorithm);
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(sCaKey.getPrivate());
        signature.update(tbs.getEncoded());
        byte[] der = new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signature.sign())}).getEncoded();
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static java.security.KeyPair newRsaKey() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                .encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /** The gateway's WireGuard config for a new client: its own key pair and address, the gateway as its peer. */
    private static String wireGuardConfig(String gateway) {
        try {
            int client = sSerial.incrementAndGet();
            byte[] seed = MessageDigest.getInstance("SHA-256").digest(gateway.getBytes(StandardCharsets.UTF_8));
            Key gatewayKey = new KeyPair(Key.fromBytes(seed)).getPublicKey();
            return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64() + "\n"
                    + "Address = 10.64." + (client / 250 % 250) + "." + (client % 250 + 2) + "/32\nDNS = 10.64.0.1\n\n"
                    + "[Peer]\nPublicKey = " + gatewayKey.toBase64() + "\nAllowedIPs = 0.0.0.0/0, ::/0\n"
                    + "Endpoint = " + gateway + ":51820\n";
        } catch (GeneralSecurityException | KeyFormatException e) {
            throw new IllegalStateException(e);
        }
    }
}
