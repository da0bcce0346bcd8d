/*
 * Loads bitmaps by URL through three tiers: a map of weak references in memory, compressed files
 * in a folder under the app cache directory, and a network download. Each entry is keyed by
 * keyPrefix plus url, so prefix "s" with url "a.png" gives "sa.png". The public load methods
 * answer from memory or start a CacheLookupTask. A view request that misses on disk chains into a
 * DownloadTask, which writes the file and records it in index. Repeated requests for a key still
 * in flight are queued as waiters and get the same result. Files are written only between
 * loadIndex and saveIndex.
 */
package app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import app.task.TrackedTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BitmapLoader {
    private File cacheDir;
    /**
     * True between loadIndex and saveIndex. DownloadTask writes files only while it is true, and
     * loadBitmapWithPrefix answers null while it is false.
     */
    private boolean loaded;
    /**
     * Weak references let the system reclaim a bitmap once nothing else holds it, so a hit can
     * still come back empty.
     */
    private ConcurrentHashMap<String, WeakReference<Bitmap>> memoryCache;
    /**
     * Maps each cache key to the absolute path of its disk file. It stays null until loadIndex
     * creates or reads it.
     */
    private ConcurrentHashMap<String, String> index;

    /**
     * Keys with a view request in flight. Later requests for such a key wait in waitingViews
     * instead of starting another task.
     */
    private HashSet<String> pendingViews;
    private HashSet<String> pendingUrls;
    /**
     * Guards the pending sets, both here and in the tasks' onPostExecute, which do not hold the
     * instance monitor.
     */
    private final Object lock;
    /**
     * Callbacks queued behind an in-flight key, answered in arrival order once that key's task
     * finishes.
     */
    private HashMap<String, LinkedBlockingQueue<BitmapCallback>> waitingViews;
    private HashMap<String, LinkedBlockingQueue<BitmapCallback>> waitingUrls;

    /**
     * Returns the next waiter for key, or null when there is none. When the queue is found empty
     * it also drops the key from the map, so a later request starts from a clean slate. take is
     * reached only after a non-empty size check.
     */
    private static BitmapCallback pollWaiter(HashMap<String, LinkedBlockingQueue<BitmapCallback>> lookup, String key) {
        LinkedBlockingQueue<BitmapCallback> queue = lookup.get(key);
        if (queue == null)
            return null;
        if (queue.size() == 0) {
            lookup.remove(key);
            return null;
        }
        try {
            return queue.take();
        } catch (InterruptedException e) {
            Log.e("DiskCache", e.toString());
            return null;
        }
    }

    /**
     * Creates the queue for key on first use, then appends the callback.
     */
    private static void addWaiter(HashMap<String, LinkedBlockingQueue<BitmapCallback>> lookup, String key, BitmapCallback callback) {
        LinkedBlockingQueue<BitmapCallback> queue = lookup.get(key);
        if (queue == null) {
            queue = new LinkedBlockingQueue<>();
            lookup.put(key, queue);
        }
        queue.add(callback);
    }

    // Intentionally empty.
    private static void reportError(Exception e) {
    }

    /**
     * Only sets up the in-memory structures. Reading the index from disk is left to loadIndex.
     */
    public BitmapLoader(Context context, String name) {
        cacheDir = new File(context.getCacheDir(), name);
        loaded = false;
        this.pendingViews = new HashSet<>();
        this.pendingUrls = new HashSet<>();
        this.waitingViews = new HashMap<>();
        this.waitingUrls = new HashMap<>();
        this.lock = new Object();
        memoryCache = new ConcurrentHashMap<>();
    }

    /**
     * Fetches url over the network and, while the loader is loaded, stores a compressed copy on
     * disk. It then delivers the result to its callback and to every waiter on waitingViews.
     */
    private class DownloadTask extends TrackedTask<String, Void, Bitmap> {
        private ImageView view;
        private BitmapCallback callback;
        private int targetWidth;
        private int targetHeight;
        private String url;
        private String keyPrefix;

        DownloadTask(ImageView view, BitmapCallback callback) {
            this.view = view;
            this.callback = callback;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // params must hold the url at index 0 and the key prefix at index 1.
            this.url = params[0];
            this.keyPrefix = params[1];
            trace(url + ":" + keyPrefix);
            Bitmap bitmap = null;
            FileOutputStream fos = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                int scale = 1;
                // Without a view there is one request, decoded at full size.
                if (view != null) {
                    // First pass only reads the image bounds to pick a sample size.
                    URL imageUrl = new URL(url);
                    URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(10000);
                    options.inJustDecodeBounds = true;
                    InputStream in = urlConnection.getInputStream();
                    BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    // The sample size is 2 only when both sides exceed the view's: a 1200x800
                    // image for a 300x200 view decodes at 600x400. Otherwise it stays 1.
                    if (imageWidth / scale > targetWidth && imageHeight / scale > targetHeight)
                        scale *= 2;
                }
                // Checking for cancellation between the two requests avoids a second download that
                // nobody will use.
                if (isCancelled())
                    return null;
                URL imageUrl = new URL(url);
                URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(imageUrl.openConnection());
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(10000);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                InputStream in = urlConnection.getInputStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } catch (OutOfMemoryError e) {
                    Log.e("DiskCache", e.toString());
                    // If decoding runs out of memory the assignment never happened, so null is
                    // returned.
                    return bitmap;
                } finally {
                    in.close();
                }
                if (isCancelled())
                    return null;
                // Only a decoded bitmap is written, and only while the index is loaded, so that
                // the file can be recorded.
                if (bitmap != null && loaded) {
                    // Cache files are named after their creation time in hex.
                    long time = new Date().getTime();
                    // Until saveIndex has run once, the directory may not exist yet.
                    cacheDir.mkdirs();
                    File file = new File(cacheDir, Long.toHexString(time));
                    try {
                        // A download finished in the same millisecond may hold that name; the
                        // next free millisecond is taken then.
                        while (!file.createNewFile())
                            file = new File(cacheDir, Long.toHexString(++time));
                        fos = new FileOutputStream(file);
                        try {
                            // A url containing ".png" is stored lossless as PNG at quality 100;
                            // anything else is stored as JPEG at quality 90.
                            if (url.toLowerCase().contains(".png"))
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            else
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                        } catch (Exception e) {
                            Log.e("DiskCache", e.toString());
                        }
                    } catch (Exception e) {
                        Log.e("DiskCache", e.toString());
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                                // The key goes into index only when the file has content, so a
                                // failed compress is never recorded. The empty file stays on disk.
                                if (file.length() > 0) {
                                    index.put(keyPrefix + url, file.getAbsolutePath());
                                }
                            }
                        } catch (IOException e) {
                            Log.e("DiskCache", e.toString());
                        }
                    }
                }
                // A disk write failure is only logged; the decoded bitmap is still returned.
                return bitmap;
            } catch (IOException e) {
                Log.e("DiskCache", url);
                Log.e("DiskCache", e.toString());
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // The view's current size becomes the decode target. A view that has not been laid out
            // reports 0 for both sides.
            if (view != null) {
                this.targetWidth = view.getWidth();
                this.targetHeight = view.getHeight();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The key is released before any callback runs, so a callback that requests the same
            // key starts a new lookup.
            synchronized (lock) {
                pendingViews.remove(keyPrefix + url);
            }
            if (bitmap != null) {
                memoryCache.put(keyPrefix + url, new WeakReference<>(bitmap));
            }
            callback.onBitmapLoaded(bitmap);
            BitmapCallback waiter;
            // Draining waiters until pollWaiter returns null also removes the emptied queue from
            // waitingViews.
            do {
                waiter = pollWaiter(waitingViews, keyPrefix + url);
                if (waiter != null) {
                    waiter.onBitmapLoaded(bitmap);
                }
            } while (waiter != null);
        }
    }

    /**
     * Looks a key up in the disk index off the main thread. A URL request reports what it finds,
     * including null. A view request that finds nothing hands over to a DownloadTask.
     */
    private class CacheLookupTask extends TrackedTask<String, Void, Bitmap> {
        private ImageView view;
        private boolean fromView;
        private BitmapCallback callback;
        private String url;
        private String keyPrefix;

        @Override
        protected Bitmap doInBackground(String... params) {
            this.url = params[0];
            this.keyPrefix = params[1];
            trace(url + ":" + keyPrefix);
            // A key missing from index means a miss, and the task returns null without touching
            // the disk.
            String filename = index.get(keyPrefix + url);
            if (filename != null) {
                long time = new Date().getTime();
                File file = new File(filename);
                // Entries older than seven days are treated as expired.
                if (time - Long.parseLong(file.getName(), 16) > 7L * 24L * 60L * 60L * 1000L) {
                    // The index entry is dropped only when the file was still there to delete.
                    // Otherwise it stays until a view request clears it below.
                    if (file.exists()) {
                        file.delete();
                        index.remove(keyPrefix + url);
                    }
                    return null;
                }
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(filename);
                    // A file that exists but will not decode is deleted and unindexed, so later
                    // lookups do not keep failing on it.
                    if (bitmap == null && file.exists()) {
                        file.delete();
                        index.remove(keyPrefix + url);
                    }
                    return bitmap;
                } catch (OutOfMemoryError e) {
                    return null;
                }
            }
            return null;
        }

        private CacheLookupTask(ImageView view, boolean fromView, BitmapCallback callback) {
            this.view = view;
            this.fromView = fromView;
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                memoryCache.put(keyPrefix + url, new WeakReference<>(bitmap));
            }
            // Every URL result is delivered here, null included. A view request is delivered only
            // when something was found.
            if (!fromView || bitmap != null) {
                synchronized (lock) {
                    if (!fromView)
                        pendingUrls.remove(keyPrefix + url);
                    else if (bitmap != null)
                        pendingViews.remove(keyPrefix + url);
                }
                callback.onBitmapLoaded(bitmap);
                BitmapCallback waiter;
                do {
                    // The waiter queue is chosen by the kind of request, matching the pending set
                    // cleared above.
                    waiter = fromView ? pollWaiter(waitingViews, keyPrefix + url) : pollWaiter(waitingUrls, keyPrefix + url);
                    if (waiter != null) {
                        waiter.onBitmapLoaded(bitmap);
                    }
                } while (waiter != null);
            } else {
                // Not on disk: fall back to downloading it.
                index.remove(keyPrefix + url);
                try {
                    // The key stays in pendingViews, so new requests keep queuing until the
                    // DownloadTask finishes and drains them.
                    DownloadTask downloadTask = new DownloadTask(view, callback);
                    downloadTask.setTag(keyPrefix + url);
                    downloadTask.executeOnExecutor(threadPool, url, keyPrefix);
                } catch (Exception e) {
                    reportError(e);
                    callback.onBitmapLoaded(null);
                }
            }
        }
    }

    /**
     * Reads the serialized index from images.map, or starts an empty one, and deletes files older
     * than seven days. Calls after the first successful load return at once, until saveIndex
     * clears loaded.
     */
    public synchronized void loadIndex() {
        if (loaded)
            return;
        File indexFile = new File(cacheDir, "images.map");
        if (indexFile.exists()) {
            try {
                FileInputStream fs = new FileInputStream(indexFile);
                ObjectInputStream in = new ObjectInputStream(fs);
                Object stored = in.readObject();
                // A stored object of either map type is accepted; a plain HashMap is copied into a
                // ConcurrentHashMap.
                if (stored instanceof ConcurrentHashMap) {
                    index = (ConcurrentHashMap<String, String>) stored;
                } else {
                    index = new ConcurrentHashMap<>((HashMap<String, String>) stored);
                }
                in.close();
                fs.close();
            } catch (IOException | ClassNotFoundException e) {
                Log.e("DiskCache", e.toString());
            }
            // A failed read leaves index null, and the else branch then starts empty.
            if (index != null) {
                long time = new Date().getTime();
                Collection<String> values = index.values();
                for (String filename : values) {
                    File f = new File(filename);
                    // Expired files are deleted here, but their index entries are kept; the lookup
                    // task prunes or replaces them later.
                    if (time - Long.parseLong(f.getName(), 16) > 7L * 24L * 60L * 60L * 1000L) {
                        if (f.exists())
                            f.delete();
                    }
                }
            } else {
                index = new ConcurrentHashMap<>();
            }
        } else {
            index = new ConcurrentHashMap<>();
        }
        loaded = true;
        // Clearing memory makes every key go through the reloaded disk index again.
        memoryCache.clear();
    }

    /**
     * Writes index to images.map and turns loading off. Files downloaded after this are not stored
     * until loadIndex runs again.
     */
    public synchronized void saveIndex() {
        if (!loaded)
            return;
        loaded = false;
        memoryCache.clear();
        File indexFile = new File(cacheDir, "images.map");
        // The directory may be missing if nothing has been downloaded yet.
        if (cacheDir.exists() || cacheDir.mkdirs()) {
            try {
                FileOutputStream fs = new FileOutputStream(indexFile);
                ObjectOutputStream os = new ObjectOutputStream(fs);
                os.writeObject(index);
                os.flush();
                os.close();
                fs.close();
            } catch (IOException e) {
                Log.e("DiskCache", e.toString());
            }
        } else {
            Log.e("DiskCache", "directory not created");
        }
    }

    public synchronized void loadIntoView(ImageView view, String url, BitmapCallback callback) {
        loadIntoViewWithPrefix(view, url, "", callback);
    }

    /**
     * Delivers the bitmap for prefix plus url to callback, loading the index on first use. It
     * tries memory, then disk, then the network. If starting the task fails, callback receives
     * null right away.
     */
    public synchronized void loadIntoViewWithPrefix(ImageView view, String url, String keyPrefix, BitmapCallback callback) {
        if (!loaded)
            loadIndex();
        // A reference whose bitmap has been reclaimed is removed, and the request goes on as a
        // miss.
        WeakReference<Bitmap> cachedBitmap = memoryCache.get(keyPrefix + url);
        if (cachedBitmap != null) {
            if (cachedBitmap.get() != null) {
                callback.onBitmapLoaded(cachedBitmap.get());
                return;
            } else {
                memoryCache.remove(keyPrefix + url);
            }
        }
        synchronized (lock) {
            // Only the first request for a key launches a task; the others wait for its result.
            if (pendingViews.contains(keyPrefix + url)) {
                addWaiter(waitingViews, keyPrefix + url, callback);
                return;
            } else {
                pendingViews.add(keyPrefix + url);
            }
        }
        try {
            CacheLookupTask task = new CacheLookupTask(view, true, callback);
            task.setTag(keyPrefix + url);
            task.executeOnExecutor(TrackedTask.threadPool, url, keyPrefix);
        } catch (Exception e) {
            reportError(e);
            callback.onBitmapLoaded(null);
        }
    }

    public synchronized void loadBitmap(String url, BitmapCallback callback) {
        loadBitmapWithPrefix(url, "", callback);
    }

    /**
     * Checks only memory and disk and never downloads. It answers null at once when the index is
     * not loaded, without loading it.
     */
    public synchronized void loadBitmapWithPrefix(String url, String keyPrefix, BitmapCallback callback) {
        if (!loaded) {
            callback.onBitmapLoaded(null);
            return;
        }
        WeakReference<Bitmap> cachedBitmap = memoryCache.get(keyPrefix + url);
        if (cachedBitmap != null) {
            if (cachedBitmap.get() != null) {
                callback.onBitmapLoaded(cachedBitmap.get());
                return;
            } else {
                memoryCache.remove(keyPrefix + url);
            }
        }
        synchronized (lock) {
            // URL requests keep a separate pending set and waiter queue, so they are not merged
            // with view requests for the same key.
            if (pendingUrls.contains(keyPrefix + url)) {
                addWaiter(waitingUrls, keyPrefix + url, callback);
                return;
            } else {
                pendingUrls.add(keyPrefix + url);
            }
        }
        try {
            CacheLookupTask task = new CacheLookupTask(null, false, callback);
            task.setTag(keyPrefix + url);
            task.executeOnExecutor(TrackedTask.threadPool, url, keyPrefix);
        } catch (Exception e) {
            reportError(e);
            callback.onBitmapLoaded(null);
        }
    }

    /**
     * Receives the loaded bitmap, or null on any miss or failure.
     */
    public interface BitmapCallback {
        public void onBitmapLoaded(Bitmap bitmap);
    }
}
