/*
 * Builds a config file and runs the native openvpn executable as a child process, logging each
 * line it prints. run loads the region's template and the three certificate files, prepends
 * management-socket directives, substitutes placeholders, and writes the result to android.conf in
 * the cache directory. It then starts the binary from the app's native library directory with
 * --config and optionally --tmp-dir, sets LD_LIBRARY_PATH, merges stderr into stdout, and blocks
 * reading output until it ends, then destroys the process. The helpers swallow their own errors,
 * so an unreadable certificate or a failed write still lets the process start.
 */
package org.alrolin.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.vpn.cloud.utils.YamatoCertManager;
import com.pelsavio.vpn.utils.Log;
import com.pelsavio.vpn.utils.PreferenceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;

import org.alrolin.android.configstore.FileConfigStore;

/**
 * Writes android.conf from the region's profile template with the CA certificate,
 * client certificate and client key filled in, then runs the OpenVPN binary on it.
 */
public class OvpnBinaryCore implements Runnable {
    private static final String TAG = "OvpnBinaryCore";

    private Context context;
    private FileConfigStore fileConfigStore;

    /**
     * The FileConfigStore is built once with the same context and later supplies the template for
     * the current region.
     */
    public OvpnBinaryCore(Context context){
        this.context = context;
        this.fileConfigStore = new FileConfigStore(context);
    }

    /**
     * Re-adds a newline after every line, so a non-empty result always ends in a newline; any
     * IOException, including a missing file, yields an empty string.
     */
    private String getProfileValues(YamatoCertManager.CERT_TYPE type) {
        try {
            String filename = YamatoCertManager.getShareFileName(context, type);
            FileInputStream fis = new FileInputStream(filename);
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            try {
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        }catch (IOException ex) {
            return "";
        }
    }

    private String getProfileTemplateValues(Context context, String region) {
        return this.fileConfigStore.load(region);
    }

    @Override
    public void run() {
            try {
                // The cache directory holds both android.conf and the management socket.
                String dstFolderPath = context.getCacheDir().getPath();
                String sharedLibrarySuffix;
                // The file looked up in nativeLibraryDir is lib, then pie_ on API 16 and newer or
                // nopie_ before, then openvpn., the ABI string from native code, and .so.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sharedLibrarySuffix = "pie_";
                } else {
                    sharedLibrarySuffix = "nopie_";
                }
                String fileName = "lib" + sharedLibrarySuffix + "openvpn." + NativeAPI.getTargetArchABI() + ".so";
                File assetOvpnBinary = new File(context.getApplicationInfo().nativeLibraryDir, fileName);
                String fullOvpnBinaryPath = assetOvpnBinary.getPath();
                String region = PreferenceUtils.getCurrentRegion(context);
                String content = getProfileTemplateValues(context, region);
                String caValue = getProfileValues(YamatoCertManager.CERT_TYPE.CA_CERT);
                String clntCertValue = getProfileValues(YamatoCertManager.CERT_TYPE.CLIENT_CERT);
                String clntKeyValue = getProfileValues(YamatoCertManager.CERT_TYPE.CLIENT_KEY);
                // The management lines are prepended before substitution so their DST_FOLDER_PATH
                // placeholder is replaced with the cache path together with any in the template,
                // putting a Unix socket at the cache directory's mgmtsocket.
                String mgmtSettings = "management " + "DST_FOLDER_PATH" + "/mgmtsocket unix\nmanagement-client\nmanagement-hold\n";
                content = (mgmtSettings + content).replace("DST_FOLDER_PATH", dstFolderPath);
                // removeLastChar drops the trailing newline getProfileValues adds; an empty
                // certificate replaces its placeholder with an empty string.
                content = content.replace("YMT_SRV_CA", removeLastChar(caValue));
                content = content.replace("YMT_CLT_CERT", removeLastChar(clntCertValue));
                content = content.replace("YMT_CLT_KEY", removeLastChar(clntKeyValue));

                // getBytes uses the platform default charset; cloneFile overwrites any existing
                // android.conf and ignores write failures.
                File deviceSideConfigFile = new File(dstFolderPath, "android.conf");
                String deviceSideConfigPath = deviceSideConfigFile.getPath();
                InputStream inputStream = new ByteArrayInputStream(content.getBytes());
                cloneFile(inputStream, deviceSideConfigFile);

                Vector<String> argv = new Vector<>();
                argv.add(fullOvpnBinaryPath);
                argv.add("--config");
                argv.add(deviceSideConfigPath);

                /* Set temporary directory path if context is defined. */
                if (context != null) {
                    File tmpDirectory = context.getCacheDir();
                    // Falls back to the external cache when getCacheDir returns null; with
                    // neither, the binary runs without --tmp-dir.
                    if (tmpDirectory == null) {
                        tmpDirectory = context.getExternalCacheDir();
                    }
                    if (tmpDirectory != null) {
                        String tmpDirectoryPath = tmpDirectory.getAbsolutePath();
                        argv.add("--tmp-dir");
                        argv.add(tmpDirectoryPath);
                    } else {
                        Log.e(TAG, String.format("Error: Unable to create temporary directory in context %s. Using default options.", context));
                    }
                }

                // Argument order is binary path, --config and its path, then --tmp-dir and its
                // path when present.
                String cmd[] = argv.toArray(new String[argv.size()]);

                LinkedList<String> argvlist = new LinkedList<>();

                Collections.addAll(argvlist, cmd);

                ProcessBuilder pb = new ProcessBuilder(argvlist);
                // Must come before start, because ProcessBuilder applies its environment only when
                // it launches the process.
                setLdLibraryPath(context, fullOvpnBinaryPath, pb);

                // Redirect standard error into standard output
                pb.redirectErrorStream(true);

                Process proc = pb.start();

                // Close the unused stream returned by proc.getOutputStream()
                // (we do not use it for anything)
                proc.getOutputStream().close();

                // readLine blocks until the child closes its output, so run holds its thread for
                // as long as the process writes; the finally destroys the process even if reading
                // throws.
                InputStream in = proc.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                String line;
                try {
                    while ((line = reader.readLine()) != null)
                        Log.i(TAG, line);
                } finally {
                    proc.destroy();
                    reader.close();
                }
            } catch (IOException ex) {
                // Failures to start the process or read its output are only logged, and run
                // returns normally.
                Log.e(TAG, ex.toString());
            }
    }

    /**
     * Copies in 4096-byte chunks until read returns 0 or -1; any IOException, including failing to
     * open the destination, is swallowed.
     */
    private static void cloneFile(InputStream in, File dst)  {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Do nothing
        }
    }

    /**
     * Puts library directories ahead of any inherited LD_LIBRARY_PATH before the child starts.
     */
    private static void setLdLibraryPath(Context c, String fullOvpnBinaryPath, ProcessBuilder pb) {
        String nativeLibPath = c.getApplicationInfo().nativeLibraryDir;

        // Compute a split lib dir assuming following structure
        //  /data/app/com.example.client-1.apk
        //  /data/app/com.example.client-2.apk
        //  /data/app-lib/com.example.client-1 
        //  /data/app-lib/com.example.client-2
        String libDirSplit = fullOvpnBinaryPath.replaceFirst("/cache/.*$", "/lib");

        // backup existing LD_LIBRARY_PATH
        // if any
        String ldPath = pb.environment().get("LD_LIBRARY_PATH");
        // libDirSplit is the binary path with everything from /cache/ onward replaced by /lib, or
        // the path unchanged when it has no /cache/ part; it goes ahead of any inherited value.
        if (ldPath == null )
            ldPath = libDirSplit;
        else
            ldPath = libDirSplit + ":" + ldPath;

        // When it differs from nativeLibraryDir, the result becomes nativeLibraryDir:libDirSplit,
        // followed by the old value if any.
        if (!libDirSplit.equals(nativeLibPath)) {
            // Put the current library directory first in LD_LIBRARY_PATH
            ldPath = nativeLibPath + ":" + ldPath;
        }
        pb.environment().put("LD_LIBRARY_PATH", ldPath);
    }


    /**
     * Strips the final character, here the trailing newline from getProfileValues; an empty or
     * null input logs an error and returns an empty string.
     */
    private static String removeLastChar(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.substring(0, str.length() - 1);
        }
        Log.e(TAG, "str is empty");
        return "";
    }
}
