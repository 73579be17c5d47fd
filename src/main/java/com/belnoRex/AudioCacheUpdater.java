package com.belnoRex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes a download begun under a cache file that is no longer current: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME and writes that file. Its broadcasts
 * echo the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_PREFIX = CacheController.PREFIX + ".extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                } catch (FileNotFoundException ex) {
                    // a new map for a file not written yet
                }
            }
            map.setItemPath(key, request.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setItemFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent intent = new Intent(CacheController.PREFIX + ".AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
