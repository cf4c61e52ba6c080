package com.pelsavio.vpn.cloud.utils;

import com.pelsavio.vpn.utils.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit clients of the VPN cloud APIs (RetrofitYamatoTaskImpl). Calls return
 * Observables; JSON bodies map to the model classes, and a String return type gets the raw body
 * (the profile templates are plain text). createServiceWithCerts authenticates with the client
 * certificate kept in the P12 file.
 */
public class ServiceGenerator {
    private static final String TAG = "ServiceGenerator";
    private static final long TIMEOUT_SECONDS = 30;

    public static <S> S createService(String baseUrl, Class<S> serviceClass) {
        return build(baseUrl, newClientBuilder().build(), serviceClass);
    }

    /**
     * Same as createService, with the P12 file's key presented to the server. When the file
     * cannot be read (not downloaded yet, wrong password) the client goes without it, and the
     * server refuses what needs it.
     */
    public static <S> S createServiceWithCerts(String baseUrl, Class<S> serviceClass, String p12Path, String p12Pwd) {
        OkHttpClient.Builder builder = newClientBuilder();
        try {
            char[] pwd = p12Pwd == null ? new char[0] : p12Pwd.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12Path)) {
                keyStore.load(in, pwd);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pwd);

            // The server certificate is checked against the platform's trusted CAs.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected trust managers: " + Arrays.toString(trustManagers));
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), trustManagers, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            Log.e(TAG, "client certificate not loaded from " + p12Path + ": " + e);
        }
        return build(baseUrl, builder.build(), serviceClass);
    }

    private static OkHttpClient.Builder newClientBuilder() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(new Log.HttpLogger());
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(logging);
    }

    private static <S> S build(String baseUrl, OkHttpClient client, Class<S> serviceClass) {
        return new Retrofit.Builder()
                .baseUrl(withTrailingSlash(baseUrl))
                .client(client)
                // Before Gson, so a String return type reads the body as it is.
                .addConverterFactory(new StringBodyConverterFactory())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build()
                .create(serviceClass);
    }

    /**
     * Retrofit needs the base URL to end in "/" for relative paths such as "v3/wg/conf".
     */
    private static String withTrailingSlash(String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    private static class StringBodyConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type != String.class) {
                return null;
            }
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(ResponseBody body) throws IOException {
                    return body.string();
                }
            };
        }
    }
}
