package com.dalredor.happyasmaramp3offlinefullalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService holds under FILENAME to that file and answers SAVED or ERROR
 * with the extras of the intent. It is started with startForegroundService, so it is in the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        final String fileName = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            // answered with ERROR
        }
        Intent reply = new Intent("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }

    /**
     * The plain notification the saver and the updater show while in the foreground, on
     * AudioCacheService's "audio_cache" channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }
}
