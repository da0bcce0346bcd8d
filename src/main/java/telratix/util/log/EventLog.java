/*
 * Records error messages as timestamped lines in one file per day inside a "logs" folder of the
 * app cache directory, mirrors each one to Logcat, and lists the files as content URIs under
 * LogProvider's authority for sharing. All state is static and process-wide. init picks the folder
 * and makes the next write reopen a file, and writeEntry switches files when the day name changes,
 * then deletes files older than 48 hours. Before init succeeds, messages reach Logcat only.
 */
package telratix.util.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 用來將重要的事件存入 log，並能輕易的與其他 app 共享 log 檔案 */
public class EventLog {
    private static File logDir = null;
    /**
     * Null forces the next writeEntry to choose a day file and run the expiry sweep.
     */
    private static File currentFile = null;
    private static DataOutputStream writer = null;
    private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMdd", Locale.TAIWAN);
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.TAIWAN);

    /** log 保留 48 小時的時間 */
    private static long retentionMillis = 1000 * 60 * 60 * 48;

    /**
     * A name that does not parse as a date yields null, and that file is kept. A day file counts
     * from that day's midnight, so it is deleted only once that midnight is more than 48 hours
     * old.
     */
    private static boolean isExpired(File file, Date expiredDate) {
        String fileName = file.getName();
        Date fileDate = null;
        try {
            fileDate = fileNameFormat.parse(fileName);
        } catch (ParseException e) {
            Log.e("EventLog", "fail to parsing log file name", e);
        }
        return fileDate != null && fileDate.before(expiredDate);
    }

    /**
     * Without a cache directory nothing changes. Otherwise the open writer is closed and
     * currentFile is cleared, so the next entry reopens a file in the new folder.
     */
    public static void init(Context context) {
        String logDirPath = "logs" + File.separator;
        File cacheDir = context.getCacheDir();
        if (cacheDir == null)
            return;
        closeWriter();
        logDir = new File(cacheDir, logDirPath);
        currentFile = null;
        if (!logDir.exists())
            logDir.mkdirs();
    }

    public static boolean isInitialized() {
        return logDir != null;
    }

    private static void openWriter(File file) {
        try {
            writer = new DataOutputStream(new FileOutputStream(file, true));
        } catch (FileNotFoundException e) {
            Log.e("EventLog", "fail to open log file", e);
        }
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e("EventLog", "fail to close log file", e);
            }
            writer = null;
        }
    }

    private static File[] listLogFiles() {
        if (logDir == null)
            return null;
        return logDir.listFiles();
    }

    private static void writeEntry(Date time, String level, String tag, String msg) {
        if (logDir == null)
            return;
        // The file follows the entry's own timestamp. Expired files are swept only on the first
        // write after init or when this day name changes.
        String fileName = fileNameFormat.format(time);
        if (currentFile == null || !currentFile.getName().equals(fileName)) {
            closeWriter();
            File[] logFiles = logDir.listFiles();
            if (logFiles != null) {
                long cutoffMillis = System.currentTimeMillis() - retentionMillis;
                Date expiredDate = new Date(cutoffMillis);
                for (File file : logFiles) {
                    if (isExpired(file, expiredDate))
                        file.delete();
                }
            }
            currentFile = new File(logDir, fileName);
            // Opens in append mode, so a restart keeps the day's earlier lines. If opening fails,
            // writer stays null and the check below drops the entry.
            openWriter(currentFile);
        }
        if (writer == null)
            return;
        try {
            String data = String.format(Locale.TAIWAN,
                "%s %s/%s: %s\n", timeFormat.format(time), level, tag, msg);
            // writeChars stores each char as two bytes, high byte first, so the file holds
            // UTF-16BE text without a byte-order mark.
            writer.writeChars(data);
            writer.flush();
        } catch (IOException e) {
            Log.e("EventLog", "fail to log message", e);
        }
    }

    /**
     * Empty when init has not run, when the folder is empty or unreadable, or when no authority is
     * found in the application meta-data.
     */
    public static ArrayList<Uri> getLogUris(Context context) {
        ArrayList<Uri> list = new ArrayList<>();
        File[] logFiles = listLogFiles();
        if (logFiles != null && logFiles.length > 0) {
            String authority = null;
            try {
                authority = LogProvider.getAuthorities(context);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("EventLog", "Missing find meta-data", e);
            }
            if (authority != null) {
                for (File file : logFiles) {
                    file = file.getAbsoluteFile();
                    Uri uri = FileProvider.getUriForFile(
                        context,
                        authority,
                        file
                    );
                    list.add(uri);
                }
            }
        }
        return list;
    }

    public static void logError(String tag, String msg) {
        Date now = new Date();
        writeEntry(now, "E", tag, msg);
        Log.e(tag, msg);
    }

    /**
     * Both file lines share one timestamp and keep only ex.toString(), while Logcat also gets the
     * stack trace. ex must not be null.
     */
    public static void logException(String tag, String msg, Throwable ex) {
        Date now = new Date();
        writeEntry(now, "E", tag, msg);
        writeEntry(now, "E", tag, ex.toString());
        Log.e(tag, msg, ex);
    }
}
