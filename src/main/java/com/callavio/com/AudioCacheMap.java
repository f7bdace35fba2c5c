/*
 * Keeps one CacheItem per audio URL in a LinkedHashMap ordered by access, with the object's
 * monitor guarding the map. Every setter goes through item(), which makes the item on first use
 * and then trims the map back to its capacity, deleting the files of the items it drops. setStatus
 * tells statusListener of real status changes, and trimToCapacity tells deleteListener of each
 * drop. save writes a snapshot of the items as a JSON array to an app-private file, load reads
 * that array back, and mergeFrom takes copies of another map's items.
 */
package com.callavio.com;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Maps audio URLs to their cache items, least recently used first. Past its capacity it drops
 * the least recently used item that is not kept, and deletes that item's file.
 */
public class AudioCacheMap
{
    /**
     * Called after an item has left the map; deleted is also true when the item had no path or no
     * file existed at that path.
     */
    public interface DeleteListener
    {
        void onDeleted(String key, String filename, boolean deleted);
    }

    /**
     * With capacity 0, each new item pushes out every other item that is not kept, so this map
     * holds at most its newest item plus the kept ones.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus only; package-private, so it is set from outside this class.
     */
    AudioCacheController.StatusListener statusListener;
    AudioCacheMap.DeleteListener deleteListener;

    private final int capacity;
    /**
     * The access-order flag makes get and put move an entry to the end, so iteration runs from
     * least to most recently used, which is the order trimToCapacity drops in.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public AudioCacheMap()
    {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    /**
     * The item for key, made when the key is new; dropping another item to stay in capacity.
     */
    private synchronized CacheItem item(String key)
    {
        // A hit also counts as a use and moves the key to the newest end.
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is spared so it never drops itself: with capacity 2 and A and B both
            // kept, adding C leaves all three, and the map stays over capacity.
            trimToCapacity(key);
        }
        return item;
    }

    /**
     * Drops the least recently used items that are not kept, sparing the given key, while past
     * the capacity.
     */
    private synchronized void trimToCapacity(String spare)
    {
        Iterator<CacheItem> it = items.values().iterator();
        // The loop stops at capacity or when the items run out, so kept items can hold the size
        // above capacity. With capacity 2, unkept A, B and C, adding D removes A, then B, then
        // stops at size 2.
        while (items.size() > capacity && it.hasNext())
        {
            CacheItem item = it.next();
            if (!item.keep && !item.key.equals(spare))
            {
                // Removing through the iterator; calling items.remove here would break the running
                // iteration.
                it.remove();
                File file = new File(item.path);
                // delete() is only tried when the path is non-empty and the file exists; the other
                // two cases count as deleted.
                boolean deleted = item.path.length() == 0 || !file.exists() || file.delete();
                if (deleteListener != null)
                {
                    deleteListener.onDeleted(item.key, item.path, deleted);
                }
            }
        }
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = item(key);
        // Setting the same status twice notifies the listener only once.
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status)
    {
        // Progress is set first, so a listener reacting to the status change already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Kept items are never dropped by trimToCapacity.
     */
    public void setKeepFlag(String key, boolean keep)
    {
        item(key).keep = keep;
    }

    public void setDownloaded(String key, boolean downloaded)
    {
        item(key).downloaded = downloaded;
    }

    public void setLocalFile(String key, String path)
    {
        item(key).path = path;
    }

    public void setPath(String key, String path)
    {
        setLocalFile(key, path);
    }

    /**
     * containsKey leaves the access order as it is, unlike isReady and getItem, which call get.
     */
    public synchronized boolean isInCache(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isReady(String key)
    {
        CacheItem item = items.get(key);
        // Only READY and DOWNLOADED count; any other status, or an unknown key, gives false.
        return item != null && (item.status == CacheItem.Status.READY || item.status == CacheItem.Status.DOWNLOADED);
    }

    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() instead of null, so getFilePath and getFileName
        // can read its path directly.
        return item != null ? item : CacheItem.empty();
    }

    public String getFilePath(String key)
    {
        return getItem(key).path;
    }

    public String getFileName(String key)
    {
        return new File(getFilePath(key)).getName();
    }

    public String getCacheDirectory()
    {
        // The directory is only named here; nothing in this class creates it.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the URL's last path segment, with a number
     * added before the extension while a file or another item has that path.
     */
    public String generateLocalFile(String url)
    {
        // For a URL ending in song.mp3, base is song and extension is .mp3; if that name is taken,
        // the loop tries song-1.mp3, then song-2.mp3, and so on.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0)
        {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 treats a name such as .mp3 as a base with no extension, so its next
        // try is .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getCacheDirectory(), name);
        // isTaken skips this URL's own item, so asking again for the same URL can return the path
        // that item already holds when no file exists there yet.
        for (int i = 1; file.exists() || isTaken(file.getAbsolutePath(), url); i++)
        {
            file = new File(getCacheDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Another item than the given key's has that path.
     */
    private synchronized boolean isTaken(String path, String key)
    {
        for (CacheItem item : items.values())
        {
            if (item.path.equals(path) && !item.key.equals(key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies are made under this map's own lock only, so mergeFrom can read the other map without
     * holding both locks at once.
     */
    private synchronized List<CacheItem> copyItems()
    {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values())
        {
            copies.add(item.copy());
        }
        return copies;
    }

    /**
     * Puts other's items in, replacing those with the same key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Taken before locking this map, so two maps merging into each other never wait on each
        // other's locks.
        List<CacheItem> copies = other.copyItems();
        synchronized (this)
        {
            for (CacheItem item : copies)
            {
                // put moves each key to the newest end, so merged items count as more recent than
                // this map's older ones, and those older unkept items are trimmed first.
                items.put(item.key, item);
            }
            // null matches no key, so no item is spared.
            trimToCapacity(null);
        }
    }

    /**
     * Writes the items to the app's private file of that name; nothing is written once cancelled.
     */
    public void save(Context context, String filename, CancelSignal cancelSignal) throws IOException
    {
        JSONArray array = new JSONArray();
        try
        {
            // Works on a snapshot, so the lock is not held while the JSON is built; changes made
            // meanwhile are not written.
            for (CacheItem item : copyItems())
            {
                // A cancel is checked before each item and again before the file opens, so a
                // cancelled save leaves any earlier file unchanged.
                if (cancelSignal.isCancelled())
                {
                    return;
                }
                // These are exactly the fields load reads back; status is stored by its enum name.
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("keep", item.keep)
                        .put("downloaded", item.downloaded)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        if (cancelSignal.isCancelled())
        {
            return;
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads the items of the app's private file of that name into this map.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException, an IOException that AudioCacheLoader
        // reports on its own.
        try (InputStream in = context.openFileInput(filename))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
        }
        try
        {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            // Items added before a cancel stay in the map.
            for (int i = 0; i < array.length() && !cancelSignal.isCancelled(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.path = object.getString("path");
                item.keep = object.getBoolean("keep");
                item.downloaded = object.getBoolean("downloaded");
                item.progress = object.getInt("progress");
                // An unknown status name throws IllegalArgumentException, which is wrapped below
                // along with JSON errors; entries read before it stay in the map.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                synchronized (this)
                {
                    items.put(item.key, item);
                    // Trimming after each entry means a file with more entries than the capacity
                    // keeps the later ones, and the files of the dropped unkept entries are
                    // deleted.
                    trimToCapacity(null);
                }
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
