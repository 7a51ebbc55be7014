package com.brabevik.arijitsinghbest2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    static Intent answer(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        return broadcast;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        File file = new File(intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.TO_PATH"));
        if (file.exists() && !intent.getBooleanExtra("com.brabevik.arijitsinghbest2020.extra.OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + file);
            return;
        }
        broadcastManager.sendBroadcast(answer("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            String uri = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.FROM_URI");
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.brabevik.arijitsinghbest2020.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + ": " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.brabevik.arijitsinghbest2020.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type + ": " + uri);
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!stopped && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // at most two progress reports a second
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = answer("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.brabevik.arijitsinghbest2020.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.brabevik.arijitsinghbest2020.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (stopped) {
                file.delete();
                broadcastManager.sendBroadcast(answer("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.CANCELLED", intent));
                return;
            }
            broadcastManager.sendBroadcast(answer("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADED", intent));
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = answer("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.ERROR", request);
        broadcast.putExtra("com.brabevik.arijitsinghbest2020.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
