/*
 * Parses channel articles from JSON and remembers read article ids in a static set, stored as a
 * Java-serialized file under the app cache directory. Call loadReadIds before building articles so
 * their read flag reflects it, and before markRead; saveReadIds writes the set back. Because the
 * file sits in the cache directory, the system may delete it, which makes every article unread
 * again.
 */
package com.gallatec.taiwansuperweather.app;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelArticle {
    public long articleId;
    public String title;
    public String content;
    public boolean read;
    public String datetime;
    public String image;
    private static HashSet<Long> readIds;
    private static File cacheDir;
    private static File mapFile;

    /**
     * Any missing or mistyped key gives id -1, title "Error!" and the exception text as content,
     * so whoever displays the article sees the failure.
     */
    public ChannelArticle(Context context, JSONObject json) {

        try {
            articleId = json.getLong("article_id");
            title = json.getString("title");
            content = json.getString("content");
            datetime = json.getString("datetime");
            image = json.getString("image");

            //read status
            read = readIds != null && readIds.contains(articleId);
        } catch (JSONException e) {
            BaseActivity.logException(context, "ChannelArticle", e, false);
            articleId = -1;
            title = "Error!";
            content = e.toString();
            datetime = "";
            image = "";
            read = false;
        }
    }

    /**
     * Reads the file at most once per process while the set is loaded; the cacheDir and mapFile
     * set here are reused by saveReadIds.
     */
    public static void loadReadIds(Context context) {
        if (readIds != null) {
            return;
        }
        cacheDir = new File(context.getCacheDir(), "channel");
        mapFile = new File(cacheDir, "article.map");
        if (mapFile.exists()) {
            try {
                FileInputStream fileIn = new FileInputStream(mapFile);
                ObjectInputStream in = new ObjectInputStream(fileIn);
                readIds = (HashSet<Long>) in.readObject();
                in.close();
                fileIn.close();
            } catch (IOException | ClassNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
        } else {
            readIds = new HashSet<>();
        }
    }

    public static void saveReadIds() {
        if (readIds == null) {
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
            out.writeObject(readIds);
            out.flush();
            out.close();
            fileOut.close();
        } catch (IOException e) {
            Log.e("DiskCache", e.toString());
        }
    }

    /**
     * Sets the flag on the given object and records its id in the shared set; nothing reaches disk
     * until saveReadIds.
     */
    public static void markRead(ChannelArticle article) {
        article.read = true;
        readIds.add(article.articleId);
    }
}
