package com.pelsavio.vpn.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plain HTTP GET for the VPN module (policy lists, CA issuer certificates). Throws IOException when
 * the server can not be reached; any answer, error statuses included, comes back as ResponseData.
 */
public class TMHttpClient {
    private static final String TAG = "TMHttpClient";

    public static class ResponseData {
        public int statusCode;
        public String message;
        public byte[] bytes;
        /**
         * Header names are matched without regard to case, as HTTP defines them.
         */
        public Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * As httpGetBytes, with the body as text; an unreachable server throws UncheckedIOException.
     */
    public static ResponseData httpGet(String url, Map<String, String> headers, int timeoutMs) {
        try {
            ResponseData data = httpGetBytes(url, headers, timeoutMs);
            data.message = new String(data.bytes, StandardCharsets.UTF_8);
            return data;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ResponseData httpGetBytes(String url, Map<String, String> headers, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setUseCaches(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // An empty value means "not known yet", e.g. the first If-Modified-Since.
                if (header.getValue() != null && header.getValue().length() > 0) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            ResponseData data = new ResponseData();
            data.statusCode = conn.getResponseCode();
            for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    data.responseHeaders.put(field.getKey(), field.getValue().get(0));
                }
            }
            InputStream in = data.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                in.close();
            }
            data.bytes = out.toByteArray();
            Log.d(TAG, "GET " + url + ": " + data.statusCode + ", " + data.bytes.length + " bytes");
            return data;
        } finally {
            conn.disconnect();
        }
    }
}
