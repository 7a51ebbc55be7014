package com.brabevik.arijitsinghbest2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map in FILENAME from the app's files folder and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FILENAME");
        String action = "com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            action = "com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.brabevik.arijitsinghbest2020.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.answer(action, intent));
    }
}
