package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache index file AUDIO_CACHE_FILENAME
 * (the registered map of that name if there is one) and replies SAVED or ERROR with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.KEY");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so memory and file agree. Without one the file
            // is read, or an empty map is started when there is no file yet.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            // Path and keep are set before the status, so whoever hears DOWNLOADED finds them
            // already in place. AudioService checks keep to play the downloaded file.
            map.setPath(key, intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Any IOException or JSONException from reading or writing leaves the result at ERROR.
            map.write(this, fileName);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
