/*
 * Models one weather alert parsed from a JSON object, and records for each alert serial when it
 * was notified and when it was read. The two static maps of serial to time are loaded once from
 * the app cache by loadCache, which drops entries older than seven days. markNotified and markRead
 * update them, and saveCache writes them back. The constructor looks up these maps to set the
 * notified and read flags, so loadCache has to run first for those flags to reflect earlier
 * activity. Alerts also pass between components as Parcelables, with writeToParcel and the Parcel
 * constructor sharing one field order.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Alert implements Parcelable, Serializable {
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);

    public long serial;
    public int global;
    public String date;
    public String time;
    public String area;
    public String eventType;
    public String title;
    public String content;
    /**
     * Set from the maps when the alert is built, or set by markNotified and markRead; it is not
     * refreshed if the maps change later through another alert with the same serial.
     */
    public boolean notified;
    public int channel;
    public boolean read;

    /**
     * Maps serial to the epoch milliseconds of the notification; it stays null until loadCache
     * runs, and the constructor treats null as nothing notified.
     */
    private static HashMap<Long, Long> notifiedTimes;
    /**
     * cacheDir, mapFile and map2File are assigned only in loadCache, and saveCache writes to them.
     */
    private static File cacheDir;
    private static File mapFile;
    /**
     * Maps serial to the epoch milliseconds at which the alert was read, with the same lifecycle
     * as notifiedTimes.
     */
    private static HashMap<Long, Long> readTimes;
    private static File map2File;

    /**
     * Keys are read in this order; a missing or mistyped key throws JSONException, which is only
     * printed, so that field and every later one keep their defaults (null, 0, false) and a partly
     * filled alert is still returned.
     */
    public Alert(JSONObject alert) {
        try {
            // A serial that is not integer text becomes -1, so all such alerts share one key in
            // the notified and read maps.
            if (alert.getString("serial").matches("\\d+"))
                serial = Long.valueOf(alert.getString("serial"));
            else
                serial = -1;
            global = alert.getInt("global");
            date = alert.getString("date");
            time = alert.getString("time");
            area = alert.getString("area");
            eventType = alert.getString("event_type");
            title = alert.getString("title");
            content = alert.getString("content");
            notified = notifiedTimes==null ? false : notifiedTimes.containsKey(serial);
            // Only the exact text null is replaced, so area never holds that word.
            if (area != null && area.equals("null"))
                area = "";
            // channel is optional and defaults to 0 when the key is absent.
            channel = alert.has("channel") ? alert.getInt("channel") : 0;
            read = readTimes!=null && readTimes.containsKey(serial);
        }
        catch (JSONException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Returns at once after the first successful run because notifiedTimes is then non-null, so
     * later calls neither reread the files nor prune again; both files live in an alt folder under
     * the app cache directory.
     */
    public static void loadCache(Context context) {
        if (notifiedTimes != null)
            return;

        cacheDir = new File(context.getCacheDir(), "alt");
        mapFile = new File(cacheDir, "alert.map");
        if (mapFile.exists()) {
            // try-with-resources closes both streams; any failure is logged and leaves the map
            // null, and the next step turns that into an empty map, so an unreadable file acts
            // like no history.
            try (FileInputStream fis = new FileInputStream(mapFile);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                notifiedTimes = (HashMap) ois.readObject();
            }
            catch (FileNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (StreamCorruptedException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (IOException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (ClassNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }

            if (notifiedTimes == null) {
                notifiedTimes = new HashMap<>();
            }
            else {
                // keep only entries from the last seven days
                long now = new Date().getTime();
                Set<Map.Entry<Long, Long>> oldEntrySet = notifiedTimes.entrySet();
                HashMap<Long, Long> newMap = new HashMap<>();
                for (Map.Entry<Long, Long> entry: oldEntrySet) {
                    // 86400000 * 7 is 604,800,000 ms and fits in an int; an entry stored 8 days
                    // ago differs by 691,200,000 and is dropped, one from 6 days ago differs by
                    // 518,400,000 and is kept.
                    if (now - entry.getValue() < 86400000 * 7)
                        newMap.put(entry.getKey(), entry.getValue());
                }
                // Filtering into a fresh map avoids removing entries from the set being iterated.
                notifiedTimes = newMap;
            }
        }
        else {
            notifiedTimes = new HashMap<>();
        }

        // The read-time file is handled the same way and on its own, so a failure on one file does
        // not affect the other map.
        map2File = new File(cacheDir, "alert2.map");
        if (map2File.exists()) {
            try (FileInputStream fis = new FileInputStream(map2File);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                readTimes = (HashMap) ois.readObject();
            }
            catch (FileNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (StreamCorruptedException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (IOException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (ClassNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }

            if (readTimes == null) {
                readTimes = new HashMap<>();
            }
            else {
                // keep only entries from the last seven days
                long now = new Date().getTime();
                Set<Map.Entry<Long, Long>> oldEntrySet = readTimes.entrySet();
                HashMap<Long, Long> newMap = new HashMap<>();
                for (Map.Entry<Long, Long> entry: oldEntrySet) {
                    if (now - entry.getValue() < 86400000 * 7)
                        newMap.put(entry.getKey(), entry.getValue());
                }
                readTimes = newMap;
            }
        }
        else {
            readTimes = new HashMap<>();
        }
    }

    /**
     * Needs loadCache to have run, since the map is created there; a repeated call overwrites the
     * stored time, and alerts sharing a serial, including every alert with -1, share one entry;
     * nothing reaches disk until saveCache.
     */
    public static void markNotified(Alert alert, long timeOfNotification) {
        alert.notified = true;
        notifiedTimes.put(alert.serial, timeOfNotification);
    }

    /**
     * Same rules as markNotified, applied to readTimes.
     */
    public static void markRead(Alert alert, long timeOfRead) {
        alert.read = true;
        readTimes.put(alert.serial, timeOfRead);
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of writes must match the Parcel constructor exactly; booleans travel as a byte of
     * 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(serial);
        dest.writeInt(global);
        dest.writeString(date);
        dest.writeString(time);
        dest.writeString(area);
        dest.writeString(eventType);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeByte(notified ? (byte) 1 : 0);
        dest.writeInt(channel);
        dest.writeByte(read ? (byte) 1 : 0);
    }

    /**
     * Copies all eleven fields without consulting the maps, so the flags keep the source's values.
     */
    public Alert(Alert alert) {
        serial = alert.serial;
        global = alert.global;
        date = alert.date;
        time = alert.time;
        area = alert.area;
        eventType = alert.eventType;
        title = alert.title;
        content = alert.content;
        notified = alert.notified;
        channel = alert.channel;
        read = alert.read;
    }

    protected Alert(Parcel in) {
        serial = in.readLong();
        global = in.readInt();
        date = in.readString();
        time = in.readString();
        area = in.readString();
        eventType = in.readString();
        title = in.readString();
        content = in.readString();
        notified = in.readByte() != 0;
        channel = in.readInt();
        read = in.readByte() != 0;
    }

    /**
     * Writes each non-null map whole, replacing its file; if the directory cannot be created it
     * returns before writing either map; both maps become non-null only in loadCache, so the paths
     * it uses are set by then.
     */
    public static void saveCache() {
        if (notifiedTimes != null) {
            if (!cacheDir.exists()) {
                boolean success = cacheDir.mkdirs();
                if (!success) {
                    Log.e("DiskCache", "directory not created");
                    return;
                }
            }

            // Opening the FileOutputStream truncates the old file; write errors are only logged.
            try (FileOutputStream fos = new FileOutputStream(mapFile);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(notifiedTimes);
                oos.flush();
            }
            catch (FileNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (IOException e) {
                Log.e("DiskCache", e.toString());
            }
        }
        if (readTimes != null) {
            if (!cacheDir.exists()) {
                boolean success = cacheDir.mkdirs();
                if (!success) {
                    Log.e("DiskCache", "directory not created");
                    return;
                }
            }

            try (FileOutputStream fos = new FileOutputStream(map2File);
                 ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(readTimes);
                oos.flush();
            }
            catch (FileNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
            catch (IOException e) {
                Log.e("DiskCache", e.toString());
            }
        }
    }
}
