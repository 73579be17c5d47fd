package com.belnoRex;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by source URI, in least recently used order. It holds at most capacity
 * items: adding one more drops the least recently used item and deletes its file. The map is
 * shared with the saver, loader and updater threads, so every access holds its lock.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String fromUri, String path, boolean fileDeleted);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    volatile CacheController.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback)
    {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                String path = eldest.getValue().path;
                DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                if (path.length() > 0 && new File(path).exists())
                {
                    boolean deleted = new File(path).delete();
                    if (callback != null) {
                        callback.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isInCache(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.inCache;
    }

    public synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    /**
     * The folder of the item's file, or the cache directory while the item has no file.
     */
    public String getItemDirectory(String fromUri)
    {
        String path = getItemPath(fromUri);
        return path.length() > 0 ? new File(path).getParent() : getCacheDirectory();
    }

    public String getCacheDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * A path in the cache directory that no other URI gets: the URI's hash, then its last segment.
     */
    public String createItemPath(String fromUri)
    {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setItemPath(String fromUri, String path)
    {
        item(fromUri).path = path;
    }

    public synchronized void setItemFlag(String fromUri, boolean inCache)
    {
        item(fromUri).inCache = inCache;
    }

    public synchronized void setProgress(String fromUri, int percent)
    {
        item(fromUri).progress = percent;
    }

    public void setProgressWithStatus(String fromUri, int percent, CacheItem.CacheStatus status)
    {
        setProgress(fromUri, percent);
        setStatus(fromUri, status);
    }

    /**
     * Adds the item when it is new. The listener hears of the change outside the lock.
     */
    public void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        synchronized (this) {
            item(fromUri).status = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * Copies every item of other into this map; where both hold a key, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.path);
            data.writeBoolean(item.inCache);
            data.writeUTF(item.status.name());
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /**
     * Adds the items that write wrote, oldest first, without telling the listener.
     */
    public synchronized void read(InputStream in) throws IOException
    {
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = item(data.readUTF());
            item.path = data.readUTF();
            item.inCache = data.readBoolean();
            try {
                item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            } catch (IllegalArgumentException ex) {
                throw new IOException(ex);
            }
            item.progress = data.readInt();
        }
    }
}
