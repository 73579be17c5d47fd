/*
 * Handles each request on the IntentService worker thread. It opens the named private file, parses
 * it into a fresh map sized by the cache capacity, and publishes that map unless the service was
 * destroyed in the meantime. The outcome goes out as a local broadcast whose action ends in
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.belnoRex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and publishes it with
 * AudioCacheService.putCacheMap. Its broadcasts echo the request's extras, MERGE_AND_DELETE among
 * them.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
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
        String filename = request.getStringExtra(CacheController.PREFIX + ".extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            map.read(in);
            // Checked only after the whole file is parsed, so a service destroyed mid-read still
            // reads to the end but publishes nothing.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException ex) {
            result = "FILE_NOT_FOUND";
        } catch (IOException ex) {
            ex.printStackTrace();
            result = "ERROR";
        }
        Intent intent = new Intent(CacheController.PREFIX + ".AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FILENAME and MERGE_AND_DELETE back
        // unchanged.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
