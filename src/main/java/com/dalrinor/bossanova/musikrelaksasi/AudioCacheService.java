/*
 * Keeps the music player's table of cached audio items, keyed by URL, and runs the downloads that
 * fill it. Requests arrive as start-command actions or as direct calls through the binder. The
 * work is handed to separate downloader, loader, saver and updater services. Their results come
 * back as local broadcasts to three inner receivers. These update the active map, the pending-URL
 * set and the running-download counter, then announce the outcome on this service's own actions. A
 * static name-to-map registry is shared with the saver and reused when switching names, and
 * lastChangeTime against lastSaveTime decides whether the active map still needs writing.
 */
package com.dalrinor.bossanova.musikrelaksasi;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads & saves info about downloaded music player items to multiple cache files
 */

@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Timestamps of the last change to the active map and the start of the last confirmed save.
     * Together they decide whether anything still needs writing (see hasChanged).
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a saver is started and copied into lastSaveTime only when that save is confirmed.
     * A change made while the save is running therefore still counts as unsaved: a save starting
     * at 1100 ms and a change at 1150 ms leave lastChangeTime ahead after SAVED.
     */
    private long savingStartTime;
    /**
     * Name under which the active map is saved and loaded; empty until the first setActiveCache.
     * Each download intent is stamped with it, and the receivers compare the returned
     * AUDIO_CACHE_FILENAME with it to decide whether an event belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * loadingFileName is the one load in flight and is reset to empty when the loader receiver is
     * registered. When a save finishes, is cancelled or fails and queuedFileName is non-empty, a
     * load of it is started; a load of that name also clears it.
     */
    private String loadingFileName, queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * startSaver skips a name equal to this one, and the saver receiver acts only on broadcasts
     * that carry this name. Starting a save under another name replaces it, so the earlier save's
     * outcome is then ignored.
     */
    private String savingFileName;
    /**
     * Static, so it is shared by every instance in the process and outlives onDestroy. It is
     * created on the first putCacheMap, and as a ConcurrentHashMap it cannot hold null keys or
     * values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry rather than storing null,
     * which the concurrent map would reject.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps == null) {
            return;
        }
        // Replaces any map already registered under the name; no merge happens here.
        if (map != null ) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything was ever put, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(fileName);
    }


    /**
     * Hears about deletions done by a map. Success broadcasts DELETED with the key and path;
     * failure broadcasts ERROR with the formatted message. Every map this service creates or
     * adopts is wired to it.
     */
    private AudioCacheMap.CacheMapListener mapListener =
            (key, filePath, success) -> {
                if (success) {
                    // On delete success
                    broadcastDeleted(key, filePath);
                }
                else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                }
            };

     /**
      * Set by the field initializer, so a map exists before onCreate runs; onCreate and
      * switchCache then attach statusListener. It is null after onDestroy, which is why the public
      * getters and setters check it.
      */
     AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * URLs handed to the downloader and not yet finished. The set is created on first add and set
     * back to null when it empties, so every reader checks for null first.
     */
    private Set<String> pendingUrls;

    /**
     * Built once and shared by the foreground notification and the progress updates. downloadFile
     * resets only the text, so progress values set earlier stay on the builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    LocalBroadcastManager localBroadcastManager;

    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast is sent.
     */
    private CacheStatusListener.CacheStatusCallback callback;

    // The receiver of status-change events of players
    private CacheStatusListener.CacheStatusCallback statusListener = (key, state) -> {
        // Each status change of a map wired to this listener moves lastChangeTime forward, which
        // makes hasChanged true until a save started later is confirmed.
        lastChangeTime = System.currentTimeMillis();
        // Local only event
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.STATUS", state.name())
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILE", key));
        if (callback != null ){
            callback.onStatusChanged(key, state);
        }
    };

    /**
     * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
     * The builder is made on first use and then reused.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * True only after a status change newer than the start of the last confirmed save. For example,
     * a change at 1000 ms gives true while the last save started at 900 ms, even after its SAVED
     * arrives; once a save started at 1100 ms is SAVED it is false.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes the active map under currentFileName only when hasChanged is true. startSaver ignores
     * an empty name, so nothing is written before an active name is set.
     */
    private void saveCurrent() {
        if (hasChanged() ){
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Nothing happens for a null or empty name, a null map, or a name whose save is already
     * running. The intent carries only the name, so the map is put in the static registry first.
     * ContextCompat starts it as a foreground service on Android O and later.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the saver starts, so the confirmed save covers only changes made before
            // this moment.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the active map under the given name whether or not anything changed. The name may
     * differ from currentFileName; setActiveCache uses this to write the outgoing map under its
     * old name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * If the name has no registered map, the active map (when copy is true) or a fresh empty map
     * is registered under it at once and a load is started to fill it; LOADED later merges. If a
     * map exists, it is rewired to this service's listeners. When copy is true it also absorbs
     * entries from the map being left.
     */
    private void switchCache(String fileName, boolean copy) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            // With copy, the same object is kept and registered under the new name. For example,
            // the first setActiveCache("a") carries the entries recorded before any name was
            // chosen into "a" and then loads "a".
            cacheMap = copy && cacheMap != null ? cacheMap : new AudioCacheMap(mapListener);
            cacheMap.callback = statusListener;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            cache.listener = mapListener;
            cache.callback = statusListener;
            if (copy && cacheMap != null && cache != cacheMap )
                cache.mergeFrom(cacheMap);
            cacheMap = cache;
        }
        // Set after the switch, so the LOADED reply for a load started here matches
        // currentFileName and is merged into the active map.
        currentFileName = fileName;
    }

    /**
     * Records, in the private "AudioCacheService" preferences, that a cache file was merged away
     * or not found. mergeAndDeleteCache reads this flag and skips the name. A null or empty name
     * is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * One load per name at a time; the field is cleared when the loader reports LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    final void loadCache(String fileName) {
        // A null or empty name does nothing. A name whose load is still in flight is not loaded
        // again. The loader is started with startService, not as a foreground service.
        if (fileName != null && fileName.length() > 0 ) {
            if (fileName.equals(loadingFileName))
                return;
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // A load started directly for the queued name satisfies the queue, so the saver
            // receiver will not load it a second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver's
     * LOADED branch does the merge. fileName must be non-null, and an empty name does nothing. The
     * name is skipped when it is the active one or already flagged by markNotFound.
     * loadingFileName is not set, so several merges can run at once.
     */
    public final void mergeAndDeleteCache(String fileName)
    {
        if (fileName.length() > 0 ) {
            boolean notFound = fileName.length() > 0 && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                    .getBoolean("notfound_" + fileName, false);
            // Merging the active name into itself is excluded here and again when the reply
            // arrives.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName);
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Does nothing for the active name or an empty one. With no active name yet, switches with
     * copy. Otherwise the outgoing map is registered and saved under its old name, then the switch
     * runs without copy. For example, active "a" and a call with unregistered "b" save "a", start
     * "b" with a fresh empty map, and load "b". fileName must be non-null.
     */
    public final void setActiveCache(String fileName) {
        if (fileName.length() > 0 ) {
            if ( cacheMap != null ) {
                if ( fileName.equals(currentFileName) )
                    return;
                else if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // The outgoing map is put back under its name, so a later switch back finds it in
                // the registry instead of loading from disk.
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, for example after onDestroy.
            switchCache(fileName, false);
        }
    }

    /**
     * Forwards to the active map; nothing happens when there is none.
     */
    public final void setItemProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(url, flag);
        }
    }

    /**
     * The status is stored in the active map only; no save is started here.
     */
    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(url, status);
        }
    }

    /**
     * Download in background
     * <br>
     * To queue an item, set autoplay=false
     * @param overwrite Whether to ignore already downloaded
     */
    public final boolean downloadFile(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // A URL already pending returns true with no new download and no change to the counter.
        // isPending also treats a null URL as not pending.
        if (isPending(url)) {
            // Already in download queue
            return true;
        }

        // Notification must be shown if the download runs in foreground
        Notification notification =
                getNotificationBuilder()
                    .setContentText("") // changes in progress event
                    .build();
        // This check comes after the notification is built, but the notification is shown only if
        // a download actually starts.
        if (cacheMap == null || url == null || url.length() == 0) {
            return false;
        }

        // Unless overwrite is set, an entry whose file still exists on disk is marked READY and
        // announced with ALREADY_IN_CACHE instead of being downloaded. If the recorded file is
        // gone, the code falls through and downloads it again.
        if (!overwrite && cacheMap.isInCache(url)) {
            String file = cacheMap.getFilePath(url);

            if (new File(file).exists()) {
                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                localBroadcastManager.sendBroadcast(new Intent()
                        .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ALREADY_IN_CACHE")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", url)
                        .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH", file)
                );

                return true;
            }
        }

        // Checked after the in-cache test, so files already on disk are still reported while
        // caching is off.
        if (!CacheSettings.isCacheEnabled()) {
            return false;
        }

        // The counter and the foreground notification are raised only for a download that starts.
        // The finish handlers decrement the counter and leave the foreground at zero.
        activeDownloads++;
        // Uses the same notification id as the progress updates, so each progress notify replaces
        // this notification.
        startForeground(R.id.audio_download_notification, notification);

        // cancelDownload acts only on QUEUED or DOWNLOADING, so a download becomes cancellable
        // from this point.
        cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

        // Ensure dir
        new File(cacheMap.getDirectory()).mkdirs();

        // Create filepath and add it to the cache immediately
        String filepath = cacheMap.newFilePath(url);
        // The path is recorded before the download starts, so getFilePath returns it at once, and
        // the TO_PATH extra is read back from the map.
        cacheMap.setPath(url, filepath);

        // Tell FileDownloader to save it to our file
        Intent intent = new Intent(this, FileDownloader.class);
        // The receivers read FROM_URI back from the downloader's broadcasts as the key into the
        // map.
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", url);
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH", cacheMap.getFilePath(url)); // filepath
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", autoplay);
        // Stamps the download with the map it belongs to. If the active name has changed by the
        // time DOWNLOADED arrives, the result is forwarded to AudioCacheUpdater for this name.
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME", currentFileName);

        // The CANCEL intent in cancelDownload also carries a TIMESTAMP.
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader is always given false here, whatever overwrite was.
        intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.OVERWRITE", false );

        // The downloader receives text/html in the list of unacceptable types.
        ArrayList<String> unaccepted = new ArrayList<>();
        unaccepted.add("text/html");
        intent.putStringArrayListExtra("com.dalrinor.bossanova.musikrelaksasi.extra.UNACCEPTABLE_MIME_TYPES", unaccepted);
        startService(intent);

        // Added after the downloader is started; a later DOWNLOADING broadcast adds the same URL
        // again, which has no further effect in the set.
        addPending(url);
        return true;
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(String url) {
        return downloadFile(url, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; any other state does nothing. The downloader
     * later reports CANCELLED, and the receiver updates the status and the counter.
     */
    public final void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.dalrinor.bossanova.musikrelaksasi.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", url);
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is on and the URL is in the active map, even if the path is
     * empty or the file is already gone. Returns false otherwise. Deletion of an existing file
     * runs asynchronously in FileDeleteTask.
     */
    public final boolean deleteCacheFile(String url) {
        if (cacheMap != null && url != null && url.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isInCache(url)) {
            String path = cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(success -> {
                        if (success) {
                            // Runs when the delete task finishes: on success the flag is cleared
                            // and the status set to READY before DELETED is broadcast.
                            cacheMap.setFlag(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheState.READY);

                            broadcastDeleted(url, path);

                        }
                        else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                } else {
                    // A missing file gets the same flag and status as a successful delete, but no
                    // DELETED broadcast.
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true; // Still true even if no file was found!
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no active map.
     */
    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isInCache(String url) {
        return cacheMap != null && cacheMap.isInCache(url);
    }

    public final boolean hasItem(String url) {
        return cacheMap != null && cacheMap.hasItem(url);
    }

    /**
     * Returns an empty string when there is no active map.
     */
    public final String getFilePath(String url) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(url);

        }
        return "";
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE extra; listeners can tell it from
     * broadcastErrorMessage by that missing extra.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILE", "")
        );
    }

    final void broadcastErrorMessage(String file, String message) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE", message)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILE", file)
        );
    }

    /**
     * LOADED carries the cache file name, not a URL.
     */
    final void broadcastLoaded(String fileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName)
        );
    }

    /**
     * Sent both by the downloader receiver and by the updater receiver.
     */
    final void broadcastDownloaded(String url, String path) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", url)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH", path)
        );
    }

    final void broadcastDeleted(String url, String path) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", url)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH", path)
        );
    }


    /**
     * Used for both cancelled saves and cancelled loads, and keyed by cache file name.
     */
    final void broadcastCancelled(String fileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName)
        );
    }

    /**
     * Each finish handler that decrements it clamps it back to 0, so surplus finish events cannot
     * leave it negative.
     */
    private int activeDownloads;
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }
    /**
     * Returns false for a null URL or while no URL is pending; when it returns true, pendingUrls
     * is non-null.
     */
    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    /**
     * Each bind gets a new ServiceBinder wrapping this instance, through which clients call the
     * public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        // The local broadcast manager must be fetched first, because every receiver below
        // registers with it and every broadcast method uses it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. The channel has low importance, is hidden on the
        // lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is AudioCacheMap.DEFAULT_MAP, so the listener set next is
        // not put on that static instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_MAP)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.callback = statusListener;

        // Each receiver is registered only while its field is null, so running onCreate twice adds
        // no second registration.
        if (downloaderReceiver == null) {
            // Covers the five downloader outcomes handled by FileDownloaderReceiver; the category
            // must match the one the broadcasts carry.
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if ( downloaderReceiver != null ) {
                // Local only receiver
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if ( saverReceiver != null ) {
                // Local only receiver
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A save started before registration could never be confirmed, so the guard name
                // is cleared.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if ( loaderReceiver != null ) {
                // Local only receiver
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason, so loadCache does not skip a name whose reply this
                // instance will never see.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                // Local only receiver
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered before the final save, so no loader or downloader broadcast
        // changes the map during teardown. The SAVED reply to that save is not received either.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Writes the active map one last time if it changed since the last confirmed save.
        saveCurrent();
        // The map may stay in the static registry, so its listeners are detached from this
        // destroyed instance.
        if (cacheMap != null) {
            cacheMap.callback = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; an unknown action, START and SET_ITEM do nothing.
        String action = intent.getAction();
        if ( action.equals("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.START") ) {
            // Nothing to do

        }
        else if ( action.equals("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.SAVE_CACHE") ) {
            // A missing or empty name falls back to the active name. If both are empty, saveCache
            // does nothing.
            String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanged is true, for example a change at 2000 ms with the last confirmed save
            // started at 1500 ms.
            if (!intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(fileName);
            }
        }
        else if ( action.equals("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.LOAD_CACHE") ) {
            // The same fallback applies. The reply is merged into the active map only when the
            // name equals currentFileName.
            String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
            if ( fileName == null || fileName.length() == 0 ) {
                if (currentFileName != null && currentFileName.length() > 0)
                    fileName = currentFileName;
            }

            loadCache(fileName);
        }
        else if (action.equals("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DOWNLOAD")) {
            // Started services get the same download and delete behaviour as bound clients,
            // through the same public methods.
            String url = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT");
            downloadFile(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dalrinor.bossanova.musikrelaksasi.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
            deleteCacheFile(url);
        }
        else {
            // Unknown action
        }

        // Returns START_NOT_STICKY, so the system does not restart the service with a null intent
        // after killing it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;

    }

    ///////////////////////////////////////////////////////////////////////////
    // Monitor downloader broadcasts
    ///////////////////////////////////////////////////////////////////////////

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Every branch reads AUDIO_CACHE_FILENAME and FROM_URI. An event is applied to the active
         * map when the name is the active one or when the active map already holds that key. An
         * empty or missing key is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME");
                boolean isActiveCache = fileName != null && fileName.equals(currentFileName);

                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A download stamped for another cache name still updates the active map when
                    // the active map holds the same URL.
                    if (isActiveCache || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH");

                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay fires here only for results handled against the active map;
                        // forwarded results fire it when the updater reports SAVED.
                        if (intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // if the target is consumed
                                }
                            }
                        }

                        // Read before the URL is removed below. Events for the active name always
                        // decrement the counter, even when the URL was not pending.
                        boolean wasPending = isActiveCache || isPending(key);
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // Announced on this service's own action with the path the downloader
                        // reported.
                        broadcastDownloaded(key, path);

                        if (wasPending) {
                            activeDownloads--;

                            // For example, two downloads raise the counter to 2; the first
                            // DOWNLOADED brings it to 1 and the second to 0, which saves the map
                            // if it changed and removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // completed all queued downloads, save cache immediately:

                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }

                    // A result for another cache name goes to AudioCacheUpdater, which writes it
                    // into that name's file. This happens even when the active map was also
                    // updated above.
                    if (!isActiveCache) {
                        // Let the updater write the download into its own cache file
                        String path = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH");

                        if (fileName == null || fileName.isEmpty()
                                || key == null || key.isEmpty()
                                || path == null || path.isEmpty()) {
                            // The updater needs the name, key and path, so nothing is forwarded
                            // when one of them is missing.
                            return;
                        }
                        Intent downloadedIntent = new Intent("com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied, so the updater's SAVED reply can still start playback.
                            downloadedIntent.putExtras(intent.getExtras());
                        }

                        downloadedIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME", fileName);

                        downloadedIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.KEY", key);
                        downloadedIntent.putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PATH", path);

                        // The updater is started as a foreground service through ContextCompat,
                        // like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
                    }
                }
            }
            else if ("com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Marks the item DOWNLOADING and pending, then rebroadcasts on this service's own
                // DOWNLOADING action; the counter is not changed.
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME");
                boolean isActiveCache = fileName != null && fileName.equals(currentFileName);

                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isActiveCache || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        addPending(key);

                        localBroadcastManager.sendBroadcast(new Intent()
                                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI", key)
                                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH", path)
                        );

                    }
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                // Sets the status to CANCELLED; the pending set and counter change only for the
                // active name or a pending URL.
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME");
                boolean isActiveCache = fileName != null && fileName.equals(currentFileName);

                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isActiveCache || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);

                        if (isActiveCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            // Brings the counter toward zero the same way a completed download
                            // does, so a cancel of the last running download also saves and leaves
                            // the foreground.
                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                // Only refreshes the notification; neither the map status nor the counter changes.
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME");
                boolean isActiveCache = fileName != null && fileName.equals(currentFileName);

                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isActiveCache || cacheMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TOTAL_BYTES", 0);

                        String text = "";
                        String path = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.TO_PATH");
                        if (path != null) {
                            // The notification text is the last path segment, split on '/' or else
                            // '\\'. For example, "/data/files/abc.mp3" gives "abc.mp3", and a path
                            // with neither separator is used whole.
                            int pos = path.lastIndexOf('/');

                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                text = path.substring(pos + 1);
                            } else {
                                text = path;
                            }
                        }
                        // The byte counts are narrowed to int for setProgress.
                        final Notification notification =
                                getNotificationBuilder()
                                        .setContentText(text)
                                        .setProgress((int) max, (int) progress, false)
                                        .build();

                        // Uses the foreground notification's id, so the one notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }

                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.FileDownloader.broadcast.ERROR".equals(action) ) {
                // Sets the status to ERROR and sends the downloader's message when there is one,
                // otherwise a bare error. The counter is handled as for a cancel.
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME");
                boolean isActiveCache = fileName != null && fileName.equals(currentFileName);

                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isActiveCache || cacheMap.hasItem(key)) {
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else
                            broadcastError();


                        if (isActiveCache || isPending(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrent();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Monitor saver broadcasts
    ///////////////////////////////////////////////////////////////////////////

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        /**
         * Acts only on replies for savingFileName, and every handled outcome clears it. Only SAVED
         * moves lastSaveTime; after CANCELLED or ERROR hasChanged stays true, so the next
         * saveCurrent writes again.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) ) {
                    // This confirmed save is what makes hasChanged false again, for the changes
                    // made before it started.
                    lastSaveTime = savingStartTime;

                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName)
                    );
                    savingFileName = "";

                    // A load queued behind the save starts only after the save has ended, whatever
                    // its result.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) ) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName) ) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Monitor loader broadcasts
    ///////////////////////////////////////////////////////////////////////////


    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A LOADED reply is handled in two ways. A merge request merges the named file into
            // the active map; a plain load of the active name is merged in by switchCache. In
            // either case loadingFileName is cleared when it matches.
            if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if ( intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.MERGE_AND_DELETE", false)) {

                        // Applies only when the named file has a registered map. Otherwise nothing
                        // is merged, flagged or deleted.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            AudioCacheMap cache = getCacheMap(fileName);
                            if (cache != null) {

                                if ( cache != null ) {
                                    // The loaded map takes over the service's listeners, absorbs
                                    // the active map's entries, becomes the active map and is
                                    // registered under the active name. For example, active "a"
                                    // and merged "old" leave the combined map registered as "a".
                                    cache.listener = mapListener;
                                    cache.callback = statusListener;
                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // Delete the merged cache file in the background
                                File metaFile = getFileStreamPath(fileName);
                                // getFileStreamPath points into the app's private files directory;
                                // the file is deleted in the background and its result ignored.
                                String metaFilePath = metaFile.getAbsolutePath();
                                if (metaFile.exists()) {
                                    new FileDeleteTask(success -> {

                                    }).execute(metaFilePath);
                                }

                                // The name is flagged and removed from the registry, so a later
                                // mergeAndDeleteCache or getCacheMap no longer finds it.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                // Stamping a change makes hasChanged true, so the next saveCurrent
                                // writes the merged entries under the active name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else if (fileName.equals(currentFileName)) {
                            // While loadingFileName still holds this name, a loadCache call inside
                            // switchCache returns early. So if the loader left no registered map,
                            // the current map is kept and no second load starts.
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                    }
                    // Cleared last, after the switch above has used it as the duplicate guard.
                    if (fileName.equals(loadingFileName))
                        loadingFileName = "";
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                // A cancel is announced only for the load in flight; other names are ignored.
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                // Merge replies are recognised by the extra, not by loadingFileName, which merges
                // never set. A missing merge source is flagged so it is not requested again.
                if ( intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
                // A failed merge is neither flagged nor announced, so a later mergeAndDeleteCache
                // can try the same name again.
                if ( intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.MERGE_AND_DELETE", false)) {
                    // Nothing
                }
                else if (fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Monitor updater broadcasts
    ///////////////////////////////////////////////////////////////////////////


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Replies to the forwarded downloads. SAVED fires autoplay and announces DOWNLOADED. For a
         * pending key it also updates the counter, as the downloader receiver does. CANCELLED and
         * ERROR only update the pending set and the counter and announce nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.KEY");
                if (key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PATH");

                    if (intent.getBooleanExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // if the target is consumed
                            }
                        }
                    }


                    // isPending returning true means pendingUrls is non-null, so the remove below
                    // cannot meet a null set.
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        // Announced whether or not the key was pending, but only a pending key
                        // moves the counter.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // completed all queued downloads, save cache immediately:

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.KEY");
                if (key != null && key.length() > 0 ) {
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        // A forwarded download that was cancelled still counts as finished, so the
                        // last one saves the map and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.KEY");
                if (key != null && key.length() > 0 ) {
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;

                        // Errors count down the same way as cancels; no error is broadcast for
                        // them here.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrent();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
