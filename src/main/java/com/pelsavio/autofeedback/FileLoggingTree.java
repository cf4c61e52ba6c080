/*
 * Appends each log call as one line to a per-day file in the app-private "log" directory, and
 * prunes the oldest files when too many pile up. The Timber log callback gets today's file from
 * getLogFile, creates it if needed and appends a timestamp, process and thread IDs, the tag and
 * the message. getLogFile builds the date-based file name and first deletes files in modified-time
 * order, as returned by getLogFiles, until the count is within the limit.
 */
package com.pelsavio.autofeedback;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.pelsavio.wifiprotection.application.AppKeys;
import com.pelsavio.wifiprotection.application.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileLoggingTree extends Timber.Tree {
    private static final String TAG = FileLoggingTree.class.getSimpleName();
    public static final String LOG_FOLDER_NAME = "log";
    /**
     * Pruning deletes files while the directory holds more than this many; today's file may be
     * created afterwards, so six can exist briefly.
     */
    private static int MAX_LOG_FILE_AMOUNT = 5;

    public FileLoggingTree(Context context) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        try {
            String strTimeStamp = new SimpleDateFormat("MM-dd HH:mm:ss:SSS", Locale.US).format(new Date());
            File file = getLogFile();
            // Creation is tried only when the file is missing, so the flag is true only when the
            // file was missing and could not be created.
            boolean isLogFileNotExisted = !file.exists() && !file.createNewFile();
            if (isLogFileNotExisted) {
                Log.e(TAG, file.getAbsolutePath() + " not exist");
                return;
            }

            // Append mode keeps earlier lines of the same day's file.
            OutputStream fos = new FileOutputStream(file, true);
            try {
                String log = String.format("%s %s-%s %s: %s\n", strTimeStamp, Process.myPid(), Process.myTid(), tag, message);
                fos.write(log.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while logging into file", e);
        }
    }

    public static File getLogFile() {
        String fileName = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        Context context = (Context) Global.get(AppKeys.KeyAppContext);
        File appDirectory = context.getDir(LOG_FOLDER_NAME, Context.MODE_PRIVATE);
        // The directory is listed again before each deletion, so with seven files the two oldest
        // are removed and the loop stops at five; a failed delete leaves the count unchanged and
        // the next file is tried.
        if (appDirectory.listFiles().length > MAX_LOG_FILE_AMOUNT) {
            File[] firstFilesList = getLogFiles();
            for (File file : firstFilesList) {
                if (appDirectory.listFiles().length > MAX_LOG_FILE_AMOUNT) {
                    file.delete();
                } else {
                    break;
                }
            }
        }

        return new File(appDirectory, fileName + ".log");
    }

    public static File[] getLogFiles() {
        Context context = (Context) Global.get(AppKeys.KeyAppContext);
        File dir = context.getDir(LOG_FOLDER_NAME, Context.MODE_PRIVATE);
        File[] files = dir.listFiles();
        // Sort the result according to the modified time.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Returning the sign rather than the raw long difference avoids truncation when a
                // long is narrowed to an int; files end up oldest first.
                long result = f1.lastModified() - f2.lastModified();
                if (result > 0) {
                    return 1;
                } else if (result == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });

        return files;
    }
}
