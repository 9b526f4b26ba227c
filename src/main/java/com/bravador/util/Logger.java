/*
 * Each level method drops null or empty messages, formats a record with a level letter, timestamp
 * and tag, appends it to a file when a log folder is known, and then sends the message to the
 * Android log. The file side keeps two files in the log folder: the current temp.log, which starts
 * with a block of device build details, and last.log, the previous full one.
 */
package com.bravador.util;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helper that writes each record to the Android log and also appends it to a file in the
 * log folder, which a feedback mail attaches.
 */
public class Logger {

    /**
     * Resolved once when the class loads; MediaStorage.getLogDir also creates the folder, and the
     * path ends with a separator so file names can be appended directly.
     */
    private static String logDirectory = MediaStorage.getLogDir();
    /**
     * Indexed by level, 0 for verbose through 4 for error, so formatRecord expects a level in that
     * range.
     */
    private static final String[] LEVEL_NAMES = new String[] { "V", "D", "I", "W", "E" };

    private static String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date.getTime());
    }

    /**
     * For level 3, tag Cam and message low memory, the record reads W, the timestamp, Cam and low
     * memory, separated by spaces and ended by a newline.
     */
    private static String formatRecord(final int level, final String tag, final String logObject) {
        StringBuilder builder = new StringBuilder();
        builder.append(LEVEL_NAMES[level]).append(" ");
        builder.append(currentTimestamp()).append(" ");
        builder.append(tag).append(" ");
        builder.append(logObject).append("\n");
        return builder.toString();
    }

    // Appends to temp.log; once it grows past 100 KB it is moved to last.log.
    private static void writeToFile(final String logMessage) {
        // Without mounted external storage the record is dropped silently; the Android log still
        // gets it from the caller.
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!sdCardExist) {
            return;
        }
        FileWriter logWriter = null;
        try {
            // Append mode creates temp.log if it is absent, so a zero length means a new file that
            // needs the device header.
            logWriter = new FileWriter(logDirectory + "temp.log", true);
            long logSize = FileUtils.getFileLength(logDirectory + "temp.log");
            if (logSize == 0) {
                logWriter.write("==============================================\n");
                logWriter.write("Device: " + Build.DEVICE + "\n");
                logWriter.write("Boand: " + Build.BOARD + "\n");
                logWriter.write("Brand: " + Build.BRAND + "\n");
                logWriter.write("CPU_abi: " + Build.CPU_ABI + "\n");
                logWriter.write("Display: " + Build.DISPLAY + "\n");
                logWriter.write("Host: " + Build.HOST + "\n");
                logWriter.write("ID: " + Build.ID + "\n");
                logWriter.write("Model: " + Build.MODEL + "\n");
                logWriter.write("Product: " + Build.PRODUCT + "\n");
                logWriter.write("Tags: " + Build.TAGS + "\n");
                logWriter.write("Fingerprint: " + Build.FINGERPRINT + "\n");
                logWriter.write("SDK: " + Build.VERSION.SDK + "\n");
                logWriter.write("- - - - - - - - - - - - - - - - - -\n");
               logWriter.write("================================================\n");
               logSize = FileUtils.getFileLength(logDirectory + "temp.log");
            }
            // 102400 bytes is 100 KB; the size is measured before this record is written, so a
            // file can end slightly above the limit.
            if (logSize <= 102400L) {
                logWriter.write(logMessage);
            } else {
                // The open writer still holds the full file, so this record ends it as last.log.
                logWriter.write(logMessage);
                File file = new File(logDirectory + "last.log");
                if (file.exists())
                    FileUtils.deleteRecursively(logDirectory + "last.log");
                FileUtils.renameFile(logDirectory + "temp.log", logDirectory + "last.log");
            }
            logWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (logWriter != null) logWriter.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public static void verbose(final String tag, final String logObject) {
        // Null and empty messages are skipped for both the file and the Android log; the other
        // level methods repeat this pattern with their own index and Log call.
        if (logObject == null || logObject.length() < 1)
            return;
        if (logDirectory != null) writeToFile(formatRecord(0, tag, logObject));
        Log.v(tag, logObject);
    }

    public static void debug(final String tag, final String logObject) {
        if (logObject == null || logObject.length() < 1)
            return;
        if (logDirectory != null) writeToFile(formatRecord(1, tag, logObject));
        Log.d(tag, logObject);
    }

    public static void info(final String tag, final String logObject) {
        if (logObject == null || logObject.length() < 1)
            return;
        if (logDirectory != null) writeToFile(formatRecord(2, tag, logObject));
        Log.i(tag, logObject);
    }

    public static void warn(final String tag, final String logObject) {
        if (logObject == null || logObject.length() < 1)
            return;
        if (logDirectory != null) writeToFile(formatRecord(3, tag, logObject));
        Log.w(tag, logObject);
    }

    public static void error(final String tag, final String logObject) {
        if (logObject == null || logObject.length() < 1)
            return;
        if (logDirectory != null) writeToFile(formatRecord(4, tag, logObject));
        Log.e(tag, logObject);
    }

}
