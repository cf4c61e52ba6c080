/*
 * Prepares an on-device nginx proxy. It creates its directory tree, writes the root CA key pair,
 * fills a folder of trusted CA certificates and removes stale per-site certificates, then renders
 * nginx.conf and mime.types as strings and writes them to disk. The background task runs
 * doInBackground. The owning code calls checkEnableProduct and generateNginxConfig directly. The
 * static flags enableDP and enableTMMS, the static proxy ports and the static cached CA strings
 * are shared between these steps and between instances. The product flags therefore have to be set
 * before a config is generated, or it reflects whatever values were set last.
 */
package com.pelsavio.proxy.nginx;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.pelsavio.vpn.common.VersionInfo;
import com.pelsavio.vpn.common.VpnSqliteAdapter;
import com.pelsavio.vpn.error.PackageChecker;
import com.pelsavio.vpn.mup.MUPAccount;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.strongswan.android.logic.TrustedCertificateManager;

/**
 * Runs as an AsyncTask: doInBackground runs on a worker thread and returns true only when every
 * directory and certificate step succeeded. The String arguments are never read.
 */
public class NginxConfigureTask extends AsyncTask<String, Integer, Boolean> {
    private static final String TAG = "NginxConfigureTask";

    /**
     * File names resolved inside conf/certs (the CA pair and dp.crt) and inside conf (nginx.conf
     * and mime.types). The HTTPS block refers to the same names through relative paths, so
     * renaming a constant without editing those strings breaks the config.
     */
    public static final String NGINX_CACERT_FILENAME = "rootca.crt";
    public static final String NGINX_CAKEY_FILENAME = "rootca.key";
    public static final String NGINX_CONF_FILENAME = "nginx.conf";
    public static final String NGINX_MIMETYPES_FILENAME = "mime.types";
    public static final String DIRECTPASS_CERT_FILENAME = "dp.crt";

    /**
     * Receives only the severe and warning messages from copyNginxConf, separately from the
     * android Log output.
     */
    private static Logger logger = Logger.getLogger("nginx.android");

    /**
     * Base directory, used as the nginx prefix. Every other directory field is built beneath it.
     */
    private File nginxDirectory;
    private File logsDirectory;
    private File confDirectory;
    private File certDirectory;
    /**
     * Folder named in ssl_certs_temp, which purgeTempCerts ages out and cleanNgxTempCerts empties.
     */
    private File certTempDirectory;
    /**
     * Folder named in ssl_trusted_server_cas. updateTrustedCerts fills it from the system CA store
     * plus getTrustedCerts.
     */
    private File certTrustedDirectory;

    /**
     * Chunk size for copying a generated string into its file; any content length works because
     * copyNginxConf loops.
     */
    private static final int READ_BUFFER_SIZE = 1024;
    /**
     * Upper bound for reading rootca.crt or rootca.key and for the buffers given to
     * Nginx.getRootCA. Anything past 8192 bytes is not read.
     */
    private static final int ROOTCA_BUFFER_SIZE = 8192;

    /**
     * Preferred local listen ports. They are static and mutable because updateListenPorts may
     * replace them with OS-assigned ports, and later configs and getProxyPorts then report the
     * replacement values.
     */
    private static int HTTP_PROXY_PORT = 35428;
    private static int HTTPS_PROXY_PORT = 35429;

    /**
     * Host name used for the upstream block, the server_name of the extra server block, the script
     * URL and the forced-TLS directive. An empty or null value turns those pieces off in
     * getHTTPsConfig and genDirectPassHeaderConfig.
     */
    public static String DP_SERVER = "dp-server.example";

    /**
     * Resolver addresses placed after PROXY_DNS_PRIMARY on the resolver line. When the primary is
     * empty, the line just gets an extra space.
     */
    private String PROXY_DNS = "8.8.8.8 8.8.4.4";
    private String PROXY_DNS_PRIMARY = "";

    /**
     * PEM text of the root CA and its key, cached statically by updateRootCA. Once both are
     * non-null, every instance reuses them without touching disk or native code.
     */
    private static String caCert = null;
    private static String caKey = null;

    /**
     * Set only by checkEnableProduct. enableDP adds dp.crt, the script injection, the extra server
     * block and the forced-TLS option, and enableTMMS switches url_inspect on.
     */
    public static boolean enableDP = false;
    public static boolean enableTMMS = false;

    /**
     * Leaves every directory field null. Only members that never read them, such as
     * checkEnableProduct, getProxyPorts or isSHA1Used, can be used on such an instance.
     */
    public NginxConfigureTask() {
    }

    /**
     * Only computes paths and creates nothing; doInBackground or generateNginxConfig make the
     * directories.
     */
    public NginxConfigureTask(File nginxDirectory) {
        this.nginxDirectory = nginxDirectory;
        this.logsDirectory = new File(nginxDirectory, "logs");
        this.confDirectory = new File(nginxDirectory, "conf");

        this.certDirectory = new File(nginxDirectory, "conf/certs");
        this.certTempDirectory = new File(nginxDirectory, "conf/certs/temp");
        this.certTrustedDirectory = new File(nginxDirectory, "conf/certs/trustedca");
    }

    /**
     * Steps run in a fixed order: directories, root CA files, trusted CAs, then the temp purge.
     * The first failure returns false and skips the later steps.
     */
    @Override
    protected Boolean doInBackground(String... strings) {
        // makeDirectory creates one level at a time, so parents are created before children. For
        // example, conf must exist before conf/certs, and conf/certs before its temp and trustedca
        // subfolders.
        if (!makeDirectory(nginxDirectory)) {
            return false;
        }
        if (!makeDirectory(logsDirectory)) {
            return false;
        }
        if (!makeDirectory(confDirectory)) {
            return false;
        }
        if (!makeDirectory(certDirectory)) {
            return false;
        }
        if (!makeDirectory(certTempDirectory)) {
            return false;
        }
        if (!makeDirectory(certTrustedDirectory)) {
            return false;
        }

        // The CA pair is rewritten only when either file is missing. If getCACert or getCAKey
        // yields null, nothing is written and the task still goes on to the trusted certs.
        File rootcaCertFile = new File(certDirectory, NGINX_CACERT_FILENAME);
        File rootcaKeyFile = new File(certDirectory, NGINX_CAKEY_FILENAME);
        if (!rootcaCertFile.exists() || !rootcaKeyFile.exists()) {
            // write the root ca files if they have not been generated yet
            if (getCACert() != null && getCAKey() != null) {
                // The first getCACert call may run updateRootCA. When both files are missing, that
                // run clears conf/certs and asks native code for a new pair, so the later calls
                // return the cached strings.
                if (!generateFile(getCACert(), rootcaCertFile)) {
                    return false;
                }
                if (!generateFile(getCAKey(), rootcaKeyFile)) {
                    return false;
                }
            }
        }

        if (!updateTrustedCerts()) {
            return false;
        }

        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the long literal keeps the product from
        // overflowing int arithmetic.
        long max_temp_cert_life_time = 30L * 24 * 60 * 60 * 1000; // 30 days
        purgeTempCerts(max_temp_cert_life_time); // in millisecond

        return true;
    }

    /**
     * Mirrors the device's system CA certificates and the built-in list into certTrustedDirectory
     * as files produced by Nginx.convertCACert. It is synchronized on this instance so two calls
     * on it cannot clean and refill the folder at the same time.
     */
    synchronized private boolean updateTrustedCerts() {
        TrustedCertificateManager trustedMgr = TrustedCertificateManager.getInstance();
        trustedMgr.load();
        // Loading the manager first is what populates the system CA table read here. The table's
        // size is used both for the skip check and for the final log.
        Hashtable certTbl = trustedMgr.getSystemCACertificates();
        ArrayList<String> additionalCerts = getTrustedCerts();
        // Skips the rebuild when the folder already holds at least two files per certificate. For
        // example, 150 system certificates plus 1 extra need 302 or more files; with 301 or fewer,
        // the folder is emptied and refilled.
        if ((certTbl.size() + additionalCerts.size()) * 2 <= getDirectoryFileNum(certTrustedDirectory)) {
            return true;
        }
        //only clean old certs when needed
        cleanNgxTrustedCerts();
        Enumeration e = certTbl.elements();
        try {
            while (e.hasMoreElements()) {
                X509Certificate cert = (X509Certificate) e.nextElement();
                // Base64.DEFAULT wraps lines and ends the output with a newline, so the END marker
                // lands on its own line and forms a valid PEM block.
                String base64Content = Base64.encodeToString(cert.getEncoded(), Base64.DEFAULT);
                base64Content = "-----BEGIN CERTIFICATE-----\n" + base64Content + "-----END CERTIFICATE-----";
                byte[] data = base64Content.getBytes("UTF-8");
                // Each PEM is handed over with the target folder's absolute path, and the native
                // side writes the result there.
                Nginx.convertCACert(data, certTrustedDirectory.getAbsolutePath());
            }
            // Entries from getTrustedCerts are already PEM text and go in unchanged.
            for (String additionalCert : additionalCerts) {
                byte[] data = additionalCert.getBytes("UTF-8");
                Nginx.convertCACert(data, certTrustedDirectory.getAbsolutePath());
            }
            Log.i(TAG, "Convert " + certTbl.size() + " system certs and " + additionalCerts.size() +" trusted certs to trusted folder");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Deletes files in certTempDirectory whose last-modified time is older than now minus
     * cert_life_time, so cached per-site certificates are regenerated after that age.
     */
    private void purgeTempCerts(long cert_life_time) { // in millisecond
        if (certTempDirectory.exists()) {
            final long now = new Date().getTime();
            // For a life time of 30 days, a file last touched 31 days ago falls before the cutoff
            // and is deleted, while one from 29 days ago is kept.
            final long time_stamp = now - cert_life_time;
            File[] files = certTempDirectory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.lastModified() < time_stamp) {
                        return true;
                    }
                    return false;
                }
            });
            // listFiles returns null when the folder cannot be listed, and then nothing is
            // deleted.
            if (files != null) {
                Log.d(TAG, ">>>>> purgeTempCerts delete " + files.length + " cert(s)");
                for (int i = 0; i < files.length; ++i) {
                    files[i].delete();
                }
            }
        }
        return;
    }

    /**
     * Uses mkdir, not mkdirs, so it fails if the parent is missing. It returns true for an
     * existing path even if that path is a plain file.
     */
    private boolean makeDirectory(File directory) {
        if (directory.exists()) {
            return true;
        } else {
            return directory.mkdir();
        }
    }

    /**
     * Streams srcStream into destFile, replacing any existing content. The source stream is left
     * open for the caller to close; generateFile does that.
     */
    private void copyNginxConf(InputStream srcStream, File destFile) throws IOException {
        OutputStream destStream = null;
        try {
            Log.d(TAG, "copy nginx config dest:" + destFile.getPath());
            destStream = new FileOutputStream(destFile);
            byte[] bytes = new byte[READ_BUFFER_SIZE];
            int count;
            // read returns -1 at end of stream, which ends the loop. Each chunk writes only the
            // count bytes actually read.
            while ((count = srcStream.read(bytes)) >= 0) {
                destStream.write(bytes, 0, count);
            }
        } catch (IOException e) {
            logger.severe(e.toString());
            Log.d(TAG, "copy nginx config error:" + e.toString());
            throw e;
        } finally {
            // a failing close is only logged so the original exception is kept
            if (destStream != null) {
                try {
                    destStream.close();
                } catch (IOException e2) {
                    logger.warning(e2.toString());
                }
            }
        }
    }

    /**
     * Builds the same conf/nginx.conf path that generateNginxConfig writes to.
     */
    public File getNginxConfLocation() {
        return new File(confDirectory, NGINX_CONF_FILENAME);
    }

    public File getNginxPrefix() {
        return nginxDirectory;
    }

    /**
     * Encodes the string as UTF-8 and writes it through copyNginxConf. I/O errors are logged and
     * turned into a false result instead of an exception.
     */
    private boolean generateFile(String inputString, File destFile) {
        InputStream srcStream = null;
        boolean ret = true;
        try {
            srcStream = new ByteArrayInputStream(inputString.getBytes(("UTF-8")));
            copyNginxConf(srcStream, destFile);
        } catch (UnsupportedEncodingException e) {
            ret = false;
            Log.e(TAG, "can not generate " + destFile.getName() + ": " + e.getMessage());
        } catch (IOException e) {
            ret = false;
            Log.e(TAG, "can not generate " + destFile.getName() + ": " + e.getMessage());
        } finally {
            if (srcStream != null) {
                try {
                    srcStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "can not close input stream of " + destFile.getName() + ": " + e.getMessage());
                }
            }
        }
        Log.d(TAG, "generateFile result : " + ret);
        return ret;
    }

    /**
     * dp.crt is written only when it is absent, so an existing file is kept. cleanNgxRootCA
     * deletes it along with the CA pair, and it is then written again on the next config
     * generation.
     */
    private boolean generateDPCert() {
        File directPassCertFile = new File(certDirectory, DIRECTPASS_CERT_FILENAME);
        if (!directPassCertFile.exists()) {
            return generateFile(getDPCert(), directPassCertFile);
        }

        return true;
    }

    /**
     * Each step runs only if the previous one succeeded; the else-if chain stops at the first
     * failure. dp.crt is written only when enableDP is set, so checkEnableProduct has to have run
     * first.
     */
    public boolean generateNginxConfig(boolean reload) {
        boolean ret = true;
        if (!makeDirectory(nginxDirectory)) {
            ret = false;
        } else if (!makeDirectory(confDirectory)) {
            ret = false;
        } else if (!generateFile(getNginxConfig(reload), new File(confDirectory, NGINX_CONF_FILENAME))) {
            ret = false;
        } else if (!generateFile(getMimeType(), new File(confDirectory, NGINX_MIMETYPES_FILENAME))) {
            ret = false;
        } else if (enableDP && !generateDPCert()) {
            ret = false;
        }
        Log.d(TAG, "generateNginxConf reload : " + reload + " result : " + ret);
        return ret;
    }

    /**
     * Binds and at once releases a socket to test a port. Port 0 lets the OS choose a free port,
     * and the bound port is returned; a bind failure returns 0.
     */
    private int probeListenPort(int hintPort) {
        try {
            ServerSocket socket = new ServerSocket(hintPort);
            int port = socket.getLocalPort();
            socket.close();
            return port;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * If a preferred port cannot be bound, the probe returns 0, which differs from the stored
     * port, so an OS-chosen free port replaces it. For example, 35428 being taken might yield
     * something like 41213.
     */
    private void updateListenPorts() {
        if (HTTP_PROXY_PORT != probeListenPort(HTTP_PROXY_PORT)) {
            HTTP_PROXY_PORT = probeListenPort(0);
        }
        if (HTTPS_PROXY_PORT != probeListenPort(HTTPS_PROXY_PORT)) {
            HTTPS_PROXY_PORT = probeListenPort(0);
        }
        Log.d(TAG, "updateListenPorts http: " + HTTP_PROXY_PORT + " https: " + HTTPS_PROXY_PORT);
    }

    /**
     * changePlugin is the reload flag from generateNginxConfig. When it is true the ports are not
     * re-probed, so a reload keeps the addresses nginx is already listening on.
     */
    private String getNginxConfig(boolean changePlugin) {

        String error_log;
        String access_log;
        // Disable logs in production and on API levels 21 and 22
        if (PackageChecker.isProduction() || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1)) {
            error_log = "error_log  /dev/null  crit;";
            access_log = "access_log off;";
        } else {
            error_log = "error_log  logs/error.log  debug;";
            access_log = "" +
                    "\t\tlog_format yamato '[$time_local] [$request_time $upstream_response_time] [$request_length $bytes_sent] [$remote_addr] $status $request [$host] [$scheme $connection' '-' '$connection_requests]';\n" +
                    "     access_log logs/access.log yamato;\t\t\t\t\t\t\t\n";
        }

        // The same url_inspect line and sub_filter block are spliced into both the HTTP and HTTPS
        // location blocks.
        String nginx_tmms = getTMMSConfig();
        // false adds the external script tag as well as the info script; genDirectPassHeaderConfig
        // uses the info-only variant.
        String nginx_directpass = getDirectPassConfig(false);

        // Must run before the string below is built, because the listen lines read the static port
        // fields at that moment.
        if (!changePlugin)
            updateListenPorts();

        String nginx_confg = "" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "worker_processes  1;\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "pid        logs/nginx.pid;\t\t\t\t\t\t\t\t\t\t\n" +
                "daemon      off;\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "master_process off;\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "" + error_log + "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +


                "worker_rlimit_nofile 4096;\t\t\t\t\t\t\t\t\t\t\n" +
                "events {worker_connections  1024;}\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +


                "http {\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tsendfile\ton;\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tkeepalive_timeout  30;\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tserver_names_hash_bucket_size 64;\t\t\t\t\t\t\t\n" +
                "\t\tinclude       mime.types;\t\t\t\t\t\t\t\t\t\n" +
                "\t\tdefault_type  application/octet-stream;\t\t\t\t\t\t\n" +
                "\t\tresolver " + PROXY_DNS_PRIMARY + " " + PROXY_DNS + " valid=3600s;\n" +


                "\t\t" + access_log + "\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "     client_max_body_size 0;\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tserver {\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tlisten   127.0.0.1:" + HTTP_PROXY_PORT + ";\t\t\n" +
                "\t\t\t\tlocation / {\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t" + getNginxGZIPConfig() + "\t\t\t\t\n" +
                "\t\t\t\t\t\t\tproxy_pass      " + getProxyPassConfig() + ";\n" +
                "\t\t\t\t\t\t\tproxy_buffers   256 16k;\t\t\t\t\n" +
                "\t\t\t\t\t\t\tproxy_buffer_size   16k;\t\t\t\t\n" +
                "\t\t\t\t\t\t\tproxy_read_timeout \t180;\t\t\t\t\n" +
                "\t\t\t\t\t\t\t" + nginx_directpass + "\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t" + nginx_tmms + "\t\t\t\t\t\t\t\n" +
                "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +


                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tlocation /yamato_monitor { empty_gif;access_log\t\toff;} \n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +

                "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tserver {\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tlisten   127.0.0.1:" + HTTPS_PROXY_PORT + " default ssl;\t\n" +
                "\t\t\t\t" + getHTTPsConfig() + "\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tlocation / {\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t" + getNginxGZIPConfig() + "\t\t\t\t\t\t\n" +
                "\t\t\t\t\tproxy_pass      " + getProxyPassConfig() + ";\t\t\n" +
                "\t\t\t\t\tproxy_buffers   256 16k;\t\t\t\t\t\t\n" +
                "\t\t\t\t\tproxy_buffer_size   16k;\t\t\t\t\t\t\n" +
                "\t\t\t\t\tproxy_read_timeout \t180;\t\t\t\t\t\t\n" +
                "\t\t\t\t\t" + nginx_directpass + "\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t" + nginx_tmms + "\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t" + getDirectPassHeaderConfig() + "\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
        return nginx_confg;
    }

    /**
     * Returns null when the file is unreadable, empty or an I/O error occurs. Otherwise it returns
     * up to length bytes.
     */
    private static String readFromFile(File file, int length) {
        InputStream in = null;
        String str = null;
        if (file.canRead()) try {
            in = new FileInputStream(file);
            byte[] buf = new byte[length];
            // A single read, capped by available() and the buffer size, so for a regular file up
            // to 8192 bytes are taken in one call.
            int readLen = in.read(buf, 0, Math.min(in.available(), buf.length));
            Log.d(TAG, "readFromFile input stream read:" + readLen);
            // new String without a charset decodes with the platform default; PEM text is ASCII,
            // so this yields the same characters.
            if (readLen > 0) str = new String(buf, 0, readLen);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (null != in) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Fills the static caCert and caKey from disk when both files exist. Otherwise it clears the
     * cert folders and asks native code for a fresh pair. If that call fails, both stay null, and
     * the next getter call tries again.
     */
    private void updateRootCA() {
        File certFile = new File(certDirectory, NGINX_CACERT_FILENAME);
        File keyFile = new File(certDirectory, NGINX_CAKEY_FILENAME);
        // Both files must exist. If only one does, the pair is regenerated so the certificate and
        // key cannot come from different generations.
        if (certFile.exists() && keyFile.exists()) {
            caCert = readFromFile(certFile, ROOTCA_BUFFER_SIZE);
            caKey = readFromFile(keyFile, ROOTCA_BUFFER_SIZE);
        } else {
            /* a new root ca invalidates the cert cache */
            cleanNgxTempCerts();
            // Deletes only plain files in conf/certs, which means the CA pair and dp.crt. The temp
            // and trustedca subfolders survive, but their files were handled just before or are
            // left as they are.
            cleanNgxRootCA();
            byte[] buf_cert = new byte[ROOTCA_BUFFER_SIZE];
            byte[] buf_key = new byte[ROOTCA_BUFFER_SIZE];
            // Single-element arrays act as output parameters: the native call stores the byte
            // lengths of the certificate and key in element 0.
            int[] ca_len = new int[1];
            int[] key_len = new int[1];
            // A return value of 0 means success. The lengths then bound the Strings, so unused
            // buffer bytes are not included.
            if (Nginx.getRootCA(buf_cert, ca_len, buf_key, key_len) == 0) {
                Log.d(TAG, "certLen:" + ca_len[0] + " keyLen:" + key_len[0]);
                caCert = new String(buf_cert, 0, ca_len[0]);
                caKey = new String(buf_key, 0, key_len[0]);
            }
        }
        Log.d(TAG, "caCert:" + caCert);
        Log.d(TAG, "caKey loaded: " + (caKey != null));
    }

    /**
     * Only inspects the cached caCert; it does not load it. If getCACert has not filled the cache,
     * it returns false.
     */
    public boolean isSHA1Used() {
        Log.d("SHA2", "isSHA1Used");

        if (caCert == null || caKey == null)
            return false;

        CertificateFactory cf;
        boolean isSHA1 = false;
        try {
            cf = CertificateFactory.getInstance("X.509");
            X509Certificate caCrt = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(caCert.getBytes(Charset.forName("UTF-8"))));
            // The check is case-insensitive on the signature algorithm name. For example,
            // "SHA1withRSA" gives true and "SHA256withRSA" gives false. A parse error leaves
            // false.
            if (caCrt.getSigAlgName() != null && caCrt.getSigAlgName().toLowerCase().contains("sha1"))
                isSHA1 = true;
            Log.d("SHA2", "getSigAlgName:" + caCrt.getSigAlgName());
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSHA1;
    }

    /**
     * Lazily loads via updateRootCA only while the cache is null, so after a success later calls
     * are simple reads. The lock is per instance while the cache is static.
     */
    synchronized public String getCACert() {
        if (caCert == null) updateRootCA();
        return caCert;
    }

    /**
     * Shares updateRootCA with getCACert. If the certificate is cached but the key is null, the
     * whole pair is reloaded or regenerated.
     */
    synchronized private String getCAKey() {
        if (caKey == null) updateRootCA();
        return caKey;
    }

    /**
     * Extra PEM certificates written to the trusted folder beside the system store. The list's
     * size counts toward the skip check in updateTrustedCerts.
     */
    private ArrayList<String> getTrustedCerts () {
        ArrayList<String> trustedCerts = new ArrayList<String>();
        String digicert_verisign = "-----BEGIN CERTIFICATE-----\n" +
                "MIICPDCCAaUCEHC65B0Q2Sk0tjjKewPMur8wDQYJKoZIhvcNAQECBQAwXzELMAkG\n" +
                "A1UEBhMCVVMxFzAVBgNVBAoTDlZlcmlTaWduLCBJbmMuMTcwNQYDVQQLEy5DbGFz\n" +
                "cyAzIFB1YmxpYyBQcmltYXJ5IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MB4XDTk2\n" +
                "MDEyOTAwMDAwMFoXDTI4MDgwMTIzNTk1OVowXzELMAkGA1UEBhMCVVMxFzAVBgNV\n" +
                "BAoTDlZlcmlTaWduLCBJbmMuMTcwNQYDVQQLEy5DbGFzcyAzIFB1YmxpYyBQcmlt\n" +
                "YXJ5IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MIGfMA0GCSqGSIb3DQEBAQUAA4GN\n" +
                "ADCBiQKBgQDJXFme8huKARS0EN8EQNvjV69qRUCPhAwL0TPZ2RHP7gJYHyX3KqhE\n" +
                "BarsAx94f56TuZoAqiN91qyFomNFx3InzPRMxnVx0jnvT0Lwdd8KkMaOIG+YD/is\n" +
                "I19wKTakyYbnsZogy1Olhec9vn2a/iRFM9x2Fe0PonFkTGUugWhFpwIDAQABMA0G\n" +
                "CSqGSIb3DQEBAgUAA4GBALtMEivPLCYATxQT3ab7/AoRhIzzKBxnki98tsX63/Do\n" +
                "lbwdj2wsqFHMc9ikwFPwTtYmwHYBV4GSXiHx0bH/59AhWM1pF+NEHJwZRDmJXNyc\n" +
                "AA9WjQKZ7aKQRUzkuxCkPfAyAw7xzvjoyVGM5mKf5p/AfbdynMk2OmufTqj/ZA1k\n"+
                "-----END CERTIFICATE-----";
        trustedCerts.add(digicert_verisign);
        return trustedCerts;
    }

    /**
     * Empty unless enableDP is set. In that case it adds the upstream and extra server block at
     * http level, after the two main servers.
     */
    private String getDirectPassHeaderConfig () {
        String nginx_http_dp_header_config = "";
        if (enableDP)
            nginx_http_dp_header_config = "" +
                    "\n\t\t\t" + genDirectPassHeaderConfig(true) + "" +
                    "\t\t\t" +
                    "\n";

        return  nginx_http_dp_header_config;
    }

    /**
     * The SSL directives shared by the main HTTPS server and the extra server block. The CA pair
     * is named by paths relative to the conf directory, where doInBackground writes it. The temp
     * and trusted folders are inserted as their File paths.
     */
    private String getHTTPsConfig() {
        String nginx_https_config = "";
        String nginx_forcev12opt = "";
        // The forced-TLS line is added only when both enableDP is set and DP_SERVER is non-empty;
        // otherwise that config line is blank.
        if ( enableDP && DP_SERVER != null && DP_SERVER.length() > 0)
            nginx_forcev12opt = "ssl_force_v12_url " + DP_SERVER + ";";
        nginx_https_config = " \t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tssl on;\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tssl_bump on;\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\tssl_cert_cache_file on;\t\t\t\t\t    \n" +
                "\t\t\t\tssl_certs_temp " + certTempDirectory + ";\n" +
                "\t\t\t\tssl_bump_mimic_server on; \t\t\t\t\t\n" +
                "\t\t\t\tssl_bump_verify_server on;\t\t\t\t\t\n" +
                "              ssl_trusted_server_cas " + certTrustedDirectory + "; \n" +
                "\t\t\t\tssl_certificate certs/rootca.crt;\t\t\t\n" +
                "\t\t\t\tssl_certificate_key certs/rootca.key;\t\t\n" +
                "\t\t\t\tssl_ciphers  HIGH:!aNULL:!MD5;\t\t\t\t\n" +
                "\t\t\t    " + nginx_forcev12opt + "\t\t\t\t\t\t\t\n";
        return nginx_https_config;
    }

    /**
     * Builds an upstream with keepalive for DP_SERVER:443 and a server block selected by
     * server_name on the same local port as the main server. It sends requests through the same
     * proxy_pass with extra headers. Only the isHTTPs form is used here.
     */
    private String genDirectPassHeaderConfig(boolean isHTTPs) {
        String nginx_server_config = "";
        String upstream_config = "";
        // With no DP_SERVER there is nothing to name the upstream or server by, so the whole block
        // is left out.
        if (DP_SERVER == null || DP_SERVER.length() == 0)
            return nginx_server_config;

        String http_port = HTTP_PROXY_PORT + "";
        String https_config = "";
        String dp_api_key_config = "";
        String proxy_ssl_opt = "";
        String nginx_directpass = "";
        // In HTTPS mode the block listens on the HTTPS port with the shared SSL settings. It also
        // adds the MUPAccount values as request headers and verifies the upstream against
        // certs/dp.crt, at most 3 levels deep.
        if (isHTTPs) {
            http_port = HTTPS_PROXY_PORT + "";
            https_config = getHTTPsConfig();
            dp_api_key_config = "" +
                    "\t\t\t\tproxy_set_header X-YAMATO-AUTHKEY " + MUPAccount.authKey + ";\t\n" +
                    "\t\t\t\tproxy_set_header X-YAMATO-ACCOUNTID " + MUPAccount.accountID + ";\t\n" +
                    "\t\t\t\tproxy_set_header X-YAMATO-PID " + MUPAccount.pID + ";\t\t\n" +
                    "\t\t\t\tproxy_set_header X-YAMATO-LOCALE " + MUPAccount.locale + ";\t\n" +
                    "\t\t\t\tproxy_set_header X-YAMATO-GUID " + MUPAccount.deviceGUID + ";\t\n";
            proxy_ssl_opt =
                    "\t\t\t\tproxy_ssl_verify on;\t\t\t\t\t\t\t\n" +
                    "\t\t\t\tproxy_ssl_ciphers DEFAULT:!EXPORT;\t\t\t\t\n" +
                    "\t\t\t\tproxy_ssl_verify_depth 3;\t\t\t\t\t\t\n" +
                    "\t\t\t\tproxy_ssl_trusted_certificate certs/dp.crt;\n";
        }
        // The info-only script variant, so pages on DP_SERVER do not also load content_script.js
        // from that same host.
        nginx_directpass = getDirectPassConfig(true);

        // Upstream keepalive needs HTTP/1.1 and an empty Connection header, which is why the
        // server block below sets both.
        upstream_config =  "" +
                "   \tupstream " + DP_SERVER + " {                    \n" +
                "\t\t\tserver " + DP_SERVER + ":443;\t\t\t\t\n" +
                " \t\tkeepalive 10;\t\t\t\t\t\t\t\n" +
                "\t  \t}\t\t\t\t\t\t\t\t\t\t\t\n";

        // Its listen address equals the main server's, so nginx picks it only when the request's
        // host matches DP_SERVER; other hosts still fall through to the main server.
        nginx_server_config =  "" +
                "\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tserver {\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\tlisten       127.0.0.1:" + http_port + ";\t\t\t\n" +
                "\t\t\tserver_name  " + DP_SERVER + ";\t\t\n" +
                "\t\t\t" + https_config + "\t\t\t\t\t\t\t\n" +
                "\t\t\tlocation / {\t\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t\t" + getNginxGZIPConfig() + "\t\t\t\t\n" +
                "\t\t\t\tproxy_pass      " + getProxyPassConfig() + ";\t\n" +

                "\t\t\t\tproxy_buffers   256 16k;\t\t\t\t\t\t\n" +
                "\t\t\t\tproxy_buffer_size   16k;\t\t\t\t\n" +
                "\t\t\t\tproxy_max_temp_file_size        0k;\t\t\n" +
                "\t\t\t\tproxy_http_version 1.1;\t\t\t\t\t\n" +
                "\t\t\t\tproxy_set_header Connection \"\";\t\t\n" +
                "\t\t\t\t" + dp_api_key_config + "\t\t\t\t\t\t\t\n" +
                "\t\t\t\t" + proxy_ssl_opt + "\t\t\t\t\t\t\t\t\n" +
                "\t\t\t\t" + nginx_directpass + "\t\t\t\t\t\n" +
                "\t\t\t}\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\t}\t\t\t\t\t\t\t\t\t\t\t\t\n";

        return upstream_config + nginx_server_config;
    }

    /**
     * Produces one url_inspect line, on when enableTMMS is set and off otherwise, so the directive
     * is always present in both location blocks.
     */
    private String getTMMSConfig() {
        String nginx_tmms = "";
        if (enableTMMS)
            nginx_tmms += "\t\t\t\t\turl_inspect on;\t\t\t\t\t\t\t\n";
        else
            nginx_tmms +="\t\t\t\t\turl_inspect off;\t\t\t\t\t\t\n";
        return nginx_tmms;
    }

    /**
     * When enableDP is set, the first ">" in a response is replaced by ">" followed by the script
     * tags, once only. The custom inject_if_no_head line covers pages handled by that directive.
     * Without enableDP, only sub_filter_once off is emitted.
     */
    private String getDirectPassConfig(boolean onlyinfo) {
        Log.e(TAG, "DP Server: " + DP_SERVER);
        String jsscript = "<script type=\"text/javascript\">var yamatoInfo={proxyType:\"android\",proxyVersion:\"" + VersionInfo.getFullVerString() + "\",PID:\"" + MUPAccount.pID + "\"}</script>";
        String scriptStr = "<script src=\"https://" + DP_SERVER + "/extensionFrame/content_script.js\"></script>";
        // onlyinfo=false appends the content_script.js tag from DP_SERVER after the inline info
        // script.
        if (!onlyinfo)
            jsscript += scriptStr;
        String logParser = "";
        if (enableDP)
            logParser = "" +
                    "\t\t\t\t\t\t\tsub_filter   >\t\t\t\t\t\t\t\t\n" +
                    "\t\t\t\t\t\t\t'>" + jsscript + "';\t\t\t\t\t\t\t\t\n" +
                    "\t\t\t\t\t\t\tsub_filter_once on;\t\t\t\t\t\t\t\n" +
                    "\t\t\t\t\t\t\tinject_if_no_head '<head>" + jsscript + "</head><';\t\n";
        else
            logParser += "\t\t\t\t\tsub_filter_once off;\t\t\t\n";

        return logParser;
    }

    /**
     * Both flags are cleared first, so a missing or empty product list leaves both features off.
     * The result lasts until the next call and is read by every later config generation.
     */
    public void checkEnableProduct(Context ctx) {
        enableTMMS = false;
        enableDP = false;

        VpnSqliteAdapter sqliteAdapter = VpnSqliteAdapter.getInstance(ctx);
        String appName = "com.pelsavio.vpn.module";
        boolean isTestAPP = sqliteAdapter.getProductEnableFromDB(appName);
        appName = "com.pelsavio.vpn.directpass";
        boolean isTestDPAPP = sqliteAdapter.getProductEnableFromDB(appName);

        Log.d(TAG, "isTestAPP : " + isTestAPP + " isTestDPAPP : " + isTestDPAPP);

        ArrayList<VpnSqliteAdapter.ProductInfo> localProductList = sqliteAdapter.getProductList();
        if (localProductList != null) {
            for (VpnSqliteAdapter.ProductInfo p : localProductList) {
                // A name containing both substrings only reaches this branch, because of the
                // else-if.
                if (p.productName.contains("directpass")) {
                    if (p.isEnable) {
                        // Enabled only when the auth key is no longer the literal placeholder
                        // string or either test package flag is set. For example, a placeholder
                        // key with no test flags keeps enableDP false.
                        if (!MUPAccount.authKey.equals("X-YAMATO-AUTHKEY") ||
                                isTestAPP || isTestDPAPP)
                            enableDP = true;
                    }
                } else if (p.productName.contains("tmms")) {
                    if (p.isEnable) {
                        enableTMMS = true;
                    }
                }
            }
        }
        Log.d(TAG, "product status >>> dp : " + enableDP + " tmms : " + enableTMMS);
    }

    /**
     * Counts every entry, including subfolders, and gives 0 for a missing or non-directory path.
     */
    private int getDirectoryFileNum(File directory) {
        int fileNum = 0;
        if (directory != null && directory.exists() && directory.isDirectory()) {
            String[] files = directory.list();
            if (files != null)
                fileNum = files.length;
        }

        Log.d(TAG, ">>>>> directory " + directory.getAbsolutePath() + " has " + fileNum + " files");
        return fileNum;
    }

    /**
     * Removes plain files only, so subfolders and their contents survive. Failed deletions are
     * ignored.
     */
    private void cleanDirectoryFiles(File directory) {
        if (directory != null && directory.exists() && directory.isDirectory()) {
            Log.d(TAG, ">>>>> clean directory files:" + directory.getAbsolutePath());
            String[] files = directory.list();
            if (files != null)
                for (int i = 0; i < files.length; ++i) {
                    File f = new File(directory, files[i]);
                    // This file-only check is what lets cleanNgxRootCA run on conf/certs without
                    // touching temp or trustedca.
                    if (f.isFile())
                        f.delete();
                }
        }
    }

    /**
     * Clears all cached per-site certificates regardless of age, unlike purgeTempCerts.
     */
    public void cleanNgxTempCerts() {
        cleanDirectoryFiles(certTempDirectory);
    }
    private void cleanNgxRootCA() {
        cleanDirectoryFiles(certDirectory);
    }
    private void cleanNgxTrustedCerts() {
        cleanDirectoryFiles(certTrustedDirectory);
    }
    public void cleanNgxLogs() {
        cleanDirectoryFiles(logsDirectory);
    }

    /**
     * Formats the current static ports, for example "http:35428 https:35429", including any
     * replacements made by updateListenPorts.
     */
    public String getProxyPorts() {
        StringBuilder sb = new StringBuilder();
        sb.append("http:");
        sb.append(HTTP_PROXY_PORT);
        sb.append(" ");
        sb.append("https:");
        sb.append(HTTPS_PROXY_PORT);
        Log.d(TAG, "getProxyPorts: " + sb.toString());
        return sb.toString();
    }

    /**
     * Creates only the top directory; the subfolders are left to doInBackground and
     * generateNginxConfig.
     */
    public void startCreateFolder() {
        boolean ret = makeDirectory(nginxDirectory);
        Log.d(TAG, "make " + nginxDirectory + " : " + ret);
    }
    /**
     * PEM text written to certs/dp.crt and named by proxy_ssl_trusted_certificate when verifying
     * the DP_SERVER upstream.
     */
    private String getDPCert() {
        String directpassCert = "-----BEGIN CERTIFICATE-----\n" +
                "MIIFujCCA6KgAwIBAgIJALtAHEP1Xk+wMA0GCSqGSIb3DQEBBQUAMEUxCzAJBgNV\n" +
                "BAYTAkNIMRUwEwYDVQQKEwxTd2lzc1NpZ24gQUcxHzAdBgNVBAMTFlN3aXNzU2ln\n" +
                "biBHb2xkIENBIC0gRzIwHhcNMDYxMDI1MDgzMDM1WhcNMzYxMDI1MDgzMDM1WjBF\n" +
                "MQswCQYDVQQGEwJDSDEVMBMGA1UEChMMU3dpc3NTaWduIEFHMR8wHQYDVQQDExZT\n" +
                "d2lzc1NpZ24gR29sZCBDQSAtIEcyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIIC\n" +
                "CgKCAgEAr+TufoskDhJuqVAtFkQ7kpJcyrhdhJJCEyq8ZVeCQD5XJM1QiyUqt2/8\n" +
                "76LQwB8CJEoTlo8jE+YoWACjR8cGp4QjK7u9lit/VcyLwVcfDmJlD909Vopz2q5+\n" +
                "bbqBHH5CjCA12UNNhPqE21Is8w4ndwtrvxEvcnifLtg+5hg3Wipy+dpikJKVyh+c\n" +
                "6bM8K8vzARO/Ws/BtQpgvd21mWRTuKCWs2/iJneRjOBiEAKfNA+k1ZIzUd6+jbqE\n" +
                "emA8atufK+ze3gE/bk3lUIbLtK/tREDFylqM2tIrfKjuvqblCqoOpd8FUrdVxyJd\n" +
                "MmqXl2MT28nbeTZ7hTpKxVKJ+STnnXepgv9VHKVxaSvRAiTysybUa9oEVeXBCsdt\n" +
                "MDeQKuSeFDNeFhdVxVu1yzSJkvGdJo+hB9TGsnhQ2wwMC3wLjEHXuendjIj3o02y\n" +
                "MszYF9rNt85mndT9Xv+9lz4pded+p2JYryU0pUHHPbwNUMoDAw8IWh+Vc3hiv69y\n" +
                "FGkOpeUDDniOJihC8AcLYiAQZzlG+qkDzAQ4embvIIO1jEpWjpEA/I5cgt6IoMPi\n" +
                "aG59je883WX0XaxR7ySArqpWl2/5rX3aYT+YdzylkbYcjCbaZaIJbcHiVOO5ykxM\n" +
                "gI93e2CaHt+28kgeDrpOVG2Y4OGiGqJ3UM/EY5LsRxmd6+ZrzsECAwEAAaOBrDCB\n" +
                "qTAOBgNVHQ8BAf8EBAMCAQYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUWyV7\n" +
                "lqRlUX64OfPAeGZe6Drn8O4wHwYDVR0jBBgwFoAUWyV7lqRlUX64OfPAeGZe6Drn\n" +
                "8O4wRgYDVR0gBD8wPTA7BglghXQBWQECAQEwLjAsBggrBgEFBQcCARYgaHR0cDov\n" +
                "L3JlcG9zaXRvcnkuc3dpc3NzaWduLmNvbS8wDQYJKoZIhvcNAQEFBQADggIBACe6\n" +
                "45R88a7A3hfm5djV9VSwg/S7zV4Fe0+fdWavPOhWfvxyeDgD2StiGwC5+OlgzczO\n" +
                "UYrHUDFu4Up+GC9pWbY9ZIEr44OE5iKHjn3g7gKZYbge9LgriBIWhMIxkziWMaa5\n" +
                "O1M/wySTVltpkuzFwbs4AOPsF6m43Md8AYOfMke6UiI0HTJ6CVanfCU2qT1L2sCC\n" +
                "bwq7EsiHSycR+R4tx5M/nttfJmtS2S6K8RTGRI0Vqbe/vd6mGu6uLftIdxf+u+yv\n" +
                "GPUqUfA5hJeVbG4bwyvEdGB5JbAKJ9/fXtI5z0V9QkvfsywexcZdylU6oJxpmo/a\n" +
                "77KwPJ+HbBIrZXAVUjEaJM9vMSNQH4xPjyPDdEFjHFWoFN0+4FFQz/EbMFYOkrCC\n" +
                "hdiDyyJkvC24JdVUorgG6q2SpCSgwYa1ShNqR88uC1aVVMvOmttqtKay20EIhid3\n" +
                "92qgQmwLOM7XdVAyksLfKzAiSNDVQTglXaTpXZ/GlHXQRf0wl0OPkKsKx4ZzYEpp\n" +
                "Ld6leNcG2mqeSz53OiATIgHQv2ieY2BrNU0LbbqhPcCT4H8js1WtciVORvnSFu+w\n" +
                "ZMEBnunKoGqYDs/YYPIvSbjkQuE4NRb0yG5P94FW6LqjviOvrv1vA+ACOzB2+htt\n" +
                "Qc8Bsem4yWb02ybzOqR08kkkW8mw0FfB+j564ZfJ\n" +
                "-----END CERTIFICATE-----";
        return directpassCert;
    }

    /**
     * A single-line nginx types block written as mime.types, which the http block includes;
     * unknown extensions fall back to default_type.
     */
    private String getMimeType() {
        String mimeType = "types {" +
                "text/html                             html htm shtml;" +
                "text/css                              css;" +
                "text/xml                              xml;" +
                "image/gif                             gif;" +
                "image/jpeg                            jpeg jpg;" +
                "application/javascript                js;" +
                "application/atom+xml                  atom;" +
                "application/rss+xml                   rss;" +
                "text/mathml                           mml;" +
                "text/plain                            txt;" +
                "text/vnd.sun.j2me.app-descriptor      jad;" +
                "text/vnd.wap.wml                      wml;" +
                "text/x-component                      htc;" +
                "image/png                             png;" +
                "image/tiff                            tif tiff;" +
                "image/vnd.wap.wbmp                    wbmp;" +
                "image/x-icon                          ico;" +
                "image/x-jng                           jng;" +
                "image/x-ms-bmp                        bmp;" +
                "image/svg+xml                         svg svgz;" +
                "image/webp                            webp;" +
                "application/font-woff                 woff;" +
                "application/java-archive              jar war ear;" +
                "application/json                      json;" +
                "application/mac-binhex40              hqx;" +
                "application/msword                    doc;" +
                "application/pdf                       pdf;" +
                "application/postscript                ps eps ai;" +
                "application/rtf                       rtf;" +
                "application/vnd.ms-excel              xls;" +
                "application/vnd.ms-fontobject         eot;" +
                "application/vnd.ms-powerpoint         ppt;" +
                "application/vnd.wap.wmlc              wmlc;" +
                "application/vnd.google-earth.kml+xml  kml;" +
                "application/vnd.google-earth.kmz      kmz;" +
                "application/x-7z-compressed           7z;" +
                "application/x-cocoa                   cco;" +
                "application/x-java-archive-diff       jardiff;" +
                "application/x-java-jnlp-file          jnlp;" +
                "application/x-makeself                run;" +
                "application/x-perl                    pl pm;" +
                "application/x-pilot                   prc pdb;" +
                "application/x-rar-compressed          rar;" +
                "application/x-redhat-package-manager  rpm;" +
                "application/x-sea                     sea;" +
                "application/x-shockwave-flash         swf;" +
                "application/x-stuffit                 sit;" +
                "application/x-tcl                     tcl tk;" +
                "application/x-x509-ca-cert            der pem crt;" +
                "application/x-xpinstall               xpi;" +
                "application/xhtml+xml                 xhtml;" +
                "application/zip                       zip;" +
                "application/octet-stream              bin exe dll;" +
                "application/octet-stream              deb;" +
                "application/octet-stream              dmg;" +
                "application/octet-stream              iso img;" +
                "application/octet-stream              msi msp msm;" +
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document    docx;" +
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet          xlsx;" +
                "application/vnd.openxmlformats-officedocument.presentationml.presentation  pptx;" +
                "audio/midi                            mid midi kar;" +
                "audio/mpeg                            mp3;" +
                "audio/ogg                             ogg;" +
                "audio/x-m4a                           m4a;" +
                "audio/x-realaudio                     ra;" +
                "video/3gpp                            3gpp 3gp;" +
                "video/mp4                             mp4;" +
                "video/mpeg                            mpeg mpg;" +
                "video/quicktime                       mov;" +
                "video/webm                            webm;" +
                "video/x-flv                           flv;" +
                "video/x-m4v                           m4v;" +
                "video/x-mng                           mng;" +
                "video/x-ms-asf                        asx asf;" +
                "video/x-ms-wmv                        wmv;" +
                "video/x-msvideo                       avi;" +
                "}";
        return mimeType;
    }

    /**
     * Added to every location block, so gzip-encoded upstream responses can be decompressed with
     * 256 buffers of 16k.
     */
    private String getNginxGZIPConfig() {
        return "" +
                "\t\t\tgunzip on;\t\t\t\t\n" +
                "\t\t\tgunzip_buffers  256 16k;\t\n";
    }

    private String getProxyPassConfig() {
        return "$scheme://$host";
    }
}
