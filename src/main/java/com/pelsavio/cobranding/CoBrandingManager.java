/*
 * Manages co-branding images kept in a res_files folder under the app's data directory. On first
 * creation it logs device details, records whether the screen is xlarge, and resolves the data and
 * APK paths. If Config says nothing is installed, it then copies the default images out of the
 * APK's assets and records the outcome. Images can later be replaced from a downloaded zip, which
 * marks them as from WSE, or reset to the defaults. getDrawable resolves a name to a
 * locale-specific file first and falls back to the plain file, reinstalling defaults if that is
 * missing too.
 */
package com.pelsavio.cobranding;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.pelsavio.cobranding.data.config.Config;
import com.pelsavio.util.LangMapping;
import com.pelsavio.util.Log;
import com.pelsavio.util.LogInformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CoBrandingManager {
    private final static String LOG_TAG = LogInformation.makeLogTag(CoBrandingManager.class);

    private static final String APK_FILE_RESOURCE_PREFIX = "assets/resources/";
    private static final String APK_FILE_RESOURCE_XLARGE_PREFIX = APK_FILE_RESOURCE_PREFIX + "xhdpi/";
    private static final String APK_FILE_RESOURCE_HDPI_PREFIX = APK_FILE_RESOURCE_PREFIX + "hdpi/";
    private static final String RES_FILES = "res_files";

    /**
     * Singleton: the context from the first getInstance call is kept, and later calls reuse it
     * along with the paths.
     */
    private static CoBrandingManager mInstance = null;

    private String RES_FILE_PATH;
    private String APK_FILE_PATH;
    /**
     * Static and set only in sysInfoDump, so it reflects the screen size at construction;
     * installDefaultsFiles uses it to decide whether xhdpi images are copied too.
     */
    private static boolean isTablet = false;
    private boolean isDebug = false;

    /**
     * Config gets the context before init runs, since init reads and writes Config's installed
     * flag.
     */
    private CoBrandingManager(Context mContext) {
        super();
        this.mContext = mContext;
        Config.setContext(mContext);
        init();
    }

    public static CoBrandingManager getInstance(Context mContext) {
        if (mInstance == null) {
            mInstance = new CoBrandingManager(mContext);
        }
        return mInstance;
    }

    private Context mContext;

    /**
     * sysInfoDump must run first because it sets isTablet, and setPath must run before install
     * because install reads both paths.
     */
    private void init() {
        sysInfoDump(mContext);
        setPath(mContext);
        if (!Config.isResourceInstalled()) {
            download();
            Config.setResourceInstalled(install());
        }

    }

    /**
     * Skipped when the current images came from a zip, so a downloaded set is not replaced.
     * Otherwise res_files is emptied, removed and refilled from the APK.
     */
    public void upgrade() {
        if (Config.isResourceInstalledFromWSE()) {
            Log.d(LOG_TAG, "CoBranding from WSE, do not local update.");
            return;
        }
        Log.d(LOG_TAG, "Upgrading ...");
        File folder = new File(RES_FILE_PATH + RES_FILES);
        if (folder.exists()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Only direct children are deleted; folder.delete() below fails if any could
                    // not be removed, and either result is only logged.
                    boolean delete = file.delete();
                    Log.e(LOG_TAG, "Delete " + file.getAbsolutePath() + " return : " + delete);
                }
            }
            boolean delete = folder.delete();
            Log.d(LOG_TAG, "Delete " + folder.getAbsolutePath() + " return : " + delete);
        }
        download();
        Config.setResourceInstalled(install());
    }

    /**
     * IO errors are printed and swallowed; the result tells whether the defaults were installed.
     */
    private boolean install() {
        checkDirs();
        try {
            installDefaultsFiles();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Unlike install, this clears the from-WSE flag on success, so a later upgrade will again
     * reinstall defaults; on failure the flag stays as it was.
     */
    public void rollbackToDefaultFiles() {
        checkDirs();
        try {
            installDefaultsFiles();
            Config.setResourceInstalledFromWSE(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setPath(String RES_FILE_PATH, String APK_FILE_PATH) {
        this.RES_FILE_PATH = RES_FILE_PATH;
        this.APK_FILE_PATH = APK_FILE_PATH;
    }

    private void setPath(Context context) {
        this.RES_FILE_PATH = getAppDataDir(context);
        this.APK_FILE_PATH = getApkFilePath(context);
    }

    /**
     * Does nothing when the data directory is missing; otherwise it creates res_files if absent,
     * logging a failed mkdir without throwing.
     */
    private void checkDirs() {
        File appData = new File(RES_FILE_PATH);

        if (!appData.exists()) {
            Log.e(LOG_TAG, "Application home does not exist!");
            return;
        }

        String[] folders = {RES_FILES};

        for (int i = 0; i < folders.length; i++) {

            String folderName = folders[i];
            File folder = new File(RES_FILE_PATH + folderName);

            if (!folder.exists()) {
                if (!folder.mkdir()) {
                    Log.e(LOG_TAG, "Couldn't create " + RES_FILE_PATH + folderName + " directory!");
                }
            } else {
                Log.d(LOG_TAG, "Directory '" + folder.getAbsolutePath() + "' already exists!");
            }
        }
    }

    /**
     * Copies each file entry under the hdpi asset folder, and on xlarge screens also the xhdpi
     * folder, into res_files with the prefix stripped. For example,
     * "assets/resources/hdpi/logo.png" becomes res_files/logo.png. Both folders write to the same
     * target, so a name present in both ends up with whichever entry comes later in the archive.
     */
    private void installDefaultsFiles() throws IOException {
        ZipFile zipSource = null;
        FileOutputStream out = null;
        try {
            byte[] buffer = new byte[8 * 1024];

            zipSource = new ZipFile(APK_FILE_PATH);
            Enumeration<? extends ZipEntry> zipEntries = zipSource.entries();

            String[] imagePrefix;
            if (isTablet) {
                imagePrefix = new String[]{APK_FILE_RESOURCE_HDPI_PREFIX, APK_FILE_RESOURCE_XLARGE_PREFIX};
            } else {
                imagePrefix = new String[]{APK_FILE_RESOURCE_HDPI_PREFIX};
            }

            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipEntries.nextElement();
                String entryName = entry.getName();
                for (String imagePath : imagePrefix) {
                    // Names ending in the separator are directory entries and are skipped.
                    if (entryName != null && entryName.startsWith(imagePath) && !entryName.endsWith(File.separator)) {
                        String fileName = entryName.substring(imagePath.length());
                        File parentFolder = new File(RES_FILE_PATH + RES_FILES + File.separator);
                        if (!parentFolder.exists()) {
                            parentFolder.mkdirs();
                        }
                        File outputFile = new File(RES_FILE_PATH + RES_FILES + File.separator + fileName);

                        outputFile.createNewFile();
                        InputStream in = zipSource.getInputStream(entry);
                        out = new FileOutputStream(outputFile);

                        int count = -1;
                        // Copies in 8 KB chunks until read returns no more bytes; an existing
                        // target is overwritten because FileOutputStream truncates it.
                        while ((count = in.read(buffer)) > 0)
                            out.write(buffer, 0, count);

                        in.close();
                        out.close();
                        Log.i(LOG_TAG, outputFile.getAbsolutePath() + "  installed");
                    }
                }
            }
            zipSource.close();
        } catch (Exception ex) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ex.printStackTrace();
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        } finally {
            if (zipSource != null) {
                zipSource.close();
            }
        }
        Log.d(LOG_TAG, "install finish");
    }

    /**
     * Prefers the package's data directory and falls back to the parent of the files directory;
     * the result always ends with a separator so names can be appended directly.
     */
    private String getAppDataDir(Context context) {
        String path;
        try {
            path = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.dataDir;
        } catch (Exception e) {
            path = context.getFilesDir().getParent();
        }
        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    private String getApkFilePath(Context context) {
        String apkPath = context.getPackageCodePath();
        if (!apkPath.endsWith(File.separator)) {
            apkPath += File.separator;
        }
        return apkPath;
    }

    private void sysInfoDump(Context context) {
        Locale currentLoc = Locale.getDefault();

        if (isDebug) {
            Log.i(LOG_TAG, currentLoc.getDisplayCountry());
            Log.i(LOG_TAG, currentLoc.getCountry());
            Log.i(LOG_TAG, currentLoc.getDisplayLanguage());
            Log.i(LOG_TAG, currentLoc.getLanguage());
        }


        Resources res = context.getApplicationContext().getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;

        if (isDebug) {
            Log.i(LOG_TAG, locale.getDisplayCountry());
            Log.i(LOG_TAG, locale.getCountry());
            Log.i(LOG_TAG, locale.getDisplayLanguage());
            Log.i(LOG_TAG, locale.getLanguage());
        }
        switch (conf.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                Log.i(LOG_TAG, "Orientation landscape");
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                Log.i(LOG_TAG, "Orientation portrait");
                break;
            default:
                Log.i(LOG_TAG, "Orientation undefined");
                break;
        }
        switch (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                Log.i(LOG_TAG, "Screen size small");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Log.i(LOG_TAG, "Screen size normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                Log.i(LOG_TAG, "Screen size large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Log.i(LOG_TAG, "Screen size xlarge");
                break;
            default:
                Log.i(LOG_TAG, "Screen size undefined");
                break;
        }

        // Only SCREENLAYOUT_SIZE_XLARGE counts as a tablet; large screens do not.
        int size = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            isTablet = true;
        } else {
            isTablet = false;
        }

        DisplayMetrics metrics = res.getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                Log.i(LOG_TAG, "Density: ldpi");
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                Log.i(LOG_TAG, "Density: mdpi");
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Log.i(LOG_TAG, "Density: hdpi");
                break;
            case DisplayMetrics.DENSITY_TV:
                Log.i(LOG_TAG, "Density: tv");
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Log.i(LOG_TAG, "Density: xhdpi");
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Log.i(LOG_TAG, "Density: xxhdpi");
                break;
            // Densities not listed above, such as xxxhdpi, are logged as mdpi.
            default:
                Log.i(LOG_TAG, "Density: mdpi");
                break;
        }
    }

    /**
     * Returns null for a null or empty path, when no file is found, or when decoding throws; the
     * exception is printed rather than passed on.
     */
    public Drawable getDrawable(String path) {
        if (path == null || "".equalsIgnoreCase(path)) {
            return null;
        }

        Drawable res = null;
        try {
            String fullPath = getFilePath(path);
            if (fullPath != null) {
                res = DrawableTool.decodeDrawableFromFileCompiled(mContext, fullPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Inserts the mapped locale before the extension. With a mapping of "de_DE", for example,
     * "banner.9.png" becomes "banner_de_DE.9.png", while a "default" mapping leaves the name
     * unchanged. The name is expected to end in ".png" or ".9.png".
     */
    private String getFilePath(String initPath) {
        String result = null;

        Locale curLoc = mContext.getResources().getConfiguration().locale;
        String language = LangMapping.getMapLang(curLoc.toString(), "_", LangMapping.LangMapFormat.LOWER_UPPER);

        String appendPath = initPath;
        if (!"default".equalsIgnoreCase(language)) {
            String extension = initPath.endsWith(".9.png") ? ".9.png" : ".png";
            appendPath = initPath.substring(0, initPath.lastIndexOf(extension)) + "_" + language + extension;
        }

        String temp = RES_FILE_PATH + RES_FILES + File.separator + appendPath;
        if (new File(temp).exists()) {
            result = temp;
        } else {
            // With no locale file, the plain name is used. If that is missing too, the defaults
            // are reinstalled once, and null is returned if the file still does not appear.
            result = RES_FILE_PATH + RES_FILES + File.separator + initPath;
            //check if its exist or IO ERROR
            File file = new File(result);
            if (!file.exists()) {
                Log.e(LOG_TAG, "default cobranding file not exist, reinstall to data/data folder");
                install();
            }
            if (!file.exists()) {
                result = null;
                Log.e(LOG_TAG, "reinstall default cobranding file failed");
            }
        }
        if (result != null) {
            Log.i(LOG_TAG, "resource file path: " + result);
        } else {
            Log.e(LOG_TAG, "Cann't find the file!");
        }
        return result;
    }

    private void download() {

    }

    /**
     * Reads the zip's entries and extracts them into res_files, passing the device type along.
     * Only after a successful extraction is the zip deleted and the from-WSE flag set, so an
     * IOException leaves the flag unchanged.
     */
    public void installFromZipFile(final String zipFilePath, String deviceType) {
        Log.i(LOG_TAG, "downloaded zip file path: " + zipFilePath);
        Log.i(LOG_TAG, "device type: " + deviceType);
        ZipPackage zipPackage = new ZipPackage(new ZipPackage.ZipStreamLoader() {
            @Override
            public InputStream getInputStream() throws IOException {
                return new FileInputStream(zipFilePath);
            }
        });

        try {
            zipPackage.readEntries();
            zipPackage.extract(new File(RES_FILE_PATH + "res_files"), deviceType);
            File file = new File(zipFilePath);
            file.delete();// save space
            Config.setResourceInstalledFromWSE(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the static field, this and getType read the current configuration on each call, so
     * they follow configuration changes.
     */
    public boolean isTablet() {
        int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public String getType() {
        int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Returns "tablet/" for xlarge screens and "phone/" otherwise, with a trailing slash.
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "tablet/" : "phone/";
    }

    public boolean isCobrandingZip() {
        return Config.isResourceInstalledFromWSE();
    }
}
