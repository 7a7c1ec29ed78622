/*
 * Tests that a track of Audio359358 becomes the system ringtone, notification sound or alarm from
 * its row's context menu, and that the permission steps and refusals on the way hold. select picks
 * the entry and runs the host; assertSound then checks the default URI for the type, the
 * Settings.System value, the media row's flag and title, and that the stored bytes equal the
 * asset's. The permission test walks through the WRITE_SETTINGS confirm dialog and settings screen
 * with confirmAndOpenSettings, then the storage request with answerStorageRequest, and feeds each
 * result back to the screen by hand.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import static com.dalrinor.bossanova.musikrelaksasi.ServiceHost.entry;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track of Audio359358 as ringtone, notification sound or alarm from its row's context
 * menu, with SetRingtoneService run by ServiceHost. Storage is mounted; WRITE_SETTINGS is granted
 * unless a test refuses it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio359358RingtoneTest {
    /**
     * The asset folder of the screen's tracks, used both in the hand-written playlist and to read
     * the expected bytes.
     */
    private static final String FOLDER = "Audio359358/playlist_827291_495624_359358/";
    private final ServiceHost host = new ServiceHost();
    private Audio359358 screen;

    @Before
    public void mountStorage() {
        // Storage is mounted before every test; the refusal test unmounts it later to reach the
        // no-storage case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void open() throws Exception {
        screen = host.open(Audio359358.class).get();
    }

    private void select(int row, int title) throws Exception {
        ServiceHost.select(screen, row, title);
        host.run();
    }

    private Uri sound(int type) {
        // Reads the default sound URI for the type back from the system; null means none was set.
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    /**
     * Reads the stream to its end and closes it; both the asset and the content stored for the
     * sound go through it.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * setting is the Settings.System key for the type, flag the MediaStore column that marks the
     * row's use, and title and asset the track's expected title and file.
     */
    private void assertSound(int type, String setting, String flag, String title, String asset) throws Exception {
        Uri uri = sound(type);
        // The URI that RingtoneManager reports must be the same string that is stored under the
        // settings key.
        assertEquals(uri.toString(), Settings.System.getString(screen.getContentResolver(), setting));
        try (Cursor row = screen.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The flag column holds 1 for the use that was just set.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
        }
        // The content served for the URI must match the asset byte for byte, so the whole file was
        // copied.
        assertArrayEquals(bytes(screen.getAssets().open(FOLDER + asset)),
                bytes(screen.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void eachEntryMakesTheTappedTrackTheDefaultOfItsType() throws Exception {
        // Storage permission is granted up front, so no request appears and each selection goes
        // straight through.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Rows 1, 2 and 0 are Tone C, Tone E and Tone A; each type gets a different track, so each
        // check shows that its own type was set.
        select(1, R.string.audio_context_menu_ringtone);
        assertSound(RingtoneManager.TYPE_RINGTONE, Settings.System.RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "Tone C", "tone_c.wav");
        select(2, R.string.audio_context_menu_notification_sound);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Tone E", "tone_e.wav");
        select(0, R.string.audio_context_menu_alarm_sound);
        assertSound(RingtoneManager.TYPE_ALARM, Settings.System.ALARM_ALERT,
                MediaStore.Audio.AudioColumns.IS_ALARM, "Tone A", "tone_a.wav");
    }

    /** Selects the entry; the confirm dialog's OK opens the WRITE_SETTINGS screen, request code 50. */
    private ShadowActivity.IntentForResult confirmAndOpenSettings() throws Exception {
        select(1, R.string.audio_context_menu_notification_sound);
        // The latest dialog must be the WRITE_SETTINGS explanation; pressing its OK button leads
        // to the system settings screen.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // The intent is returned so the caller can send a result back as if the user left the
        // settings screen.
        return settings;
    }

    /** The system's storage request, answered by the user. */
    private void answerStorageRequest(int result) throws Exception {
        // The runtime permission request appears as an activity started for result; answering it
        // means sending back the permission names with their grant results.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The answer comes as RESULT_OK with the names and a one-element results array; result
        // chooses granted or denied.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.run();
    }

    @Test
    public void refusingWriteSettingsOrStorageStopsThere() throws Exception {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Write settings is refused both as a permission and as an app op, so the screen has to
        // ask for it.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        // Leaving the settings screen without the grant ends the flow: no storage request follows
        // and no notification sound is set.
        shadowOf(screen).receiveResult(confirmAndOpenSettings().intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // Second round: the grant is switched on while the settings screen is open, so on return
        // the flow goes on to the storage request, which is denied, and still nothing is set.
        Intent settings = confirmAndOpenSettings().intent;
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // A new selection now passes the write-settings step at once and asks only for storage;
        // granting it sets Tone C as the notification sound.
        select(1, R.string.audio_context_menu_notification_sound);
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, Settings.System.NOTIFICATION_SOUND,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "Tone C", "tone_c.wav");
    }

    @Test
    public void aLiveStreamNoStorageAndNoPhoneAreRefused() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A hand-written playlist makes row 1 a live stream through its type "live", which the
        // screen refuses to set.
        try (OutputStream out = host.app.openFileOutput("Audio359358_playlist.json", Context.MODE_PRIVATE)) {
            out.write(("{\"id\": \"com.dalrinor.bossanova.musikrelaksasi.Audio359358\", \"folder\": \"" + FOLDER
                    + "\", \"source\": \"AUTOMATIC\", \"shuffleMode\": \"SEQUENTIAL\", \"repeatMode\": \"OFF\", "
                    + "\"items\": [{\"uri\": \"tone_a.wav\", \"title\": \"Tone A\", \"type\": \"audio\"}, "
                    + "{\"uri\": \"http://127.0.0.1:9/radio\", \"title\": \"Radio\", \"type\": \"live\"}]}").getBytes("UTF-8"));
        }
        // With no phone, the screen offers no ringtone entry, as the null entry for row 0 shows.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        open();
        // Row 1 is the live stream; the alarm entry answers with a toast that names the sound
        // type.
        select(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(entry(screen, 0, R.string.audio_context_menu_ringtone));
        // Without external storage, even the asset row is refused as the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(0, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal left a default sound set.
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }
}
