package com.brabevik.arijitsinghbest2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread. Status is kept in SharedPreferences so it
 * can be read through readStatus after this service has stopped.
 */
public class Audio576426_PlaylistManager extends IntentService {
    /*
    Service used to load and save playlists and expand playlists.
    After performing an operation, a local broadcast reports the result.
    */

    private static final String NAME_PREFIX = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.";
    /**
     * Both saveStatus and readStatus use this file name; the two must stay identical.
     */
    private static final String PREFERENCES_ID = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.broadcast.ERROR";

    private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final String EXTRA_FILENAME = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static Playlist lastPlaylist;   // playlist loaded, saved or expanded recently

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel the operation in progress.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio576426_PlaylistManager() {
        super("Audio576426_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        /*
        Creates an intent to load the playlist passed as the argument with
        permitted max age set to zero (meaning any age is acceptable)
        */
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio576426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // do not care about age
        return intent;
    }

    public static String getNamePrefix() {
        return NAME_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /*
        This service handles the given intent. In this case, it loads or saves a playlist,
        or expands a playlist.
        */

        if (intent != null) {
            final String action = intent.getAction();

            /*
            LOADING A PLAYLIST
            */

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // extract parameters from the intent; the default max age is one day

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent passes 0,
                // which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // safety checks

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist

                Playlist p = loadPlaylist(filename, maxAge);

                // if the load operation was cancelled somehow, do not do anything else

                if ((cancelled) ||
                        ((store != null) && store.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // if the playlist could not be loaded, report it to the UI

                if (p == null) {
                    // The status extra carries the reason recorded by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }

                // if the playlist is successfully loaded, announce it to the UI

                if (p != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(CATEGORY_DEFAULT);

                    // lastPlaylist is static so it outlives this service instance; EXPAND and SAVE
                    // work on it, not on a playlist passed in the intent.
                    lastPlaylist = p;

                    // announce it...

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            /*
            EXPANDING THE PLAYLIST
            */

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = null;
                // Read into a local once so a concurrent setLastPlaylist cannot swap the playlist
                // partway through expanding.
                Playlist prev = lastPlaylist;
                if (prev != null) {
                    String playlistID = prev.id;

                    // Each resource id defaults to 0, and getStringArray throws for 0, so a caller
                    // must supply all four ids.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here. A null filename still requests a
                    // save, which savePlaylist rejects with ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(targetFilename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // if the expand operation was cancelled, report it and skip the expanding

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prev.id);
                    } else if (prev != null) {
                        // the expanding takes place here

                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(prev.id, prev.title);

                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);

                                // Only id and title go through the constructor, so the remaining
                                // metadata is copied over to keep it on the expanded playlist.
                                expander.description = prev.description;
                                expander.category = prev.category;
                                expander.coverArt = prev.coverArt;
                                expander.options = prev.options;
                                p = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // if the expand operation was cancelled somehow, do not do anything else

                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        return;
                    }

                    // if the playlist is successfully expanded, announce it to the UI

                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the expanded playlist to the audio service

                        AudioService.onPlaylistExpanded(p);

                        if (p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(CATEGORY_DEFAULT);

                            // Replacing lastPlaylist makes a later SAVE write the expanded
                            // playlist rather than the original.
                            lastPlaylist = p;

                            // announce it...

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // if requested, save the playlist

                        if (saveAfterExpanding) {
                            // savePlaylist sends its own SAVED or ERROR broadcast, so the caller
                            // receives EXPANDED first and then the save result.
                            savePlaylist(p, targetFilename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            /*
            SAVING THE PLAYLIST
            */

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds. If nothing has been loaded or expanded yet,
                // the result is ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            /*
            CANCEL
            */

            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here -- cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        boolean expired = false;

        store = new Playlist.PlaylistStore();
        if (store == null) return null;

        try {
            // The time is taken before loading, so the time spent reading the file is not counted
            // in the playlist's age.
            long t = System.currentTimeMillis();
            store.load(this, filename);

            // if the store was cancelled or failed, return without the playlist

            if (store.isCancelled() ||
                    (store.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // check the age of the playlist

            long age = t - store.timestamp;

            // A max age of zero or less accepts any age. With a max age of 86,400,000 and a store
            // timestamp 90,000,000 ms before t, age is 90,000,000, so the playlist is stale. A
            // negative age means a timestamp later than t.
            if (maxAge > 0) {
                // a negative or too large age means the saved playlist is stale

                if ((age < 0) || (age > maxAge)) {
                    expired = true;
                }
            }

            // if hasn't expired, try to convert the playlist store into a playlist

            if (!expired) {
                Playlist p = new Playlist(store, this);

                setStatus(PlaylistStatus.FRESH);

                // hand the playlist to the audio service

                AudioService.onPlaylistLoaded(p);

                return p;
            }

            setStatus(PlaylistStatus.STALE);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    private void savePlaylist(Playlist p, String filename) {
        // safety checks

        if ((p == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // save the playlist
        // make a copy of the playlist then write it to the filename specified

        setStatus(PlaylistStatus.SAVING);

        // The store is replaced by a copy of the playlist. While status is SAVING, onDestroy
        // leaves this store running.
        store = new Playlist.PlaylistStore(p);
        if (store == null) return;

        try {
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

            return;         // declare success
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Both the field and the preferences are updated. The field serves broadcasts from this
     * instance, and the preferences serve readStatus callers in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        /*
        Store the status field persistently, so that it can be read with readStatus().
        */

        SharedPreferences sp = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after this call sees the new
                // value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        /*
        Read the status field persistently stored by the Audio576426_PlaylistManager.
        */

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if ((sp != null) && sp.contains(KEY_STATUS)) {
            // Stored values are enum constant names, and valueOf throws for a name that no longer
            // exists. Renaming a PlaylistStatus constant therefore breaks reading a status saved
            // earlier.
            status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper ctx) {
        /*
        Try to read the status field in the persistent storage, and if we are loading a playlist
        or just expanding a playlist, returns true, else returns false.
        */

        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading because an expand also replaces lastPlaylist.
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must handle
     * either one being absent. The status extra is whatever status was set last.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /*
    DESTROY THE SERVICE
    */

    @Override
    public void onDestroy() {
        // cancel a pending or running store operation, unless a playlist is being saved

        if ((status != PlaylistStatus.SAVING) && (store != null) &&
                ((store.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING) ||
                        (store.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING))) {
            store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        // cancel a pending or running expand operation

        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING) ||
                        (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))) {
            // The expander is cancelled even while saving, because the check on status applies
            // only to the store.
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class sets this back to false, so once set it stays true for the
                // rest of this service instance.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
