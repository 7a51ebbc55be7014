package com.brabevik.arijitsinghbest2020;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by uri, at most size of them. Past that the least recently used unpinned items are
 * dropped and their files deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;
    private final int size;
    // in access order: the least recently used item comes first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return (item != null && item.pinned && item.path.length() > 0);
    }

    public synchronized CacheItem get(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public String getPath(String uri) {
        return get(uri).path;
    }

    public String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A new path in getDirectory for each call, ending in the uri's file name.
     */
    public String getTempPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), System.nanoTime() + (name != null ? "_" + name : "")).getAbsolutePath();
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        item(uri).pinned = pinned;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes in the other map's items that this one does not track.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                if (!items.containsKey(e.getKey())) {
                    put(e.getKey(), e.getValue());
                }
            }
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    private void put(String uri, CacheItem item) {
        items.put(uri, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > size && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            if (!e.getValue().pinned && !e.getKey().equals(uri)) {
                it.remove();
                File file = new File(e.getValue().path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(e.getKey(), e.getValue().path, deleted);
                    }
                }
            }
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(size);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            data.writeUTF(e.getKey());
            data.writeUTF(e.getValue().status.name());
            data.writeUTF(e.getValue().path);
            data.writeBoolean(e.getValue().pinned);
            data.writeInt(e.getValue().progress);
        }
        data.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        AudioCacheMap map = new AudioCacheMap(data.readInt(), null);
        for (int n = data.readInt(); n > 0; n--) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(data.readUTF());
            item.path = data.readUTF();
            item.pinned = data.readBoolean();
            item.progress = data.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
