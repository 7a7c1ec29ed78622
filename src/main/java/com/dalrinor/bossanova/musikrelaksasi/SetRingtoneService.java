package com.dalrinor.bossanova.musikrelaksasi;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as the ringtone, notification sound or alarm. Placeholder so the screens build;
 * the work comes with the ringtone issue (7).
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
