/*
 * Keeps one active cache map of audio items, keyed by source URI, and drives separate helper
 * services (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) through intents.
 * Requests come in through onStartCommand or the public CacheControl methods. Results come back as
 * local broadcasts to four inner receivers registered in onCreate, which update item statuses, the
 * pending-download set and the loading/saving file names, then send AudioCache.broadcast events.
 * Each download call raises activeDownloads and keeps the service in the foreground, and
 * finishDownload lowers it; when it reaches zero, pending changes are saved and the notification
 * is removed. Maps are also kept in a static table by cache file name, so code that has only the
 * name can reach a map through getCacheMap.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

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
 * Clients reach it by binding, through the ServiceBinder returned from onBind, or by sending
 * intents. All fields are touched from the receivers and public methods without locking, so calls
 * are expected on one thread.
 */
public class AudioCacheService extends Service implements CacheControl {

    /**
     * Capacity passed to every AudioCacheMap built here, and returned by getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Handles FileDownloader broadcasts. An event counts only if the download was started under
     * the active cache file or its URI is in the active map; otherwise the map is not touched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String fileName = intent.getStringExtra(
                    "com.dalredor.happyasmaramp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFileName into this extra, so this is true only while the same
            // cache file is still active. Example: a download started under "a" finishes after a
            // switch to "b"; the extra is "a", so currentCache is false and only a URI also
            // present in b's map is handled below.
            final boolean currentCache = fileName != null &&
                    fileName.equals(currentFileName);

            if ("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
                // A missing or empty URI is ignored.
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cacheMap.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The set holds each URI once, so adding it again is harmless; marking it
                    // pending makes the later final event call finishDownload.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    // The map is updated only for a matching download; the hand-off to the updater
                    // further down does not depend on this.
                    if (currentCache || cacheMap.contains(fromUri)) {

                        final String toPath = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent is fired once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before removePendingDownload on the next line, because after
                        // removal isPending would always be false for this URI.
                        final boolean isPending = currentCache || isPending(fromUri);

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // Balances the activeDownloads increment made by download(), which may let
                        // the service leave the foreground.
                        if (isPending) {
                            finishDownload();
                        }
                    }

                    // A download tagged with another cache file, or with none, is passed to
                    // AudioCacheUpdater so that file can record it. startSetDownloaded does
                    // nothing when the name, URI or path is empty.
                    if (!currentCache) {
                        final String toPath = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH");
                        startSetDownloaded(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cacheMap.contains(fromUri))) {

                    // Both byte counts default to 0 when the extra is missing.
                    final long progress = intent.getLongExtra(
                            "com.dalredor.happyasmaramp3offlinefullalbum.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra(
                            "com.dalredor.happyasmaramp3offlinefullalbum.extra.TOTAL_BYTES", 0);
                    final String displayName;
                    final String toPath = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH");
                    if (toPath != null) {
                        displayName = fileNameOf(toPath);
                    } else {
                        displayName = "";
                    }

                    // Reuses the shared builder, so the title and flags set in
                    // getNotificationBuilder stay the same and only the text and progress change.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();

                    // Same id as startForeground uses, so the foreground notification is updated
                    // in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cacheMap.contains(fromUri))) {

                    // The status is set first, so the STATUS_CHANGE broadcast goes out before the
                    // pending entry is cleared.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // Only a download this service still counts ends the foreground count, so an
                    // event for an untracked URI does not lower activeDownloads.
                    if (currentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                } else if (isPending(fromUri)) {
                    // A download started for a cache file switched away from is still pending.
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (currentCache || cacheMap.contains(fromUri))) {

                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    final String errorMessage = intent.getStringExtra(
                            "com.dalredor.happyasmaramp3offlinefullalbum.extra.ERROR_MESSAGE");

                    // A download error with its own message is reported as that text. Without a
                    // message, broadcastError sends the generic ERROR broadcast with an empty
                    // FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the message is passed as the file extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // Same ending as for CANCELLED: a tracked download is removed and its
                    // foreground count released.
                    if (currentCache || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                } else if (isPending(fromUri)) {
                    // A download started for a cache file switched away from is still pending.
                    removePendingDownload(fromUri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. The KEY extra is the source URI that startSetDownloaded
     * put there. Each result ends a pending download if one is tracked for that key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String key = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.KEY");

                if (key != null && key.length() > 0) {

                    final String path = intent.getStringExtra(
                            "com.dalredor.happyasmaramp3offlinefullalbum.extra.PATH");

                    if (intent.getBooleanExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both cases; only a tracked key also releases its
                    // foreground count.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                // Each action is handled once; returning skips the remaining action checks.
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                final String key = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.KEY");

                // An empty key is ignored; CANCELLED and ERROR only release a pending download and
                // send no broadcast of their own.
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String key = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. A result counts only if it names the file in
     * savingFileName, so a report for an older save is dropped. Every counted ending clears
     * savingFileName and then loads any file that was waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String fileName = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Only a successful save moves lastSaveTime forward; see markSaved.
                    markSaved();
                    broadcastSaved(fileName);

                    // Cleared so that startSaver accepts this file name again.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoader skips a name that is already loading, but pendingFileName is
                        // cleared on the next line either way. Example: pending "b" while
                        // loadingFileName is "b" starts no second loader and leaves pending "".
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // A cancelled save sends CANCELLED but leaves lastSaveTime unchanged, so the
                    // changes stay pending.
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {

                    // A failed save sends the generic ERROR and, like a cancel, keeps changes
                    // pending for the next saveIfChanged.
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A MERGE_AND_DELETE load, started by startMergeAndDelete,
     * folds another file's map into the active one. A plain load, started by startLoader,
     * activates the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String fileName = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    final boolean merge = intent.getBooleanExtra(
                            "com.dalredor.happyasmaramp3offlinefullalbum.extra.MERGE_AND_DELETE", false);

                    if (merge) {

                        // mergeCache returns false when the name is the current file or no map is
                        // stored for it. In that case nothing is marked changed and LOADED is not
                        // sent.
                        if (mergeCache(fileName)) {
                            markChanged();
                            broadcastLoaded(fileName);
                        }
                    } else {

                        // A non-merge load counts only if its file is still the active one. A
                        // result for a file switched away from meanwhile is dropped, though a
                        // loadingFileName naming it is cleared.
                        if (fileName.equals(currentFileName)) {

                            // loadingFileName is cleared only after this call. If no map is stored
                            // under the name and loadingFileName still names it, the startLoader
                            // inside selectCache sees the same name and starts no second load.
                            selectCache(fileName, true);

                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Marks the cache changed so the next saveIfChanged writes the merged
                            // result.
                            markChanged();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String fileName = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");

                // Only the load being tracked is reported; a cancel for another name is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String fileName = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.MERGE_AND_DELETE", false);

                // A missing merge source is recorded in preferences, and startMergeAndDelete
                // checks that flag before asking for the same file again. A missing file in a
                // plain load is reported only if it is the tracked load.
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String fileName = intent.getStringExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");

                final boolean merge = intent.getBooleanExtra(
                        "com.dalredor.happyasmaramp3offlinefullalbum.extra.MERGE_AND_DELETE", false);

                // Errors in merge loads are not reported; only the tracked plain load sends ERROR
                // and clears loadingFileName.
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Obtained in onCreate; used to post progress updates under the foreground notification id.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every foreground and progress
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file whose map is in cacheMap; "" means none. download() tags requests with it,
     * and the receivers compare against it.
     */
    private String currentFileName = ""; // loaded file name
    /**
     * Null until onCreate registers the loader receiver and sets it to "". startLoader compares
     * against it so the same file is not loaded twice at once.
     */
    private String loadingFileName; // file name that is being loaded
    /**
     * Null until onCreate sets it to "". startSaver refuses a second save of the same name while
     * this holds it.
     */
    private String savingFileName; // file name that is being saved
    // note: the newest pending file name only
    private String pendingFileName = ""; // file name waiting to be loaded when saving is done

    /**
     * Static, so stored maps outlive a single service instance; created on first putCacheMap as a
     * ConcurrentHashMap and not cleared in onDestroy.
     */
    private static Map<String, AudioCacheMap> caches;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Package-private; set in onCreate and used for every broadcast sent and received here.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs whose final downloader or updater event must call finishDownload. Null instead of an
     * empty set: created by addPendingDownload, reset by removePendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * download() calls not yet balanced by finishDownload; finishDownload clamps it at 0.
     */
    private int activeDownloads = 0;

    /**
     * Time in milliseconds of the last status change; compared with lastSaveTime by
     * hasPendingChanges.
     */
    private long lastChangeTime = 0L;
    private long lastSaveTime = 0L;
    /**
     * Start time of the save in progress; becomes lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime = 0L;

    /**
     * When not null, receives every status change after the STATUS_CHANGE broadcast.
     */
    private CacheControl.StatusListener listener;

    /**
     * Turns a deletion outcome reported by a map into a DELETED broadcast, or into an ERROR
     * broadcast with a formatted message naming the path.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public final void onFileDeleted(final String key, final String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // note: only keep track of the pointer
    private AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);

    /**
     * Attached to each map made active. Every status change marks the cache changed, so the next
     * saveIfChanged writes it, and is broadcast with the status's enum name.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener() {

        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {

            markChanged();

            Intent intent = new Intent();
            intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.STATUS", status.name());
            intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Registers the four receivers and makes sure an active map exists. Each receiver field is
     * checked first, so an existing registration is kept rather than repeated.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O a notification needs a channel; "audio_cache" matches the id the builder
        // uses. It is low importance, hidden on the lock screen, without badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // check existence
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a null or EMPTY map with a fresh one, then attaches statusListener so
            // status changes reach markChanged and the broadcasts.
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
        }
        cacheMap.statusListener = statusListener;

        // file downloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // saver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver for any name goes
                // ahead.
                savingFileName = "";
            }
        }

        // loader
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoader for any name goes
                // ahead.
                loadingFileName = "";
            }
        }

        // updater
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // unregister receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no helper result reaches this instance after it is
            // torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save of the current file that is still
            // running does not block this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save pending changes
        saveIfChanged();

        // release
        if (cacheMap != null) {
            // The map may stay in the static table after this instance is gone, so its listeners
            // are detached. selectCache and mergeCache attach them again when the map is reused.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each action is checked in turn; START and SET_ITEM need no work here.
        final String action = intent.getAction();

        if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.action.START".equals(action)) {
            // nothing to do
        }

        if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.action.SAVE_CACHE".equals(action)) {

            String fileName = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");

            // An empty FILENAME falls back to the current file. If both are empty, startSaver
            // ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED, the save runs only when a change is newer than the last
            // successful save.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        }

        if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.action.LOAD_CACHE".equals(action)) {

            // Same fallback as SAVE_CACHE; startLoader ignores an empty name or one that is
            // already loading.
            String fileName = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME");

            // default path
            if ((fileName == null || fileName.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            startLoader(fileName);
        }

        if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.action.SET_ITEM".equals(action)) {
            // nothing to do
        }

        if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.action.DOWNLOAD".equals(action)) {

            // FROM_URI, OVERWRITE, AUTOPLAY and the optional AUTOPLAY_INTENT are passed to
            // download() unchanged.
            final String key = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                    "com.dalredor.happyasmaramp3offlinefullalbum.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                    "com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY_INTENT");

            download(key, overwrite, autoplay, autoplayIntent);
        }

        if ("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.action.DELETE".equals(action)) {

            // Deletes the cached file for FROM_URI; see deleteCache for when anything happens.
            final String key = intent.getStringExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI");
            deleteCache(key);
        }

        // Not restarted by the system after being killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind for later clients.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Built once and shared. setOnlyAlertOnce keeps repeated progress notifications from alerting
     * again, and ongoing makes the notification non-dismissable.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Returns the part after the last '/' or, when there is no '/', after the last '\'. Null gives
     * "". Examples: "/a/b/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", and "song.mp3"
     * comes back unchanged.
     */
    static String fileNameOf(String path) {

        if (path == null) {
            return "";
        }

        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Starts AudioCacheUpdater with SET_DOWNLOADED for the cache file named fileName. All extras
     * of the downloader broadcast, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first, then
     * the three explicit ones are written over them. The updater answers through
     * AudioCacheUpdaterReceiver.
     */
    void startSetDownloaded(String fileName, String key, String path, Intent src) {

        if (fileName == null || fileName.isEmpty() ||
                key == null || key.isEmpty() ||
                path == null || path.isEmpty()) {
            return;
        }

        final Intent intent = new Intent("com.dalredor.happyasmaramp3offlinefullalbum.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (src != null) {
            intent.putExtras(src.getExtras());
        }
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.KEY", key);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    // == AudioCacheMap

    public static void putCacheMap(final String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0) {

            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {

                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Null for an empty name, before any map has been stored, or when nothing is stored under the
     * name.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {

        return fileName != null && fileName.length() > 0 && caches != null ?
                caches.get(fileName) : null;
    }

    /**
     * Writes "notfound_" plus the name as true into the private "AudioCacheService" preferences.
     * apply() writes in the background.
     */
    private static void markNotFound(Context context, final String fileName) {

        if (fileName != null && fileName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the map for fileName the active one. When activate is true, the map that was active is
     * merged into it so its items carry over.
     */
    private void selectCache(final String fileName, final boolean activate) {

        AudioCacheMap cache = getCacheMap(fileName);

        if (cache == null) {
            // No stored map: a fresh one is built, stored under the name and filled by a loader.
            // Its result arrives later at AudioCacheLoaderReceiver.
            cache = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
            cache.statusListener = statusListener;
            // The previously active map is kept in the new one, and so passed on to the loaded map.
            if (activate && cacheMap != null) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            // A stored map may have had its listeners detached in onDestroy, so both are attached
            // again before it becomes active.
            cache.deleteListener = mapListener;
            cache.statusListener = statusListener;
            // Skips merging a map into itself when the stored map is already the active one.
            if (activate && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }

        currentFileName = fileName;
    }

    /**
     * The four setters pass straight through to the active map and do nothing after onDestroy has
     * cleared it.
     */
    public void setItemStatus(final String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setItemCached(final String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    public void setItemSize(final String key, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(key, size);
        }
    }

    public void setItemSizeStatus(final String key, int size, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Skips empty names and the name already loading. loadingFileName is set before the service
     * starts, so a second request for the same file made in the meantime is dropped.
     */
    void startLoader(final String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            // Loading the waiting file here means the saver receiver does not need to start it
            // again.
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Folds the map stored under another file into the active one and discards that file. Example:
     * current "a", merging "b". b's stored map absorbs a's items and becomes cacheMap, and is
     * stored under "a". File "b" is deleted, notfound_b is set, and "b" is dropped from the table.
     * Returns false for the current file or when no map is stored for the name.
     */
    boolean mergeCache(String fileName) {

        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

            AudioCacheMap cache = getCacheMap(fileName);

            if (cache != null) {

                if (cache != null) {
                    cache.deleteListener = mapListener;
                    cache.statusListener = statusListener;
                    if (cache != cacheMap && cacheMap != null) {
                        cache.merge(cacheMap);
                    }
                    cacheMap = cache;
                    // Stored under the current name, not fileName, so the active file now owns the
                    // merged map.
                    putCacheMap(currentFileName, cacheMap);
                }

                // delete file
                File cacheFile = getFileStreamPath(fileName);
                final String fullPath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {

                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        public final void onDeleteFinished(boolean deleteResult) {
                            // ignore the result
                        }
                    });
                    deleteTask.execute(fullPath);
                }

                // Flagged as not found so startMergeAndDelete does not request this file again.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && caches != null) {
                    caches.remove(fileName);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * These getters read the active map; after onDestroy they return empty defaults instead.
     */
    public CacheItem getCacheItem(final String fromUri) {

        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isItemPresent(final String fromUri) {

        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    public boolean isFileCached(final String fromUri) {

        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public String getCachedPath(final String fromUri) {

        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    public String getCacheDirectory() {

        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public String getCacheFileName(final String fromUri) {

        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }

    public boolean download(final String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {

        // A URI already in progress returns true at once, without touching the foreground count.
        if (isPending(fromUri)) {
            return true;
        }

        // The service is put in the foreground before any check below, and every path that gets
        // here raises activeDownloads. The paths that start no download lower it again.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // Without overwrite, a cached item whose file still exists is only reported as
            // ALREADY_IN_CACHE and set READY. finishDownload balances the increment above. If the
            // file is gone, the download proceeds.
            if (!overwrite && cacheMap.isCached(fromUri)) {

                String toPath = cacheMap.getPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    finishDownload();
                    return true;
                }
            }

            // Without a network according to NetworkChecker, the request falls through to
            // finishDownload and returns false.
            if (NetworkChecker.isAvailable()) {

                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                // ensure the directory exists
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();

                // reserve the file name
                String fileName = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, fileName);

                // start the downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell, via currentCache, whether this download still
                // belongs to the active file.
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached check above is skipped.
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.OVERWRITE", false);

                // Downloads of type text/html are refused; only audio is accepted through the
                // Accept header.
                ArrayList<String> list = new ArrayList<String>();
                list.add("text/html"); // not acceptable
                intent.putStringArrayListExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);

                // Marked pending after starting the downloader; the matching DOWNLOADED, CANCELLED
                // or ERROR broadcast later calls finishDownload.
                addPendingDownload(fromUri);

                return true;
            }
        }

        // Reached with no map, an empty URI or no network; the foreground count taken above is
        // released.
        finishDownload();
        return false;
    }

    /**
     * Deletion is tried only while the item is marked cached. Otherwise false is returned. True
     * is returned even when the path is empty and nothing is done.
     */
    public boolean deleteCache(final String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            if (cacheMap.isCached(fromUri)) {

                final String toPath = cacheMap.getPath(fromUri);

                // only for a known path
                if (toPath != null && toPath.length() > 0) {

                    File cacheFile = new File(toPath);
                    // An existing file is removed by a FileDeleteTask, and its callback updates
                    // the item and broadcasts the outcome. A file already gone is marked not
                    // cached and READY at once, with no DELETED broadcast.
                    if (cacheFile.exists()) {

                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                            public final void onDeleteFinished(boolean deleteResult) {

                                if (deleteResult) {
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(
                                            R.string.unable_to_delete_file, toPath));
                                }
                            }
                        });
                        deleteTask.execute(toPath);

                    } else {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The pending entry and foreground count are
     * released later, when the downloader sends CANCELLED back.
     */
    public void cancelDownload(final String fromUri) {

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            final CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dalredor.happyasmaramp3offlinefullalbum.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI", fromUri);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    void markChanged() {
        // Called from statusListener and after loads and merges; any change newer than
        // lastSaveTime makes hasPendingChanges true.
        lastChangeTime = System.currentTimeMillis();
    }

    private boolean hasPendingChanges() {
        // Example: a change at 1000 ms after a save that started at 900 ms and reported SAVED
        // leaves lastSaveTime at 900, so the change is still pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * This is called only when the saver reports SAVED. A cancelled or failed save leaves changes
     * pending for the next save, and so does a change made after the save started.
     */
    void markSaved() {
        lastSaveTime = saveStartTime;
    }

    private void saveIfChanged() {
        if (hasPendingChanges()) {
            // Saves under currentFileName; with an empty name startSaver does nothing.
            startSaver(currentFileName, cacheMap);
        }
    }

    private void saveCache(final String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Refuses an empty name, a null map, or a name already being saved. The map is stored in the
     * static table before the saver starts, and the start time is kept for markSaved.
     */
    private void startSaver(final String fileName, AudioCacheMap cache) {

        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // note: store it as static reference
            putCacheMap(fileName, cache);

            intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so the save can run after this service stops.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Requests a merge load for a file other than the current one, unless preferences already mark
     * it not found. fileName must not be null. The result arrives in AudioCacheLoaderReceiver with
     * MERGE_AND_DELETE set.
     */
    public void startMergeAndDelete(final String fileName) {

        if (fileName.length() > 0) {

            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME", fileName);
                intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current file is a no-op, and fileName must not be null. A named active map
     * is stored and saved, and activate becomes false so its items do not leak into the new file.
     * Without a current name, the unnamed map's items are merged into the new file's map.
     */
    public void switchToFile(final String fileName) {

        if (fileName.length() > 0) {

            boolean activate = true;

            if (cacheMap != null) {

                if (fileName.equals(currentFileName)) {
                    return;
                }

                // save the existing cache
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    activate = false;
                }
            }

            selectCache(fileName, activate);
        }
    }

    /**
     * These broadcasts all go through localBroadcastManager with CATEGORY_DEFAULT, so they stay
     * inside the app process.
     */
    void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty FILE; broadcastErrorMessage uses the same action but adds
     * ERROR_MESSAGE and names the file.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(final String fileName, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalredor.happyasmaramp3offlinefullalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use and holds each URI once.
     */
    private void addPendingDownload(String fromUri) {

        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * An emptied set is replaced by null, which isPending treats as holding nothing.
     */
    void removePendingDownload(String fromUri) {

        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Each download() call passes here once. Repeating startForeground with the same id updates
     * the single foreground notification.
     */
    private void startForegroundNotification(Notification notification) {
        // note: the notification id must not be 0
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * activeDownloads is clamped so extra calls cannot take it below 0. At zero, pending changes
     * are saved, then the service leaves the foreground and its notification is removed.
     */
    void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // == CacheControl

    public boolean startDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }
}
