package com.belnoRex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService publishes under FILENAME to the app's private file of
 * that name. Started as a foreground service, so it shows the "audio_cache" channel's notification
 * while it runs.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA_FILENAME = CacheController.PREFIX + ".extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    /**
     * The notification of a foreground save, on the "audio_cache" channel that AudioCacheService
     * makes.
     */
    static Notification savingNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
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
        String filename = request.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent intent = new Intent(CacheController.PREFIX + ".AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
