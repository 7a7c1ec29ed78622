package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file named by FILENAME, registers the map under that name
 * (AudioCacheService.putCacheMap) and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.extra.FILENAME");
        // Stays LOADED only when the file is read and the map registered without an exception.
        String result = "LOADED";
        try {
            // FileNotFoundException is an IOException, so its clause must stay first or a missing
            // file would be reported as ERROR.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // The request's extras (FILENAME, MERGE_AND_DELETE) go back with the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
