/*
 * Tests whether an APK, opened as a zip archive, holds a given file under its assets directory by
 * scanning entry names until one matches. Names are compared after stripping the assets/ prefix,
 * so the asset name must carry any subfolder path: fonts/a.ttf matches the entry
 * assets/fonts/a.ttf.
 */
package com.pelsavio.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CheckAssertsFileExist {

    private static final String APK_FILE_PREFIX = "assets/";

    /**
     * 檢查指定的 apk 檔案中，是否存在指定名稱的 assets 檔案
     *
     * @param apkFilePath apk 檔案路徑
     * @param assetsFileName assets 檔案名稱
     * @return true=存在 ,false=不存在
     */
    public boolean checkExist(String apkFilePath, String assetsFileName) {
        if (apkFilePath == null)
            return false;

        boolean assetsFileExist = false;

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(apkFilePath);
            Enumeration enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                String name = zipEntry.getName();
                if (name.startsWith(APK_FILE_PREFIX)) {
                    String compareName = name.substring(APK_FILE_PREFIX.length());
                    if (compareName.equals(assetsFileName)) {
                        assetsFileExist = true;
                        break;
                    }
                }
            }
            zipFile.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return assetsFileExist;
    }
}
