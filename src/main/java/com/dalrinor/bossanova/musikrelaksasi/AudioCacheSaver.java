/*
 * Writes one in-memory cache map, found in AudioCacheService by file name, to that file on the
 * IntentService worker thread. It then reports the outcome by local broadcast. onCreate puts the
 * service in the foreground before any request is handled, and requests run one at a time in
 * arrival order.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that cache index
 * file and replies SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a name with no registered map and a write that throws both give
        // the ERROR action. Only a finished write turns it into SAVED.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            // reported as ERROR
        }
        // Sent for every request. It carries the file name back so that listeners can tell which
        // index file the reply is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME", fileName));
    }
}
