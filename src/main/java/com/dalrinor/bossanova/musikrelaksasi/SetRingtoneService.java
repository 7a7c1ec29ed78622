package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes AUDIO_ITEM the default sound of RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE,
 * TYPE_NOTIFICATION or TYPE_ALARM): copies the track (an asset of AUDIO_FOLDER, the cached file of
 * a remote track, or else its download) into the public folder for that type, adds it to the media
 * store and sets it as the default. Replies RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE.
        int type = intent.getIntExtra("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // Writing the system default can throw at runtime, for example when settings may not
            // be written; that also ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, folder, type));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // reported as ERROR
        }
        // Sent on every path, so a listener always hears one of the two actions: this class's name
        // plus ".RINGTONE_SET" or ".ERROR".
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.dalrinor.bossanova.musikrelaksasi.SetRingtoneService." + result)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Copies the track into the type's public folder as a media store row with the type's flag. */
    private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Ringtones folder and IS_RINGTONE for any type other than notification or alarm.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The file name is the URI's last segment, e.g. "tone_a.wav", or the title when the URI
        // has no path.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name != null ? name : item.title);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(flag, true);
        // The track is opened before any row or file is made, so a track that cannot be opened
        // leaves nothing behind.
        try (InputStream in = open(item, folder)) {
            // From API 29 the public folders are written through the media store, before as files.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file of the same name in the folder is overwritten.
            File file = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            copy(in, new FileOutputStream(file));
            // On these versions the row is added after the copy and points at the file through
            // DATA.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
    }

    /** Asset path rule of the screens; a remote track comes from the cache when downloaded there. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // The folder is prefixed only when non-empty, e.g. folder "F" and uri "tone_a.wav"
            // give "F/tone_a.wav".
            return getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // The cached file is used only when the item is kept and the file still exists; otherwise
        // the URL is downloaded.
        if (cache != null && cache.getItem(item.uri).keep) {
            File file = new File(cache.getFilePath(item.uri));
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream output) throws IOException {
        // Closes the output even when the copy fails; the caller closes the input.
        try (OutputStream out = output) {
            byte[] buffer = new byte[8192];
            // Stops at end of stream (-1); read returns 0 only for an empty buffer, which this one
            // never is.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
    }
}
