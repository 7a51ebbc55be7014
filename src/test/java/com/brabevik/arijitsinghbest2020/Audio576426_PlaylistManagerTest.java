package com.brabevik.arijitsinghbest2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio576426_PlaylistManagerTest {
    private static final String ACTION = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.action.";
    private static final String BROADCAST = "com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.brabevik.arijitsinghbest2020.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio576426_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter f = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(BROADCAST + b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, f);
        manager = Robolectric.buildService(Audio576426_PlaylistManager.class).create().get();
        Playlist p = new Playlist();
        p.id = "p1";
        p.title = "Best";
        p.description = "Songs";
        p.tracks.add(new Playlist.Track("a.mp3", "A", "First", "audio"));
        Audio576426_PlaylistManager.setLastPlaylist(p);
    }

    /**
     * Handles the intent as the service's worker thread does and returns the broadcasts it sent.
     */
    private List<Intent> handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    private static Intent intent(String action, String filename) {
        return new Intent(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    @Test
    public void savedPlaylistLoadsBack() {
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(intent("SAVE", "p.json")).get(0).getAction());
        Audio576426_PlaylistManager.setLastPlaylist(null);

        Intent loaded = handle(Audio576426_PlaylistManager.createLoadIntent(app, "p.json")).get(0);

        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("p.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        Playlist p = Audio576426_PlaylistManager.getLastPlaylist();
        assertEquals("Songs", p.description);
        assertEquals("a.mp3", p.tracks.get(0).file);
        assertSame(p, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audio576426_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandAddsResourceTracksAndSaves() {
        Intent expand = intent("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> sent = handle(expand);

        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("p1", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", sent.get(1).getAction());
        Playlist p = Audio576426_PlaylistManager.getLastPlaylist();
        assertEquals("Best", p.title);
        assertEquals("Songs", p.description);
        assertEquals(2, p.tracks.size());
        assertEquals("Track 2", p.tracks.get(1).title);
        assertSame(p, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audio576426_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheServiceAndLoadReportsCancelled() {
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
        assertTrue(shadowOf(manager).isStoppedBySelf());

        Intent sent = handle(Audio576426_PlaylistManager.createLoadIntent(app, "p.json")).get(0);

        assertEquals(BROADCAST + "ERROR", sent.getAction());
        assertEquals("CANCELLED_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsReadFromAnotherComponent() {
        handle(intent("SAVE", "s.json"));
        assertEquals(PlaylistStatus.SAVED, Audio576426_PlaylistManager.readStatus(app));
        assertFalse(Audio576426_PlaylistManager.isSaving(app));
        assertFalse(Audio576426_PlaylistManager.isLoading(app));

        // as a running expand leaves it
        app.getSharedPreferences("com.brabevik.arijitsinghbest2020.Audio576426.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audio576426_PlaylistManager.isExpanding(app));
        assertTrue(Audio576426_PlaylistManager.isLoading(app));
    }

    @Test
    public void failuresAreReportedWithTheirStatus() throws Exception {
        Intent sent = handle(Audio576426_PlaylistManager.createLoadIntent(app, "")).get(0);
        assertEquals(BROADCAST + "ERROR", sent.getAction());
        assertEquals("ERROR_LOADING", sent.getStringExtra(EXTRA + "STATUS"));

        sent = handle(Audio576426_PlaylistManager.createLoadIntent(app, "missing.json")).get(0);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));

        handle(intent("SAVE", "old.json"));
        Thread.sleep(20);
        sent = handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)).get(0);
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.getAction());
        assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));

        sent = handle(new Intent(ACTION + "SAVE")).get(0);
        assertEquals(BROADCAST + "ERROR", sent.getAction());
        assertEquals("ERROR_SAVING", sent.getStringExtra(EXTRA + "STATUS"));

        Audio576426_PlaylistManager.setLastPlaylist(null);
        sent = handle(new Intent(ACTION + "EXPAND")).get(0);
        assertEquals(BROADCAST + "ERROR", sent.getAction());
        assertEquals("ERROR_EXPANDING", sent.getStringExtra(EXTRA + "STATUS"));
    }
}
