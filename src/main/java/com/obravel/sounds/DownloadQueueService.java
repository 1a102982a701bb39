/*
 * Runs a started, unbound foreground service that queues download tasks and tracks them until they
 * end. Each command reaches onStartCommand, which reads a DownloadItem with format and quality
 * extras and sends it by request type to startDownload, cancelDownload, finishDownload or
 * stopDownload. These share the static activeDownloads map and executor, which are built only in
 * onCreate and used without null checks, so onCreate must run first. Each removal calls stopSelf
 * with the task's start id and then stopIfIdle.
 */
package com.obravel.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.squareup.picasso.Target;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.liulishuo.okdownload.OkDownload;
import app.connect.probe.DownloadItem;
import app.connect.probe.StringResources;
import app.connect.probe.Constants;
import app.connect.probe.DownloadTask;

public class DownloadQueueService extends Service {

    /**
     * The key is item.id plus a suffix. Types 1, 5, 7 and 9 use Constants.keySuffix, while 2, 6,
     * 8 and 10 use the other string, so the two variants of one item are tracked separately. It is
     * null until onCreate runs.
     */
    public static Map<String, DownloadTask> activeDownloads;

    /**
     * Has three core and three maximum threads with an unbounded queue, so at most three tasks run
     * at once and the rest wait in order.
     */
    public static ThreadPoolExecutor executor;

    public static Map<Integer, Target> targets = new HashMap<>();

    /**
     * True only if some tracked task is primary. It is false before onCreate and when the
     * map is empty.
     */
    public static boolean hasActiveDownloads() {
        boolean res = false;
        if (activeDownloads != null && activeDownloads.size() > 0) {
            for (DownloadTask task : activeDownloads.values())
                if (task.primary) {
                    res = true;
                }
        }

        return res;
    }

    /**
     * Handles types 9 and 10 and does the fullest teardown. Besides removing the map entry, it
     * cancels the task's taskId in the OkDownload dispatcher, takes the task off the executor
     * queue, and calls both stop and cancel on it.
     */
    public final void stopDownload(final DownloadItem item, final int requestType) {
        if (item == null) {
            return;
        }

        DownloadTask task;
        // For example, item id 42 with type 9 gives 42 followed by Constants.keySuffix, and type
        // 10 gives 42 followed by the resource string, so each call reaches only the variant it
        // names.
        String keyId = item.id + ((requestType == 9) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou));
        if ((task = activeDownloads.get(keyId)) != null) {
            activeDownloads.remove(item.id + ((requestType == 9) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou)));
            OkDownload.with().downloadDispatcher().cancel(task.taskId);

            // ThreadPoolExecutor.remove only drops a task still waiting in the queue; a task
            // already on a pool thread is left to the stop and cancel calls below.
            executor.remove(task);
            task.stop();
            task.cancel();

            // stopSelf(int) stops the service only when this start id is the latest one received,
            // so a newer command keeps the service running.
            stopSelf(task.startId);
        }

        stopIfIdle();
    }

    /**
     * Once the map is empty, removes the foreground state and cancels notification id 1, the same
     * id startForeground uses; a non-empty map leaves both in place.
     */
    public final void stopIfIdle() {
        if (activeDownloads.size() == 0) {
            stopForeground(true);

            NotificationManagerCompat.from(this).cancel(1);
        }
    }

    public final void createNotificationChannel() {
        // create a notification channel to run the service on Android 8.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = StringResources.getString(this,R.string.FaqCreationFoundCombiningImproperly);
            String description = StringResources.getString(this,R.string.MightPaananenWere);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(StringResources.getString(this,R.string.ProprietaryOriginalTabWallpaperModule), name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Handles types 5 and 6 by dropping tracking only; unlike stopDownload it leaves the executor
     * and the task object alone. An unknown key still reaches stopIfIdle.
     */
    public void cancelDownload(final DownloadItem item, final int requestType) {
        if (item == null) {
            return;
        }

        DownloadTask task;
        String keyId = item.id + ((requestType == 5) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou));
        if ((task = activeDownloads.get(keyId)) != null) {
            activeDownloads.remove(item.id + ((requestType == 5) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou)));

            stopSelf(task.startId);
        }

        stopIfIdle();
    }

    /**
     * Handles types 7 and 8: removes the entry and any still-queued copy of the task from the
     * executor, then stops by start id.
     */
    public void finishDownload(final DownloadItem item, final int requestType) {
        if (item == null) {
            return;
        }

        DownloadTask task;
        String keyId = item.id + ((requestType == 7) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou));
        if ((task = activeDownloads.get(keyId)) != null) {
            activeDownloads.remove(item.id + ((requestType == 7) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou)));

            executor.remove(task);
            stopSelf(task.startId);
        }

        stopIfIdle();
    }

    /**
     * Uses the same channel-id string resource that createNotificationChannel registers. On
     * Android 8.0 and above, changing only one of the two would post the notification to a channel
     * that does not exist.
     */
    public final Notification buildForegroundNotification() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, StringResources.getString(this, R.string.ProprietaryOriginalTabWallpaperModule));
        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
        notificationBuilder.setContentTitle(StringResources.getString(this,R.string.app_name));
        notificationBuilder.setContentText(StringResources.getString(this, R.string.WorldsDownloadableDuringElectromagneticArrives));
        notificationBuilder.setContentIntent(pendingIntent);

        return notificationBuilder.build();
    }

    /**
     * Type 1 starts a primary task and type 2 a non-primary one. If the key is already in the map,
     * that item variant is tracked, so the repeated command does nothing.
     */
    public final void startDownload(final DownloadItem item, final int requestType, final int startId) {
        String keyId = item.id + ((requestType == 1) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou));
        if (activeDownloads.get(keyId) == null) {
            DownloadTask task = new DownloadTask(item, requestType == 1, this, startId);

            keyId = item.id + ((requestType == 1) ? Constants.keySuffix : StringResources.getString(this, R.string.AppleSmashthetonesYou));
            activeDownloads.put(keyId, task);

            task.notifyQueued();
            executor.execute(task);
        }
    }

    @Override
    public void onCreate() {
        // The channel comes first because startForeground needs it on Android 8.0 and above. A
        // failure is only printed, so the executor and map below are still built.
        createNotificationChannel();
        try {
            startForeground(1, buildForegroundNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }

        executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        activeDownloads = new HashMap<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets queued and running tasks finish but refuses new ones; the next onCreate
        // builds a fresh executor.
        executor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Android passes a null intent on a sticky restart with nothing to redeliver; no command
        // is dispatched for it.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }

        try {
            createNotificationChannel();
            startForeground(1, buildForegroundNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }

        DownloadItem item = (DownloadItem)intent.getSerializableExtra(StringResources.getString(this, R.string.OftenAuthoritySenseSoftbankAndy));
        if (item == null) {
            stopIfIdle();
            return Service.START_NOT_STICKY;
        }

        // Missing extras default to type 0, which the switch ignores, forced format -1 and quality 1.
        int requestType = intent.getIntExtra(StringResources.getString(this, R.string.OhmsYourPda), 0);
        int forcedFormat = intent.getIntExtra(StringResources.getString(this, R.string.NationalSwitchingAgency), -1);
        int quality = intent.getIntExtra(StringResources.getString(this, R.string.NumbersInputAmericaNoteRooting), 1);

        item.forcedFormat = forcedFormat;
        item.quality = quality;

        switch (requestType) {
            case 1:
            case 2:
                startDownload(item, requestType, startId);
                // Start commands ask for redelivery, so if the process dies the same intent comes
                // back and startDownload runs again; the other types are not redelivered.
                return Service.START_REDELIVER_INTENT;
            case 5:
            case 6:
                cancelDownload(item, requestType);
                return Service.START_NOT_STICKY;
            case 7:
            case 8:
                finishDownload(item, requestType);
                return Service.START_NOT_STICKY;
            case 9:
            case 10:
                stopDownload(item, requestType);
                return Service.START_NOT_STICKY;
        }

        // Type 0, types 3 and 4, and any other value fall through with no action.
        return Service.START_NOT_STICKY;
    }

}
