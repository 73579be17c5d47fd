/*
 * Keeps the audio items of one cache file in memory at a time, runs downloads, loads and saves
 * through separate services, and reports their outcomes to the app as local broadcasts. Commands
 * arrive through onStartCommand or as direct calls from a bound client. Work is handed to
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and four receivers
 * registered in onCreate handle the broadcasts named after those services. The current map sits in
 * cache, and a static registry keyed by cache filename lets maps outlive the service so
 * switchCache and mergeCache can pick them up. Downloads share one foreground notification counted
 * by activeDownloads, and each started download has to end in one finishDownload call, which saves
 * unsaved changes once the count reaches zero.
 */
package com.belnoRex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController so a client bound through onBind can call the item methods directly
 * instead of sending start intents.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Static, so it is shared by every instance and kept after onDestroy while the process lives.
     * A map saved or loaded under a filename can then be reused when the service is created again.
     * putCacheMap creates it lazily as a ConcurrentHashMap, and getCacheMap returns null while it
     * is still null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Passed to every AudioCacheMap this service constructs. getCacheCapacity exposes it to other
     * classes in the package.
     */
    private static final int CACHE_CAPACITY = 1024;
    static int getCacheCapacity() { return CACHE_CAPACITY; }

    /**
     * Only one external listener is held. statusCallback forwards each item status change to it
     * after broadcasting the change.
     */
    private CacheController.StatusListener statusListener;
    /**
     * Each receiver field stays null until onCreate registers it and is set back to null by
     * onDestroy, so the null checks keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file AudioCacheSaver is writing, or empty. startSaver refuses a second
     * save of the same name while it is set, and the saver receiver ignores results for any other
     * name.
     */
    private String savingFilename;
    /**
     * Name of the cache file AudioCacheLoader is reading, or empty. loadCache skips a request for
     * the same name while it is set.
     */
    private String loadingFilename;
    /**
     * Filename whose map is in cache. download sends it with each request so the downloader
     * receiver can tell results for this cache from results for another one.
     */
    String currentFilename = "";
    /**
     * Holds a load requested while a save was running. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR for that save, then clears it.
     */
    private String queuedFilename = "";
    /**
     * hasUnsavedChanges compares these two values. statusCallback and a completed load set
     * lastChangeTime, and a SAVED result sets lastSaveTime. Both start at zero, so nothing counts
     * as changed until the first status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs whose download has started but has not yet reported completion, cancellation or error.
     * It is an ArraySet created on the first add and set back to null when emptied, which
     * isPending treats as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts showForegroundNotification calls not yet balanced by finishDownload. The foreground
     * notification is removed only when it falls to zero.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates only change the text
     * and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast carrying the formatted unable_to_delete_file
     * message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public final void onDeleteResult(String fromUri, String path, boolean fileDeleted)
        {
            if (fileDeleted) {
                AudioCacheService.this.broadcastDeleted(fromUri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built with deleteCallback, which is initialized above. statusCallback is declared at the end
     * of the class and is still null when this initializer runs, so onCreate attaches it later.
     */
    AudioCacheMap cache = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);

    /**
     * Handles FileDownloader broadcasts. A result is acted on when the download was made for the
     * current cache file or when its URI is already in the current map. A DOWNLOADED result made
     * for another cache file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache filename sent with the download request against the current one.
            // For example, a download started under "a" that finishes after switchCache("b") has
            // isCurrentCache false.
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
                // The URI is marked pending here as well, so a later DOWNLOADED, CANCELLED or
                // ERROR result sees it as pending and releases the notification through
                // finishDownload.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean isPending = false;
                    // Only results for the current cache file or a URI already in the current map
                    // update the map, send autoplay and broadcast DOWNLOADED.
                    if (isCurrentCache || cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH");
                        cache.setItemFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // The PendingIntent is read back under the same extra key download()
                            // used in its request. A cancelled PendingIntent is ignored.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {}
                            }
                        }
                        // isPending is read before removePendingDownload clears the URI. Reversing
                        // the order would stop finishDownload from running for a pending download.
                        if (isCurrentCache || isPending(fromUri)) {
                            isPending = true;
                        }
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            finishDownload();
                        }
                    }
                    // Any result not made for the current cache file is recorded in its own file
                    // by AudioCacheUpdater. This includes a URI that is also in the current map.
                    // The updater's outcome comes back through AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(filename, fromUri, path, intent);
                    }
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri)))
                {
                    // Both values default to zero when the extras are missing and are cast to int
                    // for setProgress. For example, 1,048,576 of 4,194,304 bytes shows a bar one
                    // quarter full.
                    long progressBytes = intent.getLongExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH");
                    // The notification text is the last path segment, so "/sdcard/cache/track.mp3"
                    // shows "track.mp3".
                    String name = path != null ? fileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as the foreground notification, so progress replaces the
                    // notification posted by download().
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only a download for the current cache file, or one still pending, gives back
                    // its share of the foreground notification.
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.hasItem(fromUri)))
                {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is forwarded with the URI. Otherwise
                    // a generic ERROR with an empty FILE extra is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFilename. SAVED, CANCELLED and
     * ERROR all clear savingFilename and then start any load queued behind the save. Only SAVED
     * updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                // Results for any other name are ignored. For example, a late reply from an
                // earlier save is ignored after startSaver has begun saving a different file.
                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Cleared before the queued load starts, so new LOAD_CACHE commands are no
                    // longer queued behind this save.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        // loadCache clears queuedFilename only when it actually starts that load.
                        // This reset also covers a load it skipped because the same file was
                        // already loading.
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load of another file whose
     * contents are folded into the current map before that file is deleted. A plain load is
     * applied only if its filename is still the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeCache looks up the loaded map in the registry by filename. Nothing
                        // is broadcast when it returns false, for example when the file is the
                        // current one or no map is registered under that name.
                        if (mergeCache(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // With merge true, switchCache folds the items gathered in memory while
                        // the load ran into the registered map, then makes that map current.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache. If no map was registered under the name,
                        // switchCache calls loadCache, which skips the request while
                        // loadingFilename still names this file.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent.getAction()))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is recorded in preferences through markNotFound.
                // For an ordinary load, it is reported as a generic error only if it is the load
                // in flight.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.ERROR".equals(intent.getAction()))
            {
                String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped without a broadcast.
                if (!mergeAndDelete) {
                     if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                     }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. As set by startUpdater, KEY carries the download URI and PATH the downloaded
     * file's path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Both branches broadcast DOWNLOADED. A URI still pending also leaves the
                    // pending set and gives back its share of the foreground notification.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.KEY");
                // Cancel and error results only affect pending bookkeeping; nothing is broadcast
                // to listeners.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    finishDownload();
                }
                return;
            }
            if ("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    removePendingDownload(key);
                    finishDownload();
                }
            }
        }
    }

    @Override
    public void setStatusListener(CacheController.StatusListener listener) {
        // A later call replaces the earlier listener, and null detaches it.
        statusListener = listener;
    }

    @Override
    public IBinder onBind (final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<> (this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. getNotificationBuilder uses the
        // "audio_cache" id created here, and low importance with lights, vibration and badge
        // turned off keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or the shared EMPTY_CACHE placeholder before callbacks are attached.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
        }
        // statusCallback is wired here because it was still null when the field initializer built
        // the first map.
        cache.statusListener = statusCallback;
        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach it. Each filter lists exactly the actions its onReceive checks.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver registration starts with no save in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // A fresh loader registration starts with no load in flight.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first so no late result changes state during teardown.
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cache is still set. startSaver needs the map and stores it in the static
        // registry, where it outlives this instance.
        saveIfChanged();
        if (cache != null) {
            // Detaching the callbacks stops a map left in the registry from calling back into this
            // destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Handles one command per start intent, and both the intent and its action must be
        // non-null. START_NOT_STICKY tells the system not to recreate the service on its own after
        // killing it.
        final String action = intent.getAction();
        if (action.equals("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.action.START"))
        {
            String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
            if (filename != null && filename.length() > 0) {
                switchCache(filename, false);
            }
        }
        else if (action.equals("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
            // An empty FILENAME falls back to the current cache file. For example, SAVE_CACHE with
            // no extra after switchCache("a") saves "a".
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // SAVED result.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // While a save is in flight, the load waits in queuedFilename. A second request before
            // the save ends replaces the first.
            if (savingFilename != null && savingFilename.length() > 0) {
                queuedFilename = filename;
            } else {
                loadCache(filename);
            }
        }
        else if (action.equals("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.action.SET_ITEM"))
        {
            String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
            String status = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.STATUS");
            if (fromUri != null && fromUri.length() > 0 && status != null) {
                // STATUS must be the exact name of a CacheStatus constant, because Enum.valueOf
                // throws IllegalArgumentException for any other string.
                setStatus(fromUri, CacheItem.CacheStatus.valueOf(status));
            }
        }
        else if (action.equals("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
            // A missing OVERWRITE or AUTOPLAY extra means false. download() itself checks for a
            // null or empty URI.
            boolean overwrite = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes Android call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * This setter and the ones below forward to the current map and do nothing once onDestroy has
     * set cache to null.
     */
    public final void setProgress2(String fromUri, int percent)
    {
        if (cache != null) {
            cache.setProgress(fromUri, percent);
        }
    }

    public final void setProgressWithStatus(String fromUri, int percent, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setProgressWithStatus(fromUri, percent, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Makes the map for filename current. A registered map is adopted and rewired to this
     * service's callbacks, and it absorbs the current map's items when merge is true. With no
     * registered map, an empty one is created, registered and filled by an asynchronous load,
     * whose LOADED result calls back here with merge true.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null)
        {
            cache = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
            cache.statusListener = statusCallback;
            putCacheMap(filename, cache);
            loadCache(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusCallback;
            // The identity check stops a map from merging into itself, for example when the same
            // filename is switched to twice.
            if (merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        // Set on both paths, so the loader receiver applies a later LOADED result for this name.
        currentFilename = filename;
    }

    final void loadCache(String filename)
    {
        // An empty name is ignored, and so is a repeat of the load already in flight. A different
        // name replaces loadingFilename, so the earlier load's result is applied only if its file
        // is current.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(load);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Folds the current map into the map loaded from another file and makes the result current
     * under currentFilename. It then deletes that other file, marks it not found and removes its
     * registry entry. Example: with current "a" and merged "b", b's map absorbs a's items and is
     * stored under "a", and "b" is removed from disk and from the registry. Returns true only when
     * a map was registered for the file.
     */
    private boolean mergeCache(final String filename)
    {
        boolean merged = false;
        if (filename != null && filename.length() > 0
                && !filename.equals(currentFilename))
        {
            AudioCacheMap newCache = getCacheMap(filename);
            if (newCache != null)
            {
                merged = true;
                if (newCache != null) {
                    newCache.deleteCallback = this.deleteCallback;
                    newCache.statusListener = this.statusCallback;
                    if (newCache != cache && cache != null) {
                        newCache.mergeFrom(cache);
                    }
                    cache = newCache;
                    putCacheMap(currentFilename, cache);
                }
                // getFileStreamPath resolves the name in the app's private files directory. The
                // delete runs asynchronously and its result is not used.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleteFinished(boolean deleted)
                        {
                            // nothing to do once the merged file is gone
                        }
                    }).execute(new String[] { path });
                }
                // The not-found mark is written even when the file was already gone.
                markNotFound(this, filename);
                removeCacheMap(filename);
            }
        }
        return merged;
    }

    private void removeCacheMap(final String filename) {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that a cache file is gone, under
     * "notfound_" plus the filename, for example "notfound_b". apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map only when a change came after the last SAVED result. It is called when
     * the last download finishes and from onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Registers the map under filename before the saver starts, and skips a save for the name
     * already being written. ContextCompat starts the saver with startForegroundService from API
     * 26 and with startService on older versions.
     */
    private void startSaver(final String filename, final AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0 && cache != null)
        {
            if (!filename.equals(savingFilename))
            {
                Intent save = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                save.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME", filename);
                savingFilename = filename;
                android.support.v4.content.ContextCompat.startForegroundService(this, save);
            }
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Uses strictly greater, so a change stamped in the same millisecond as the last save
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    public final boolean downloadItem(String fromUri)
    {
        // A plain download with no overwrite, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }

    /**
     * Starts downloading fromUri into the current cache. Returns true when the download starts, is
     * already pending or the file is already cached. Returns false for an empty URI, a missing map
     * or no network. After the pending check, each path first shows the foreground notification,
     * and unless a download actually starts it calls finishDownload right away to undo that.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already pending returns before the notification counter changes, so it is not
        // counted twice.
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(notification);
        if (cache == null || fromUri == null || fromUri.length() == 0) {
            finishDownload();
            return false;
        }
        // Without overwrite, an item recorded in the map and present on disk is set READY and
        // reported as ALREADY_IN_CACHE. If the recorded file is gone, the URI is downloaded again.
        if (!overwrite && cache.isInCache(fromUri) )
        {
            String path = cache.getItemPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, path);
                finishDownload();
                return true;
            }
        }
        if (!NetworkChecker.isAvailable()) {
            finishDownload();
            return false;
        }
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        // Creates the cache directory and any missing parents. If the directory already exists,
        // nothing changes.
        File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        // The new path is stored in the map before the request is built, and TO_PATH is read back
        // from the map.
        String path = cache.createItemPath(fromUri);
        cache.setItemPath(fromUri, path);
        Intent download = new Intent(this, FileDownloader.class);
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI", fromUri);
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH", cache.getItemPath(fromUri));
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.ACCEPT_HEADER", "audio/*");
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads this key from the downloader's broadcasts and compares it
        // with currentFilename to decide whether a result belongs to the current map.
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        download.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        download.putStringArrayListExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(download);
        // The matching finishDownload comes from a later DOWNLOADED, CANCELLED or ERROR result for
        // this URI.
        addPendingDownload(fromUri);
        return true;
    }

    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri)
    {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Each call raises the counter by one and posts the foreground notification again under the
     * same id, so concurrent downloads share one notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Clamped at zero because results for downloads marked pending by a DOWNLOADING broadcast can
     * arrive here without a matching increment. Example: after two downloads start, the first to
     * finish leaves 1 and the notification stays; the second leaves 0, which saves any changes and
     * removes the notification.
     */
    private void finishDownload()
    {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the text after the last '/', or after the last backslash when there is no '/'. For
     * example, "dir/song.mp3" gives "song.mp3", "song.mp3" comes back unchanged, and null gives an
     * empty string.
     */
    private static String fileName(String path)
    {
        if (path == null) {
            return "";
        }
        int p = path.lastIndexOf('/');
        if (p < 0) {
            p = path.lastIndexOf('\\');
        }
        if (p >= 0) {
            path = path.substring(p + 1);
        }
        return path;
    }

    /**
     * Removes the downloaded file for a cached URI and marks the item READY with its flag cleared.
     * Returns true once the request is accepted, before the asynchronous delete finishes. Returns
     * false for a null or empty URI, a missing map, no network, or a URI not in the cache.
     */
    public final boolean deleteItem(final String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable() && cache.isInCache(fromUri))
        {
            final String path = cache.getItemPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists())
                {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleteFinished(final boolean success)
                        {
                            if (success) {
                                cache.setItemFlag(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] { path });
                } else {
                    cache.setItemFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map. The queries below fall back
     * to false or an empty string in the same case.
     */
    public final CacheItem getItem(final String fromUri)
    {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String fromUri)
    {
        if (cache != null) {
            return cache.hasItem(fromUri);
        }
        return false;
    }

    public final boolean isInCache(final String fromUri)
    {
        if (cache != null) {
            return cache.isInCache(fromUri);
        }
        return false;
    }

    public final String getItemPath(final String fromUri)
    {
        if (cache != null) {
            return cache.getItemPath(fromUri);
        }
        return "";
    }

    public final String getItemDirectory(final String fromUri)
    {
        if (cache != null) {
            return cache.getItemDirectory(fromUri);
        }
        return "";
    }

    public final String getCacheDirectory()
    {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Forwards a finished download to AudioCacheUpdater for the named cache file. All extras of
     * the downloader broadcast are copied first, then AUDIO_CACHE_FILENAME, KEY and PATH are set
     * so they override any copied values. Nothing starts if any of the three strings is null or
     * empty.
     */
    private void startUpdater(String filename, String fromUri, String path, Intent update)
    {
        if (filename != null && !filename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (update != null) {
                intent.putExtras(update.getExtras());
            }
            intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.AUDIO_CACHE_FILENAME", filename);
            intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.KEY", fromUri);
            intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name or a registry not yet created, as well as for an unknown
     * name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0  && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * A null map removes the entry, which is needed because ConcurrentHashMap rejects null values.
     * An empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null)
            {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public final void setItemFlag(String fromUri, boolean flag)
    {
        if (cache != null) {
            cache.setItemFlag(fromUri, flag);
        }
    }

    /**
     * This broadcast and the ones below go through LocalBroadcastManager, so they reach only
     * receivers in this process.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is an empty string here, while broadcastErrorMessage sends the same ERROR action
        // with the URI in FILE and adds ERROR_MESSAGE.
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fromUri, final String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to every map this service makes current. Each change stamps lastChangeTime, which
     * makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the enum name and the
     * URI, and passes the change to the external listener when one is set.
     */
    private CacheController.StatusListener statusCallback = new CacheController.StatusListener()
    {
        @Override
        public final void onStatusChanged(final String fromUri, final CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.STATUS", status.name());
            intent.putExtra("com.exampledev_Kenny_G_The_Best_Instrumental_Memories_Love_Songs_Offline.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

}
