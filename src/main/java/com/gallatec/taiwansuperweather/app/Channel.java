/*
 * Builds channel entries from JSON and keeps the subscribed channel ids in a static set that every
 * instance shares. loadSubscriptions must run first. It sets the file paths and fills the set from
 * a Java-serialized file under the app files directory, or seeds defaults when no file exists.
 * isSubscribed, subscribe, unsubscribe and getSubscribedIds use the set directly. subscribe and
 * unsubscribe change only memory, and saveSubscriptions writes the whole set back to the same
 * file.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
    public int channelId;
    public String name;
    public String subscribeCount;
    public String profilePic;
    public String image;
    public boolean subscribed;
    private static HashSet<Integer> subscribedIds;
    private static File cacheDir;
    private static File mapFile;

    static final private SparseArray<String> warningNames = new SparseArray<>();
    static {
        warningNames.put(40, "停止上班 停止上課");
        warningNames.put(50, "豪雨 大雨");
        warningNames.put(60, "低溫");
        warningNames.put(70, "濃霧");
        warningNames.put(80, "強風");
        warningNames.put(90, "空氣污染");
    }

    /**
     * Every key is read with a throwing getter, including the ones whose values are dropped, so
     * one missing or mistyped key sends the whole object to the fallback: id -1, name "Error!",
     * empty images and not subscribed. The subscribed flag is read once here, so later subscribe
     * or unsubscribe calls do not change objects already built.
     */
    public Channel(Context context, JSONObject json) {

        try {
            channelId = json.getInt("channel_id");
            name = json.getString("name");
            // required fields whose values are not kept
            json.getString("desc");
            subscribeCount = json.getString("subscribe_count");
            json.getInt("article_total_count");
            json.getString("tracking_id");
            json.getString("last_update");
            profilePic = json.getString("profile_pic");
            image = json.getString("image");

            //subscribed state
            subscribed = subscribedIds != null && subscribedIds.contains(channelId);
        } catch (JSONException e) {
            BaseActivity.logException(context, "Channel", e, false);
            channelId = -1;
            name = "Error!";
            subscribeCount = "-1";
            profilePic = "";
            image = "";
            subscribed = false;
        }
    }

    /**
     * Returns at once when the set is already in memory, so the file is read once per process. If
     * reading throws, the error is only logged and the set stays null, so a later call reads the
     * file again. cacheDir and mapFile set here are the paths saveSubscriptions writes to.
     */
    public static void loadSubscriptions(Context context) {
        if (subscribedIds != null) {
            return;
        }
        cacheDir = new File(context.getFilesDir(), "channel");
        mapFile = new File(cacheDir, "reg2.map");
        if (mapFile.exists()) {
            try {
                FileInputStream fileIn = new FileInputStream(mapFile);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                subscribedIds = (HashSet<Integer>) in.readObject();
                in.close();
                fileIn.close();
            } catch (IOException | ClassNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
        } else {
            // With no saved file, the set starts with four fixed ids; they stay in memory only
            // until saveSubscriptions runs.
            subscribedIds = new HashSet<>();
            subscribedIds.add(10);
            subscribedIds.add(20);
            subscribedIds.add(100);
            subscribedIds.add(102);
        }
    }

    public static boolean isSubscribed(int channelId) {
        return subscribedIds.contains(channelId);
    }

    public static void unsubscribe(int channelId) {
        subscribedIds.remove(channelId);
    }

    /**
     * Copies the set into an int array sized to match. The order follows HashSet iteration, so it
     * is unspecified and need not match the order ids were added.
     */
    public static int[] getSubscribedIds() {
        int[] result = new int[subscribedIds.size()];
        int index = 0;
        for (Integer id : subscribedIds) {
            result[index++] = id;
        }
        return result;
    }

    /**
     * Does nothing when the set was never loaded. It creates the directory on first save, replaces
     * the file with the full set, and logs failures instead of throwing.
     */
    public static void saveSubscriptions() {
        if (subscribedIds == null) {
            return;
        }
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.e("DiskCache", "directory not created");
                return;
            }
        }
        try {
            FileOutputStream fileOut = new FileOutputStream(mapFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(subscribedIds);
            out.flush();
            out.close();
            fileOut.close();
        } catch (IOException e) {
            Log.e("DiskCache", e.toString());
        }
    }

    /**
     * Adding an id already present leaves the set unchanged.
     */
    public static void subscribe(int channelId) {
        subscribedIds.add(channelId);
    }
}
