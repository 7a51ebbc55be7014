package com.brabevik.arijitsinghbest2020;

/**
 * Marks a component that follows the audio cache's events.
 */
public interface CacheEventListener {
}
