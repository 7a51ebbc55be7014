package com.brabevik.arijitsinghbest2020;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
