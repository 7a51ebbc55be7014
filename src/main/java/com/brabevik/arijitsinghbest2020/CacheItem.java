package com.brabevik.arijitsinghbest2020;

public class CacheItem {
    public enum CacheStatus {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public CacheStatus status = CacheStatus.READY;
    public String path = "";
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
