package com.pelsavio.vpn.cloud.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the cloud VPN's certificate set and profile templates as files in the app's files
 * directory. A file is named by a key followed by the type's name: the certificate set of this app
 * uses the package name as key (getShareFileName), certificates kept per server use
 * getCurrentUseKey, and templates add their gateway or region after the type. Each save records
 * its time through PreferenceUtils; templates older than TEMPLATE_VALID_MS count as expired.
 */
public class YamatoCertManager {
    private static final String TAG = "YamatoCertManager";

    /**
     * How long a downloaded profile template is used before it is fetched again.
     */
    private static final long TEMPLATE_VALID_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * The four files a VPN connection needs, and the credential file ("gateway:password").
     */
    public enum CERT_TYPE {
        CA_CERT,
        CLIENT_CERT,
        CLIENT_KEY,
        P12_FILE,
        CERT_CRENDENTIAL
    }

    public enum TEMPLATE_TYPE {
        PROFILE_TEMPLATE,
        WG_TEMPLATE
    }

    private static final CERT_TYPE[] CONNECTION_CERTS = {
            CERT_TYPE.CA_CERT, CERT_TYPE.CLIENT_CERT, CERT_TYPE.CLIENT_KEY, CERT_TYPE.P12_FILE
    };

    // ---- names and domains ----

    /**
     * The full path of this app's file of that type, e.g. <files>/com.example.appCA_CERT.
     */
    public static String getShareFileName(Context context, CERT_TYPE type) {
        return fileOf(context, context.getPackageName() + type).getAbsolutePath();
    }

    /**
     * The base URL of the VPN service of a gateway: the gateway host over https. A value that
     * already has a scheme (a server URL) is returned as it is. No trailing "/"; "" for an empty
     * gateway.
     */
    public static String getCurrentUseVpnDomain(String gateway) {
        if (TextUtils.isEmpty(gateway)) {
            return "";
        }
        String domain = gateway.contains("://") ? gateway : "https://" + gateway;
        while (domain.endsWith("/")) {
            domain = domain.substring(0, domain.length() - 1);
        }
        return domain;
    }

    /**
     * The key of the certificate set kept for a gateway or server URL: its host name. The key of
     * a key is itself.
     */
    public static String getCurrentUseKey(String gateway) {
        String domain = getCurrentUseVpnDomain(gateway);
        try {
            String host = new URI(domain).getHost();
            return host != null ? host : domain;
        } catch (Exception e) {
            return domain;
        }
    }

    // ---- existence ----

    public static boolean isCertFileExist(Context context, CERT_TYPE type) {
        return isCertFileExist(context, context.getPackageName(), type);
    }

    public static boolean isCertFileExist(Context context, String key, CERT_TYPE type) {
        File file = fileOf(context, key + type);
        return file.isFile() && file.length() > 0;
    }

    /**
     * This app's CA certificate, client certificate, client key and P12 file are all there.
     */
    public static boolean isAllCertsExistByPkgName(Context context) {
        return isAllCertsExist(context, context.getPackageName());
    }

    /**
     * The same four files, kept under the key of this gateway or server URL (getCurrentUseKey).
     */
    public static boolean isAllCertsExistByGateway(Context context, String gateway) {
        return isAllCertsExist(context, getCurrentUseKey(gateway));
    }

    /**
     * Ready to connect: this app's four certificate files, its credential file and the P12
     * password are all stored.
     */
    public static boolean isAllCertsReady(Context context) {
        boolean ready = isAllCertsExistByPkgName(context)
                && isCertFileExist(context, CERT_TYPE.CERT_CRENDENTIAL)
                && !TextUtils.isEmpty(PreferenceUtils.getCertPwd(context));
        Log.d(TAG, "isAllCertsReady: " + ready);
        return ready;
    }

    private static boolean isAllCertsExist(Context context, String key) {
        for (CERT_TYPE type : CONNECTION_CERTS) {
            if (!isCertFileExist(context, key, type)) {
                Log.d(TAG, key + type + " missing");
                return false;
            }
        }
        return true;
    }

    // ---- templates ----

    public static boolean isOvpnProfileTemplateExpire(Context context, String region) {
        return isTemplateExpire(context, TEMPLATE_TYPE.PROFILE_TEMPLATE, region);
    }

    public static boolean isWGProfileTemplateExpire(Context context, String name) {
        return isTemplateExpire(context, TEMPLATE_TYPE.WG_TEMPLATE, name);
    }

    /**
     * Expired when the file is missing, was never timed, is older than TEMPLATE_VALID_MS, or is
     * timed in the future (the clock was set back).
     */
    private static boolean isTemplateExpire(Context context, TEMPLATE_TYPE type, String templateID) {
        if (!fileOf(context, context.getPackageName() + type + templateID).isFile()) {
            return true;
        }
        // Read under the key PreferenceUtils.setTemplateObtainTime writes: type then ID.
        long obtained = PreferenceUtils.getCertFileObtainTime(context, type.toString() + templateID);
        long age = System.currentTimeMillis() - obtained;
        boolean expired = obtained == 0 || age < 0 || age > TEMPLATE_VALID_MS;
        Log.d(TAG, type + templateID + " expired: " + expired);
        return expired;
    }

    // ---- saving and reading ----

    /**
     * Saves this app's file of that type and records the time.
     */
    public static void saveYamatoFile(Context context, String content, CERT_TYPE type) {
        saveYamatoFile(context, content == null ? null : content.getBytes(StandardCharsets.UTF_8), type);
    }

    public static void saveYamatoFile(Context context, byte[] content, CERT_TYPE type) {
        if (write(fileOf(context, context.getPackageName() + type), content)) {
            PreferenceUtils.setCertFileObtainTime(context, type, System.currentTimeMillis());
        }
    }

    /**
     * The template without a gateway or region in its name.
     */
    public static boolean saveYamatoFile(Context context, String content, TEMPLATE_TYPE type) {
        return saveYamatoFile(context, content, type, "");
    }

    /**
     * The template of one gateway or region; true when it was written.
     */
    public static boolean saveYamatoFile(Context context, String content, TEMPLATE_TYPE type, String templateID) {
        byte[] bytes = content == null ? null : content.getBytes(StandardCharsets.UTF_8);
        if (write(fileOf(context, context.getPackageName() + type + templateID), bytes)) {
            PreferenceUtils.setTemplateObtainTime(context, type, templateID, System.currentTimeMillis());
            return true;
        }
        return false;
    }

    /**
     * Saves a file of the set under key (getCurrentUseKey, or the package name) for the given
     * gateway, and records the time.
     */
    public static void saveFile(Context context, String key, String content, CERT_TYPE type, String gateway) {
        saveFile(context, key, content == null ? null : content.getBytes(StandardCharsets.UTF_8), type, gateway);
    }

    public static void saveFile(Context context, String key, byte[] content, CERT_TYPE type, String gateway) {
        Log.d(TAG, "save " + key + type + " for gateway " + gateway);
        if (write(fileOf(context, key + type), content)) {
            PreferenceUtils.setCertFileObtainTime(context, type, System.currentTimeMillis());
        }
    }

    /**
     * The file's text (UTF-8); fileName is a full path (as getShareFileName gives) or a name in
     * the files directory. Null when it cannot be read.
     */
    public static String readFile(Context context, String fileName) {
        File file = new File(fileName);
        if (!file.isAbsolute()) {
            file = fileOf(context, fileName);
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "readFile " + file.getName() + " failed", e);
            return null;
        }
    }

    /**
     * Deletes every certificate file (of any key) and every template in the files directory, so
     * the next connection downloads a new set.
     */
    public static void clearAllFiles(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) {
            return;
        }
        String packageName = context.getPackageName();
        for (File file : files) {
            if (isManagedFile(file.getName(), packageName) && !file.delete()) {
                Log.w(TAG, "cannot delete " + file.getName());
            }
        }
        Log.d(TAG, "clearAllFiles done");
    }

    private static boolean isManagedFile(String name, String packageName) {
        for (CERT_TYPE type : CERT_TYPE.values()) {
            if (name.endsWith(type.toString())) {
                return true;
            }
        }
        for (TEMPLATE_TYPE type : TEMPLATE_TYPE.values()) {
            if (name.startsWith(packageName + type)) {
                return true;
            }
        }
        return false;
    }

    private static File fileOf(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Replaces the file's content; false when there is nothing to write or writing fails.
     */
    private static boolean write(File file, byte[] content) {
        if (content == null) {
            Log.w(TAG, "nothing to save in " + file.getName());
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "save " + file.getName() + " failed", e);
            return false;
        }
    }
}
