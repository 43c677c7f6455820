package com.dalredor.happyasmaramp3offlinefullalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * On SET_DOWNLOADED, records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME
 * (its map in memory, else read from the file), saves the file and answers SAVED or ERROR with
 * the extras of the intent. It is started with startForegroundService, so it is in the
 * foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.dalredor.happyasmaramp3offlinefullalbum.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        if ((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            final String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
            final String key = intent.getStringExtra(PREFIX + "extra.KEY");
            String result = "SAVED";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = AudioCacheMap.load(this, fileName);
                }
                map.setCached(key, true);
                map.setFileName(key, AudioCacheService.fileNameOf(intent.getStringExtra(PREFIX + "extra.PATH")));
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
            } catch (IOException e) {
                result = "ERROR";
            }
            Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
        stopForeground(true);
    }
}
