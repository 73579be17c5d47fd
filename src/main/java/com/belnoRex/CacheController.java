package com.belnoRex;

/**
 * What a cache of audio items offers to the parts of the app that watch it. AudioCacheService
 * implements it.
 */
public interface CacheController
{
    /**
     * The prefix of the cache's action, broadcast and extra strings.
     */
    String PREFIX = "com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline";

    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setStatusListener(StatusListener listener);
}
