package com.oblerix.djaktakbsaloans;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: handles its requests in turn and answers each with a local
 * broadcast that carries the request's extras.
 */
abstract class AudioCacheTask extends IntentService {
    static final String EXTRA = "com.oblerix.djaktakbsaloans.extra.";

    private final String broadcastPrefix;

    AudioCacheTask(String name) {
        super(name);
        broadcastPrefix = "com.oblerix.djaktakbsaloans." + name + ".broadcast.";
    }

    /**
     * For a worker started with startForegroundService.
     */
    void startInForeground() {
        startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getString(R.string.app_name))
                .build());
    }

    Intent reply(String broadcast, Intent request) {
        Intent intent = new Intent(broadcastPrefix + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
