package com.belnoRex;

/**
 * One audio item of the cache: where its file is, whether that file is in the cache, its status and
 * its download progress in percent.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean inCache;
    CacheStatus status = CacheStatus.READY;
    int progress;

    /**
     * A new item that belongs to no map: what is given for an unknown key.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
