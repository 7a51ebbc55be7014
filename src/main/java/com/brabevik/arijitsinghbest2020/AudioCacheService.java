/*
 * Tracks downloaded audio items in one live cache map, named by currentFile, and drives separate
 * helper services through local broadcasts: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache maps by file name, and AudioCacheUpdater records downloads
 * that were tagged with a different cache file. Commands arrive through onStartCommand or from
 * bound callers (download, deleteCache, switchCache, saveCache). Results come back to four inner
 * receivers, registered in onCreate, which update item status, the pending set and the
 * active-download counter, then re-broadcast the outcome as AudioCache broadcasts. A static
 * registry of maps keyed by file name lets the helper services reach map objects when only a file
 * name is passed in an intent. A foreground notification is shown while counted downloads run;
 * when the count falls to zero the service saves if anything changed and leaves the foreground.
 */
package com.brabevik.arijitsinghbest2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * Name of the cache file the live cacheMap belongs to; download() tags each request with it,
     * and FileDownloaderReceiver compares against it to decide whether an event belongs to this
     * map or must be forwarded to the updater.
     */
    String currentFile = "";
    /**
     * Process-wide registry shared by every instance; created on the first putCacheMap, so
     * getCacheMap must cope with it being null. startSaver registers the map here before handing
     * the saver only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads are in flight for this service. Each removal resets the set to null
     * once it is empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per showForeground call in download(); each finishing, cancelled or failed event
     * for a counted download lowers it, clamped at zero, and reaching zero saves and stops the
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * Stamped on every status change and on each successful load; hasChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastRequestTime;
    private long lastSaveTime;
    /**
     * File name of the save in flight, or "" when idle; startSaver skips a second request for the
     * same name and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * File name of the load in flight, or "" when idle; plays the same role for startLoader and
     * the loader receiver.
     */
    private String loadingFile;
    /**
     * A non-empty value is handed to startLoader as soon as the running save ends, whatever its
     * outcome, so that load never overlaps the save.
     */
    private String pendingFile = "";
    /**
     * Receives a copy of every status change after the STATUS_CHANGE broadcast, when non-null.
     */
    private StatusListener externalStatusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader events. An event counts for this service when its cache file name
     * equals currentFile or when the live map already tracks the URI; other events are ignored,
     * except DOWNLOADED, which is forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            boolean forCurrentFile;
            fileName = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.AUDIO_CACHE_FILENAME");
            // A null file name yields false here, leaving isTracked as the only way such an event
            // can match.
            forCurrentFile = (fileName != null && fileName.equals(currentFile));
            if ("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
                // Only the pending set is updated here; activeDownloads is raised solely by
                // showForeground in download(), so a download started elsewhere is not counted.
                if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.isTracked(uri))) {
                    String path = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH");
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentFile || cacheMap.isTracked(uri)) {
                        String path = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH");
                        // The finished file is pinned before its status turns DOWNLOADED, and both
                        // edits go to the live map.
                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay only fires when the downloader echoes the AUTOPLAY flag and the
                        // PendingIntent; a cancelled PendingIntent is skipped silently.
                        if (intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be evaluated before the URI leaves the pending set, since isPending
                        // would return false afterwards.
                        boolean onForeground = (forCurrentFile || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Only downloads for this file or in the pending set lower the counter; a
                        // tracked URI that was never pending leaves it alone.
                        if (onForeground) {
                            activeDownloads--;
                            // The last counted download saves the map, if it changed, and removes
                            // the shared notification; the clamp stops stray events from driving
                            // the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch also runs for a URI that was tracked under a different cache
                    // file, so that file's stored map gets the result too.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH");
                        // All three values are required because the updater needs the target file,
                        // the item key and the local path.
                        if (fileName != null && fileName.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras, autoplay ones included, travel with the
                                // update request; the three puts that follow overwrite any
                                // same-named extras with the values checked above.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.brabevik.arijitsinghbest2020.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.brabevik.arijitsinghbest2020.extra.KEY", uri);
                            updateIntent.putExtra("com.brabevik.arijitsinghbest2020.extra.PATH", path);
                            // Started as a foreground service, so on Android O and later the
                            // updater has to call startForeground shortly after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.isTracked(uri))) {
                    long progress = intent.getLongExtra("com.brabevik.arijitsinghbest2020.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.brabevik.arijitsinghbest2020.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH");
                    // Reduces the destination path to its last segment for the notification text:
                    // "/data/cache/song.mp3" becomes "song.mp3"; a backslash is tried only when no
                    // forward slash exists, and a path with neither is shown whole.
                    String fn = "";
                    if (path != null) {
                        fn = path;
                        int pos = fn.lastIndexOf('/');
                        if (pos < 0) {
                            pos = fn.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            fn = fn.substring(pos + 1);
                        }
                    }
                    // Mutates the shared builder; for example total 4000 and progress 1000 draws a
                    // determinate bar a quarter full.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fn)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as the foreground notification, so progress updates replace
                    // that notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.isTracked(uri))) {
                    // A cancellation only changes the item status; unlike DOWNLOADED and ERROR it
                    // sends no dedicated broadcast.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // The pending check runs before removal, in the same way as in the DOWNLOADED
                    // branch.
                    if (forCurrentFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentFile || cacheMap.isTracked(uri))) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.ERROR_MESSAGE");
                    // Without a message only the generic error broadcast, with an empty FILE
                    // extra, is sent, so listeners cannot tell which URI failed.
                    if (error != null && error.length() > 0) {
                        broadcastError(uri, error);
                    } else {
                        broadcastError();
                    }
                    boolean onForeground = (forCurrentFile || isPending(uri));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (onForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, but only for the file named in savingFile. Every outcome
     * clears savingFile and then starts any queued pendingFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile;
            if ("com.brabevik.arijitsinghbest2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile)) {
                    // lastSaveTime moves only on success, so after a cancelled or failed save
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheFile);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile)) {
                    broadcastCancelled(cacheFile);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only when the file is still the
     * current one; a MERGE_AND_DELETE load folds another file's map into the live one and removes
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile;
            if ("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                if (cacheFile != null && cacheFile.length() > 0) {
                    if (intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeAndDelete = false;
                        AudioCacheMap map;
                        // Needs the loaded map to be present in the static registry under
                        // cacheFile; otherwise nothing is merged, nothing is broadcast, and the
                        // branch returns.
                        if (cacheFile.length() > 0 && !cacheFile.equals(currentFile)
                                && (map = getCacheMap(cacheFile)) != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null) {
                                // The loaded map absorbs the live map's entries, then takes its
                                // place and is registered under currentFile, so the other file's
                                // items become part of the current cache.
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            putCacheMap(currentFile, cacheMap);
                            File file = getFileStreamPath(cacheFile);
                            if (file.exists()) {
                                // Deletes the merged file from app storage; the callback ignores
                                // the outcome.
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean succeeded) {
                                        // Nothing to do once the merged cache file is removed
                                    }
                                }).execute(file.getAbsolutePath());
                            }
                            // Records in preferences that this file is gone, which wasNotFound
                            // later reports; the registry entry is dropped as well.
                            AudioCacheService.markNotFound(AudioCacheService.this, cacheFile);
                            if (cacheMaps != null) {
                                cacheMaps.remove(cacheFile);
                            }
                            mergeAndDelete = true;
                        }
                        if (mergeAndDelete) {
                            lastRequestTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFile);
                        }
                        return;
                    }
                    // A load that finishes after the service has switched to another file is
                    // ignored here, and loadingFile stays set.
                    if (cacheFile.equals(currentFile)) {
                        // Merges the previously live map into the loaded one. If the registry
                        // lacks the map, switchCache would call startLoader again, but loadingFile
                        // still equals cacheFile at that point, so no second load starts;
                        // loadingFile is cleared only afterwards.
                        switchCache(cacheFile, true);
                        if (cacheFile.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastRequestTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFile);
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    broadcastCancelled(cacheFile);
                    loadingFile = "";
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                // For a merge request a missing file is simply recorded as not found; only a plain
                // load that matches loadingFile reports an error.
                if (intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, cacheFile);
                } else {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                cacheFile = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
                // Errors on merge requests are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were recorded in another cache file.
     * SAVED runs autoplay and reports the download; all three outcomes release counted downloads
     * that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;
            if ("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.PATH");
                    if (intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // A pending key was counted by this service, so it is removed and the counter
                    // lowered; otherwise only the DOWNLOADED broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.KEY");
                // Cancelled or failed updates for keys that are not pending change nothing and
                // send no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Actions that listeners subscribe to through LocalBroadcastManager; every broadcast sent here
     * adds CATEGORY_DEFAULT.
     */
    public static final String
            BROADCAST_STATUS_CHANGE = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_DOWNLOADING = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.DOWNLOADED",
            BROADCAST_CANCELLED = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.CANCELLED",
            BROADCAST_LOADED = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.LOADED",
            BROADCAST_SAVED = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.SAVED",
            BROADCAST_ALREADY_IN_CACHE = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_DELETED = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.DELETED",
            BROADCAST_ERROR = "com.brabevik.arijitsinghbest2020.AudioCache.broadcast.ERROR"
    ;

    /**
     * Command actions dispatched by onStartCommand; START and SET_ITEM do nothing there.
     */
    private static final String
            ACTION_START = "com.brabevik.arijitsinghbest2020.AudioCache.action.START",
            ACTION_SAVE_CACHE = "com.brabevik.arijitsinghbest2020.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.brabevik.arijitsinghbest2020.AudioCache.action.LOAD_CACHE",
            ACTION_SET_ITEM = "com.brabevik.arijitsinghbest2020.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.brabevik.arijitsinghbest2020.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.brabevik.arijitsinghbest2020.AudioCache.action.DELETE"
    ;

    /**
     * SharedPreferences file name and key prefix for not-found flags: a cache file named
     * songs.cache is flagged under the key notfound_songs.cache.
     */
    private static final String
            PREF_FILESET = "AudioCacheService",
            PREF_NOTFOUND = "notfound_"
    ;

    /**
     * Capacity argument for every fresh AudioCacheMap built in this class.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Attached to every map this service uses; turns each delete result into a DELETED broadcast
     * or an ERROR broadcast with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(uri, path);
            } else {
                broadcastError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created when the instance is constructed, before onCreate; onCreate replaces it only if it
     * is missing or is the shared EMPTY_MAP, then attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Every status change counts as a modification: stamping lastRequestTime makes the next
     * saveIfChanged write the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastRequestTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * An empty or null file name is ignored; a null map removes the entry instead of storing it.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or when the name
     * is unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * The flag is written with apply(), so it is committed asynchronously; reads in this process
     * see it right away.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILESET, Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putBoolean(PREF_NOTFOUND + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * filename must not be null because its length is read directly; an empty name returns false
     * without opening preferences.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_FILESET, Context.MODE_PRIVATE);
            if (pref != null) {
                notFound = pref.getBoolean(PREF_NOTFOUND + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Always targets currentFile; if that is empty, startSaver starts nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Repeating a request for the file already being saved does nothing. A different file replaces
     * savingFile, so from then on the saver receiver accepts only the newer save's result.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saveCache = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            saveCache.putExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveCache);
        }
    }

    /**
     * Unlike the saver, the loader is started with plain startService. A load for the queued
     * pendingFile clears the queue so it does not run twice.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadCache);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * With no registered map for the file, a fresh empty one becomes live and a load is requested,
     * and the old map's entries are not carried over. With a registered map, listeners are
     * re-attached, because the map may have been built by the loader, and the old map's entries
     * are merged in when mixCaches is set.
     */
    final void switchCache(String filename, boolean mixCaches) {
        AudioCacheMap map;
        map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Example: moving from "a" to a registered "b" with mixCaches true leaves b holding
            // a's entries as well, while a's map stays registered under "a".
            if (mixCaches && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = filename;
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Uses a strict comparison; both stamps start at zero, so a new instance reports no change
     * until a status change or load happens.
     */
    private boolean hasChangedSinceSave() {
        return (lastRequestTime > lastSaveTime);
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING events for one URI keep a single entry.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Every call raises the counter, but all downloads share one notification id, so several
     * downloads still show a single notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Queues a download without overwrite or autoplay; returns what download() returns.
     */
    public final boolean enqueue(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns "" once onDestroy has cleared the live map.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is created for each onBind call.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; the id "audio_cache" must match
        // the channel id used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            ch.setShowBadge(false);
            ch.enableLights(false);
            ch.enableVibration(false);
            notificationManager.createNotificationChannel(ch);
        }
        // Gives this instance its own map, so attaching statusListener never touches the shared
        // EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // The null checks keep each receiver from being registered twice on one instance; each
        // filter lists exactly the actions its receiver handles.
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.brabevik.arijitsinghbest2020.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);
                // Starts with no save in flight, so startSaver is not blocked by an older value.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);
                // Starts with no load in flight.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.brabevik.arijitsinghbest2020.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, f);
            }
        }
    }

    /**
     * Receivers go first, so results that arrive afterwards are no longer handled here. Then the
     * map is saved if changed and detached from its listeners, since it may stay in the static
     * registry after this service is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset just above, so this save cannot be skipped as a duplicate; its
        // SAVED broadcast will reach no receiver of this instance.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Dispatches on the intent's action, which must be present. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act;
        act = intent.getAction();
        if (act.equals(ACTION_START)) { //DO NOTHING

        } else if (act.equals(ACTION_SAVE_CACHE)) {
            final String filename;
            filename = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
            // An empty file name falls back to currentFile: a request with "" while currentFile is
            // "main" saves "main". ONLY_IF_CHANGED skips the save when nothing changed since the
            // last successful save.
            final String targetFile = ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0? currentFile : filename);
            if (!intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(targetFile);
            }
        } else if (act.equals(ACTION_LOAD_CACHE)) {
            String filename;
            filename = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
            // Uses the same fallback as saving, so an empty name reloads the current file.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        } else if (act.equals(ACTION_SET_ITEM)) {

        } else if (act.equals(ACTION_DOWNLOAD)) {
            String uri;
            boolean autoplay, overwrite;
            PendingIntent autoplayIntent;
            uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
            overwrite = intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.OVERWRITE", false);
            autoplay = intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY", false);
            autoplayIntent = intent.getParcelableExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (act.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Acts only when the device is online and the item is cached, and then returns true even if
     * the stored path is empty and nothing was done. The file is deleted through FileDeleter, and
     * the item is unpinned and reset to READY only after a successful delete.
     */
    public final boolean deleteCache(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (Connectivity.isOnline() && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean succeeded) {
                                if (succeeded) {
                                    cacheMap.setPinned(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastError(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setPinned(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at once for a URI already pending, false when offline or given an empty URI,
     * and true after starting a download or confirming an existing file.
     */
    public final boolean download(final String uri, final boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean ok;
        if (isPending(uri)) {
            return true;
        }
        ok = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A new download is needed when overwrite is requested, the item is not cached, or its
            // cached file has vanished.
            if (overwrite || !cacheMap.isCached(uri) || !(new File(cacheMap.getPath(uri)).exists())) {
                // Offline requests start nothing and return false.
                if (Connectivity.isOnline()) {
                    // The notification goes up before the downloader starts, and each start raises
                    // activeDownloads by one.
                    showForeground(getNotificationBuilder()
                            .setContentText("")
                            .build()
                    );
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    (new File(cacheMap.getDirectory())).mkdirs();
                    // The item's path is switched to a temporary path first, so the downloader
                    // writes there and the DOWNLOADING and DOWNLOADED events carry that path.
                    String path = cacheMap.getTempPath(uri);
                    cacheMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI", uri);
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH", cacheMap.getPath(uri));
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY", autoplay);
                    // Tags the request with the current cache file so FileDownloaderReceiver can
                    // tell whether the result belongs to this map or must go to the updater.
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader always receives OVERWRITE false; the caller's overwrite flag
                    // only decides whether a download starts at all.
                    intent.putExtra("com.brabevik.arijitsinghbest2020.extra.OVERWRITE", false);
                    ArrayList<String> doNotAccept = new ArrayList<String>();
                    // Asks the downloader to reject HTML responses along with its audio Accept
                    // header.
                    doNotAccept.add("text/html");
                    intent.putStringArrayListExtra("com.brabevik.arijitsinghbest2020.extra.UNACCEPTABLE_MIME_TYPES", doNotAccept);
                    startService(intent);
                    // Marked pending only after the start request, so the early isPending check
                    // turns away repeat calls until a result arrives.
                    addPending(uri);
                    ok = true;
                }
            } else {
                //Already downloaded
                String path = cacheMap.getPath(uri);
                // Checked again because the file could vanish between the branch test and this
                // line; when it is missing, false is returned and no broadcast is sent.
                if ((new File(path)).exists()) {
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(uri, cacheMap.getPath(uri));
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * This accessor and the ones below forward to the live map and return fixed defaults ("",
     * false, CacheItem.empty()) or do nothing once onDestroy has cleared it.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    public final String getFileName(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(uri);
        }
        return "";
    }

    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(uri);
        }
        return false;
    }

    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.get(uri);
        }
        return CacheItem.empty();
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    /**
     * Builds the notification lazily and reuses one builder, so text and progress set for one
     * notification stay on it for later builds unless they are changed again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true; // Allow use of rebind
    }

    /**
     * The status goes out as its enum name and the URI in the FILE extra.
     */
    private void broadcastStatus(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.STATUS", status.name());
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uri, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI", uri);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH", destination);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String uri, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI", uri);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH", destination);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String destination) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI", uri);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH", destination);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error without a URI: the FILE extra is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This variant puts the message itself in the FILE extra, not in ERROR_MESSAGE.
     */
    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the failing URI in FILE and a readable message in ERROR_MESSAGE.
     */
    final void broadcastError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI", uri);
        intent.putExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
