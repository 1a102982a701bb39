/*
 * Runs one download of an item, either its primary or its secondary file, as a Runnable on a
 * worker thread. run() gets a URL through a ConnectionAttempt and picks a target: a plain file or
 * a storage-access document. startDownload() then hands the request to OkDownload and blocks until
 * the listener signals the end. The listener, the waiting thread and run() share state through
 * fields such as error, retryPending, timedOut, cancelled and lastProgress. From these, run()
 * decides whether to finish, report a failure, or clear the URL and look up another source. After
 * a good transfer, copyFromUri, finalizeDownload and saveFile write tags and artwork, can copy the
 * file into MediaStore, and send numeric status codes through local broadcasts, notifications and
 * DownloadQueueService intents.
 */
package app.connect.probe;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.DownloadQueueService;
import com.obravel.sounds.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointSQLiteHelper;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.exception.ServerCanceledException;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;

import org.acra.ACRA;
import org.apache.commons.lang3.StringUtils;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.ID3v24Frame;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTALB;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTIT2;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTPE1;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class DownloadTask implements Runnable {

    /**
     * Shared with the broadcasts and the service: the task writes error, sizeText, fileSize,
     * bitrate and the stored paths onto it as the download moves on.
     */
    public final DownloadItem item;
    /**
     * Selects between the two kinds of download; the extension, MIME type, lookup path,
     * notification id sign and every status code sent depend on it.
     */
    public final boolean primary;
    public final Context context;
    public final NotificationManagerCompat notificationManager;
    public final int startId;

    /**
     * Set when the target is a storage-access document; the request then writes to its URI, and
     * tagging works on a temporary copy that is written back.
     */
    public DocumentFile documentFile = null;
    public File targetFile;
    /**
     * Fed only with the byte delta between two progress callbacks; its rate is recorded with the
     * resolver when a primary download completes.
     */
    public SpeedCalculator speedMeter = new SpeedCalculator();
    /**
     * fileSize comes from infoReady; downloadedBytes and lastProgress hold the latest progress
     * value, and lastProgress also serves run() as the test for whether any bytes arrived.
     */
    public long fileSize = 0, lastProgress = 0, downloadedBytes = 0;
    public String url = null;
    /**
     * Built on the first progress callback of a task and reused for every later progress update.
     */
    public NotificationCompat.Builder notificationBuilder = null;
    /**
     * Created at the start of run(), so the progress and size-text code needs run() to have begun
     * first.
     */
    public DecimalFormat decimalFormat;
    public String sizeText;
    public Thread workerThread;
    /**
     * Outcome of the last attempt, read by run() after startDownload returns; null there means the
     * transfer completed with data.
     */
    public Exception error = null;
    public ConnectionAttempt resolver;
    public com.liulishuo.okdownload.DownloadTask downloadTask;
    /**
     * timedOut and retryPending mark cancels that the task made itself, so taskEnd skips its
     * report; cancelled marks a stop or cancel from outside.
     */
    public boolean timedOut = false, cancelled = false, retryPending = false;
    /**
     * Time of the last progress notification, used to throttle updates to one per second.
     */
    public long lastNotifyTime = 0L;
    /**
     * Non-null only after a completed transfer, because taskStart and taskEnd clear it and only
     * the completed branch sets it.
     */
    public BreakpointInfo partialInfo = null;
    /**
     * connected arms checkTimeout between taskStart and taskEnd; resultReported is never cleared,
     * so reportResult acts once per task.
     */
    public boolean connected = false, resultReported = false;
    /**
     * Stall clock for checkTimeout, refreshed by every listener callback that does real work.
     */
    public long lastActivityTime = System.currentTimeMillis();
    /**
     * Written by listener callbacks and read by the thread waiting in startDownload, hence
     * volatile; it is true whenever no request is in flight.
     */
    public volatile boolean downloadFinished = true;

    /**
     * Set once saveFile has inserted a MediaStore entry; it then takes first place for the
     * completion notification's link.
     */
    public Uri contentUri = null;

    /**
     * OkDownload id of the current request, -1 until startDownload sets it; it keys the breakpoint
     * records and the artwork target map.
     */
    public int taskId = -1;

    /**
     * Gets the notification manager once from the context; startId is only stored.
     */
    public DownloadTask(DownloadItem item, boolean primary, Context context, int startId) {
        this.item = item;
        this.primary = primary;
        this.context = context;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.startId = startId;
    }

    /**
     * A missing ConnectivityManager gives false. A missing active network makes
     * getActiveNetworkInfo return null, and the resulting exception is caught and also gives
     * false. run() reads this with isWifiConnected to tell a lost connection from other errors.
     */
    public static boolean isMobileConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                return manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same test as isMobileConnected for Wi-Fi. Only when both return false does run() report a
     * lost connection instead of retrying.
     */
    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                return manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stall check, called by the wait loop in startDownload about every 500 ms. It fires only
     * while connected is true and more than 60000 ms have passed since the last callback; e.g. a
     * last callback at t=0 ms is caught by the check at t=60500 ms. The error is an IOException
     * and timedOut is set before the cancel, so taskEnd skips its report and run() treats the
     * stall like other network errors.
     */
    public boolean checkTimeout() {
        if (System.currentTimeMillis() - lastActivityTime > 60000 && connected && downloadTask != null) {
            setError(new IOException(StringResources.getString(context, R.string.error_timeout) + StringResources.getString(context, R.string.error_details_prefix) + Constants.separator + StringResources.getString(context, R.string.error_timeout_details)));
            timedOut = true;
            downloadTask.cancel();
            return true;
        }
        return false;
    }

    /**
     * The path is either a document URI string, recognised by the document_uri_prefix text, or a
     * plain file path. The result is true only when something existed and its delete succeeded; a
     * null path, a missing target or an exception gives false.
     */
    public final boolean deleteFileOrDocument(String path) {
        if (path != null) {
            try {
                if (path.startsWith(StringResources.getString(context, R.string.document_uri_prefix))) {
                    DocumentFile df = DocumentFile.fromSingleUri(context, Uri.parse(path));
                    if (df != null && df.exists()) {
                        return df.delete();
                    }
                } else {
                    File f = new File(path);
                    if (f.exists()) return f.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Forgets the resume data for taskId. It removes the record from OkDownload's breakpoint store
     * and from the SQLite helper, reloads that helper's cache, and then deletes the partial
     * document and file if they exist. run() and buildRequest call it before starting again from
     * zero.
     */
    public final void cleanupPartial() {
        OkDownload.with().breakpointStore().remove(taskId);
        BreakpointSQLiteHelper store = new BreakpointSQLiteHelper(context);
        store.removeInfo(taskId);
        store.loadToCache();

        if (documentFile != null && documentFile.exists()) {
            try { documentFile.delete(); } catch (Exception e) { e.printStackTrace(); }
        }
        if (targetFile != null && targetFile.exists()) {
            try {
                targetFile.delete();
                OkDownload.with().breakpointStore().remove(taskId);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Synchronous transfer of url into documentFile or targetFile, so the caller must set both url
     * and the target first. On return, error is null after a completed transfer with data, or else
     * holds the cause. fileSize, downloadedBytes and lastProgress keep the last values the
     * listener reported.
     */
    public final void startDownload() {
        setError(null);
        downloadTask = buildRequest();
        // The flag starts true, and the wait loop below ends as soon as it is true, so it must be
        // cleared before the request is enqueued.
        downloadFinished = false;
        lastActivityTime = System.currentTimeMillis();
        // Set before any callback can run, because cleanupPartial and the artwork target map key
        // on it.
        taskId = downloadTask.getId();

        DownloadListener4WithSpeed listener = new DownloadListener4WithSpeed() {
            @Override
            public void progress(com.liulishuo.okdownload.DownloadTask request, long current, SpeedCalculator info) {
                // Progress that arrives after stop() or cancel() is dropped, so the notification
                // and broadcast stop changing.
                if (DownloadTask.this.isStopped()) return;
                downloadedBytes = current;
                // e.g. callbacks at 1,000,000 and then 1,500,000 bytes feed the speed meter
                // 500,000.
                speedMeter.downloading(current - lastProgress);
                lastProgress = downloadedBytes;
                lastActivityTime = System.currentTimeMillis();

                // The size text uses fileSize as set by infoReady and is fixed at this point; e.g.
                // 5,242,880 bytes gives 5.0 before decimalFormat and the size unit are applied.
                // The content intent is an empty Intent.
                if (notificationBuilder == null) {
                    sizeText = decimalFormat.format(fileSize / 1024.0F / 1024.0F) + StringResources.getString(context, R.string.size_unit);
                    item.sizeText = sizeText;
                    notificationBuilder = new NotificationCompat.Builder(DownloadTask.this.context, StringResources.getString(context, R.string.notification_channel_id));
                    notificationBuilder.setContentTitle(item.title);
                    notificationBuilder.setContentText("0" + StringResources.getString(context, R.string.path_separator) + sizeText);
                    notificationBuilder.setProgress(100, 0, true);
                    notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
                    NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
                    bs.bigText("0" + StringResources.getString(context, R.string.path_separator) + sizeText);
                    notificationBuilder.setStyle(bs);
                    notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));
                }
                // The percent is computed in double and then truncated; e.g. 5,242,880 of
                // 20,971,520 bytes gives 25. The last argument joins the total size text and the
                // instant speed.
                updateProgress(notificationBuilder, (int) (downloadedBytes / (double) fileSize * 100), item, downloadedBytes, sizeText + Constants.speedSeparator + info.instantSpeed());
            }

            @Override
            public void infoReady(com.liulishuo.okdownload.DownloadTask request, BreakpointInfo info, boolean fromBeginning, Listener4SpeedAssistExtend.Listener4SpeedModel cause) {
                // The total length feeds the percent math, the size text, the history entry and
                // the size limit in copyFromUri.
                fileSize = info.getTotalLength();
                item.fileSize = fileSize;
                lastActivityTime = System.currentTimeMillis();
            }

            @Override
            public void connectStart(com.liulishuo.okdownload.DownloadTask request, int blockIdx, Map<String, List<String>> responseHeaders) {}

            @Override
            public void blockEnd(com.liulishuo.okdownload.DownloadTask request, int blockIdx, BlockInfo info, SpeedCalculator blockInfo) {}

            @Override
            public void progressBlock(com.liulishuo.okdownload.DownloadTask request, int blockIdx, long current, SpeedCalculator blockInfo) {}

            @Override
            public void taskStart(com.liulishuo.okdownload.DownloadTask request) {
                // Marks the request as live so checkTimeout can fire, and drops any info kept from
                // an earlier completion.
                connected = true;
                lastActivityTime = System.currentTimeMillis();
                partialInfo = null;
            }

            @Override
            public void connectEnd(com.liulishuo.okdownload.DownloadTask request, int responseCode, int contentLength, Map<String, List<String>> responseHeaders) {
                lastActivityTime = System.currentTimeMillis();
                // Cleared for each response, so a mismatch in an earlier response does not cancel
                // this one.
                retryPending = false;
                // Cancel and retry when the response type does not fit the requested kind of file
                List<String> contentTypes = responseHeaders.get(StringResources.getString(context, R.string.content_type_header));
                // Only the first value of the header is checked. A primary download needs the
                // primary prefix and a secondary one the secondary prefix. Any of the four exact
                // accepted types passes regardless, and a missing header counts as a mismatch.
                if (contentTypes != null && contentTypes.size() > 0) {
                    String contentType = contentTypes.get(0);
                    if (primary && !contentType.startsWith(StringResources.getString(context, R.string.primary_content_type_prefix))) retryPending = true;
                    else if (!primary && !contentType.startsWith(StringResources.getString(context, R.string.secondary_content_type_prefix))) retryPending = true;
                    if (contentType.equals(StringResources.getString(context, R.string.accepted_content_type_first)) || contentType.equals(StringResources.getString(context, R.string.accepted_content_type_second)) || contentType.equals(StringResources.getString(context, R.string.accepted_content_type_third)) || contentType.equals(StringResources.getString(context, R.string.accepted_content_type_fourth))) retryPending = false;
                } else retryPending = true;
                // The error is set before the cancel, so taskEnd sees retryPending and returns
                // without a report, and run() then finds both the flag and the error.
                if (retryPending) {
                    setError(new Exception(StringResources.getString(context, R.string.error_wrong_content_type)));
                    request.cancel();
                }
            }

            @Override
            public void taskEnd(com.liulishuo.okdownload.DownloadTask request, EndCause result, Exception ex, SpeedCalculator info) {
                connected = false;
                lastActivityTime = System.currentTimeMillis();
                partialInfo = null;
                // COMPLETED announces completion, CANCELED is reported unless the task made the
                // cancel itself, and every other cause only records the exception for run().
                if (result.equals(EndCause.COMPLETED)) {
                    // A completed end with lastProgress still 0 is an empty download: an error is
                    // set, nothing is announced, and run() retries or reports as for other errors.
                    if (lastProgress == 0) {
                        setError(new IOException(StringResources.getString(DownloadTask.this.context, R.string.error_empty_download)));
                        downloadFinished = true;
                        return;
                    }
                    // Kept so that savePartialInfo, in run()'s finally block, can store it if a
                    // later step sets an error.
                    partialInfo = request.getInfo();
                    notifyComplete();
                    // The speed is recorded only for primary items with a format of 0 or more, and
                    // only once the resolver is finished. The bytes-per-second value is
                    // integer-divided by 1024; e.g. 204,800 is passed as 200.
                    if (primary && item.format >= 0 && resolver.isFinished()) {
                        resolver.recordResult(item.format, Math.round((int) speedMeter.getBytesPerSecondAndFlush()) / 1024);
                    }
                } else if (result.equals(EndCause.CANCELED)) {
                    // A cancel caused by a content-type mismatch or a stall is not reported. run()
                    // sees retryPending or the timeout error and goes on as for other errors.
                    if (retryPending || timedOut) { downloadFinished = true; return; }
                    // Prefers this task's own error text, then OkDownload's exception text. A null
                    // message becomes the generic cancelled error inside reportResult.
                    reportResult(DownloadTask.this.error != null ? DownloadTask.this.error.getMessage() : ex != null ? ex.getMessage() : null);
                    // Replaces any stored breakpoint for this request with its current info, so
                    // the partial file can be resumed later.
                    if (request.getInfo() != null) { try { BreakpointSQLiteHelper store = new BreakpointSQLiteHelper(DownloadTask.this.context); store.removeInfo(request.getId()); store.insert(request.getInfo()); } catch (IOException e) { e.printStackTrace(); } }
                } else {
                    // Errors and other end causes only record the exception; run() reads error
                    // after the wait ends.
                    if (ex != null) setError(ex);
                }
                downloadFinished = true;
            }
        };

        // enqueue returns at once, and the listener callbacks arrive on other threads while this
        // thread waits below.
        downloadTask.enqueue(listener);

        // Blocks the calling thread, checking every 500 ms, until a listener callback sets
        // downloadFinished. Every early return in the end callback sets the flag first; a new exit
        // path that skips it would hang run(). A stop() interrupting the wait cancels the request.
        while (!downloadFinished) {
            checkTimeout();
            // Catching the exception clears the thread's interrupt flag, so from then on
            // isStopped() depends on the cancelled flag that stop() set.
            try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); downloadTask.cancel(); }
        }
    }

    /**
     * Picks where this download is written and records that location on the item. single=true,
     * used for direct downloads, keeps the plain name; otherwise a counter is added until the path
     * is free.
     */
    public final File resolveTargetFile(DownloadItem itm, boolean single) {
        // Primary format 4 takes the alternate extension, other primary formats the primary one,
        // and every secondary download the secondary one.
        String extension = primary ? (itm.format == 4 ? StringResources.getString(context, R.string.primary_alt_extension) : StringResources.getString(context, R.string.primary_extension)) : StringResources.getString(context, R.string.secondary_extension);

        // A primary retry whose previous target already has the right extension reuses that path.
        // The old file or document is deleted first, and its breakpoint is removed only if that
        // delete returned true.
        if (primary && targetFile != null && targetFile.getAbsolutePath().endsWith(extension)) {
            if (deleteFileOrDocument(targetFile.getPath())) OkDownload.with().breakpointStore().remove(taskId);
            return targetFile;
        }
        // The folder setting is either a plain path or a document tree URI string.
        String base = NeededBeginningsDictionarycom.getDownloadFolder(context);

        // First removes runs of characters outside the allowed class from the title. It then
        // appends the separator and extension and replaces each listed reserved character with the
        // replacement text.
        String fileName = (itm.title.replaceAll("[^\\w\\s.-\\[\\]()]+", Constants.emptyText) + StringResources.getString(context, R.string.extension_separator) + extension).replaceAll("[|?*<\":>+\\[\\]/'\\\\]", StringResources.getString(context, R.string.filename_replacement));

        // For a tree URI a new document is created on each call, and buildRequest then writes to
        // it; the File built below is still computed and returned.
        if (base.startsWith(StringResources.getString(context, R.string.document_uri_prefix))) {
            DocumentFile root = DocumentFile.fromTreeUri(context, Uri.parse(base));
            if (root != null) {
                documentFile = root.createFile(StringResources.getString(context, primary ? R.string.primary_mime_type : R.string.secondary_mime_type), fileName);
            }
        }

        File target = new File(base + StringResources.getString(context, R.string.path_separator) + fileName);
        // Numbering cuts four characters from the end of the name, which is the separator plus
        // extension when those total four. It then appends prefix, number, suffix, separator and
        // extension, counting 1, 2 and so on until no file exists at the path.
        if (!single) {
            int n = 0;
            while (target.exists()) target = new File(base + StringResources.getString(context, R.string.path_separator) + fileName.substring(0, fileName.length() - 4) + StringResources.getString(context, R.string.counter_prefix) + ++n + StringResources.getString(context, R.string.counter_suffix) + StringResources.getString(context, R.string.extension_separator) + extension);
        }
        File dir = target.getParentFile();
        // A failure to create missing parent folders is only printed.
        try { if (!dir.exists()) dir.mkdirs(); } catch (Exception e) { e.printStackTrace(); }

        // Stores the document URI when one was created, else the absolute path, in the field that
        // matches the kind of download.
        if (primary) itm.originUrl = documentFile != null ? documentFile.getUri().toString() : target.getAbsolutePath();
        else itm.secondaryUrl = documentFile != null ? documentFile.getUri().toString() : target.getAbsolutePath();

        return target;
    }

    /**
     * The "Download complete" notification; it opens the media entry once saveFile has made one,
     * else the document the task writes through, else the file.
     */
    public final void showCompleteNotification() {
        // Removes the progress notification first. Its id is downloadId for primary and the
        // negative for secondary, e.g. 7 and -7, so both kinds of one item have separate
        // notifications.
        notificationManager.cancel(primary ? item.downloadId : -item.downloadId);

        // In quiet mode the progress notification is removed and no completion notification is
        // posted.
        if (!Constants.quietMode) {
            NotificationCompat.Builder nb = new NotificationCompat.Builder(context, StringResources.getString(context, R.string.notification_channel_id));
            nb.setContentTitle(item.title);
            nb.setContentText(StringResources.getString(context, R.string.download_complete));
            nb.setProgress(0, 0, false);
            nb.setSmallIcon(android.R.drawable.stat_sys_download_done);
            nb.setOngoing(false);
            nb.setPriority(NotificationCompat.PRIORITY_HIGH);
            nb.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), 0));

            Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the viewing app open a content or document URI.
            notificationIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

            Uri uri = contentUri != null ? contentUri : documentFile != null ? documentFile.getUri() : NeededBeginningsDictionarycom.getFileUri(context, targetFile);
            notificationIntent.setDataAndType(uri, StringResources.getString(context, primary ? R.string.primary_mime_type : R.string.secondary_mime_type));
            PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nb.setContentIntent(notificationPendingIntent);
            nb.setAutoCancel(true);

            notificationManager.notify(primary ? item.downloadId : -item.downloadId, nb.build());
        }

    }

    /**
     * Marks the item completed and posts the completion notification. It then sends status 5
     * (primary) or 6 (secondary) twice: as a local broadcast and as a DownloadQueueService start
     * carrying the item. A failure to start the service is only printed.
     */
    public final void notifyComplete() {
        showCompleteNotification();
        item.completed = true;
        Intent intent = new Intent(StringResources.getString(context, R.string.download_action));
        intent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        intent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 5 : 6);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Intent serviceIntent = new Intent(context, DownloadQueueService.class);
        serviceIntent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        serviceIntent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 5 : 6);
        try { context.startService(serviceIntent); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Posts the pending notification under the same id that progress and completion use, and
     * broadcasts status 11 or 12. run() calls it at the start and again before its lookup loop.
     */
    public final void showStartingNotification() {
        PendingIntent emptyPI = PendingIntent.getActivity(context, 0, new Intent(), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, StringResources.getString(context, R.string.notification_channel_id)).setContentTitle(item.title).setContentText(StringResources.getString(context, R.string.download_pending)).setContentIntent(emptyPI).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager.notify(primary ? item.downloadId : -item.downloadId, mBuilder.build());
        Intent intent = new Intent(StringResources.getString(context, R.string.download_action));
        intent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        intent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 11 : 12);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Notification updates are throttled to one per second through lastNotifyTime, while the
     * broadcast below goes out on every call. With the 150 ms callback interval set in
     * buildRequest, several broadcasts can follow one notification update. fileProgress / 1048576
     * is in MiB; e.g. 3,145,728 bytes gives 3.0.
     */
    public final void updateProgress(NotificationCompat.Builder builder, int progress, DownloadItem item, long fileProgress, String sizeString) {
        if (System.currentTimeMillis() - lastNotifyTime > 1000L) {
            lastNotifyTime = System.currentTimeMillis();
            builder.setProgress(100, progress, false);
            builder.setContentText(decimalFormat.format(fileProgress / 1048576.0F) + StringResources.getString(context, R.string.path_separator) + sizeString + Constants.separator + StringResources.getString(context, R.string.counter_prefix) + progress + StringResources.getString(context, R.string.progress_suffix) + StringResources.getString(context, R.string.counter_suffix));
            builder.setOngoing(false);
            NotificationCompat.BigTextStyle bs = new NotificationCompat.BigTextStyle();
            bs.bigText(decimalFormat.format(fileProgress / 1048576.0F) + StringResources.getString(context, R.string.path_separator) + sizeString + Constants.separator + StringResources.getString(context, R.string.counter_prefix) + progress + StringResources.getString(context, R.string.progress_suffix) + StringResources.getString(context, R.string.counter_suffix));
            builder.setStyle(bs);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationManager.notify(primary ? item.downloadId : -item.downloadId, builder.build());
        }
        Intent intent = new Intent(StringResources.getString(context, R.string.download_action));
        intent.putExtra(StringResources.getString(context, R.string.extra_title), item.title);
        intent.putExtra(StringResources.getString(context, R.string.extra_id), item.id);
        intent.putExtra(StringResources.getString(context, R.string.extra_notification_id), item.downloadId);
        intent.putExtra(StringResources.getString(context, R.string.extra_progress), progress);
        // Two divisions by 1024 give the same MiB scale as the notification's 1048576.
        intent.putExtra(StringResources.getString(context, R.string.extra_size_text), decimalFormat.format(fileProgress / 1024.0F / 1024.0F) + StringResources.getString(context, R.string.path_separator) + sizeString);
        intent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 3 : 4);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Posts a notification with the download_failed text under the item's notification id and
     * broadcasts status 1 or 2; notifyQueued calls it.
     */
    public final void showQueuedNotification() {
        PendingIntent emptyPI = PendingIntent.getActivity(context, 0, new Intent(), 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, StringResources.getString(context, R.string.notification_channel_id)).setContentTitle(item.title).setContentText(StringResources.getString(context, R.string.download_failed)).setContentIntent(emptyPI).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(false).setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationManager.notify(primary ? item.downloadId : -item.downloadId, mBuilder.build());
        Intent intent = new Intent(StringResources.getString(context, R.string.download_action));
        intent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        intent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 1 : 2);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True after stop() or cancel(), or while the worker thread carries an interrupt. workerThread
     * must be set, which run() does first.
     */
    public final boolean isStopped() {
        return workerThread.isInterrupted() || cancelled;
    }

    /**
     * Stores the last completed breakpoint info when run() ends with an error. If insert throws
     * and the info has a positive total length, updateInfo is tried instead.
     */
    public final void savePartialInfo() {
        if (error != null && partialInfo != null) {
            BreakpointSQLiteHelper store = new BreakpointSQLiteHelper(context);
            try {
                store.insert(partialInfo);
            } catch (Exception | Error ex) {
                ex.printStackTrace();
                if (partialInfo.getTotalLength() > 0) {
                    try { store.updateInfo(partialInfo); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }
    }

    /**
     * Builds the OkDownload request for the current url and target. A document target is addressed
     * by its URI, otherwise targetFile is used.
     */
    public final com.liulishuo.okdownload.DownloadTask buildRequest() {
        com.liulishuo.okdownload.DownloadTask.Builder builder;
        if (documentFile != null) {
            builder = new com.liulishuo.okdownload.DownloadTask.Builder(url, documentFile.getUri());
        } else {
            builder = new com.liulishuo.okdownload.DownloadTask.Builder(url, targetFile);
        }

        // Progress callbacks come at most every 150 ms, which paces updateProgress and its
        // broadcasts.
        builder.setMinIntervalMillisCallbackProcess(150);
        try { builder.addHeader(StringResources.getString(context, R.string.request_header_name), StringResources.getString(context, R.string.request_header_value)); } catch (Exception e) { e.printStackTrace(); }
        // Adds the URL-encoded encodedHeaderValue, or the encoded url when that value is null,
        // unless the item opts out. An encoding error is printed and the header left out.
        try { if (!item.skipEncodedHeader) builder.addHeader(StringResources.getString(context, R.string.encoded_header_name), URLEncoder.encode(item.encodedHeaderValue != null ? item.encodedHeaderValue : url, StringResources.getString(context, R.string.url_encoding))); } catch (Exception e) { e.printStackTrace(); }
        if (item.customHeader != null) try { builder.addHeader(StringResources.getString(context, R.string.custom_header_name), item.customHeader); } catch (Exception e) { e.printStackTrace(); }
        // The flag header is sent on every request, with the on value or the off value.
        if (item.flagHeaderOn) builder.addHeader(StringResources.getString(context, R.string.flag_header_name), StringResources.getString(context, R.string.flag_header_on));
        else builder.addHeader(StringResources.getString(context, R.string.flag_header_name), StringResources.getString(context, R.string.flag_header_off));

        // Document targets get a single build attempt.
        if (documentFile != null) {
            return builder.build();
        }
        // A stale partial file may break the build; clear it and try once more
        try {
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
            cleanupPartial();
            // A second failure propagates to the caller.
            return builder.build();
        }
    }

    /**
     * Final failure or cancel report. Both the listener and run() may call it, so the
     * resultReported guard keeps a second call from doing anything.
     */
    public final void reportResult(String message) {
        if (resultReported) return;
        resultReported = true;

        // A cancel or a null message always becomes the generic cancelled error. A timeout keeps
        // IOException, the class checkTimeout gave it.
        setError(cancelled || message == null ? new Exception(StringResources.getString(context, R.string.error_cancelled)) : (timedOut ? new IOException(message) : new Exception(message)));
        // Tasks that share this context object write their history entries one at a time.
        synchronized (context) {
            // The entry stores the document URI, else the file path, else the empty text, along
            // with kind flag 1 or 0, the sizes reached so far, and the artwork URL or the
            // thumbnail URL when artwork is empty.
            DownloadDatabase.getInstance(context).saveHistoryEntry(item.id, documentFile != null ? documentFile.getUri().toString() : targetFile != null ? targetFile.getAbsolutePath() : Constants.emptyText, item.title, primary ? 1 : 0, fileSize, downloadedBytes, url, item.artworkUrl != null && !item.artworkUrl.isEmpty() ? item.artworkUrl : item.thumbnailUrl);
        }
        notificationManager.cancel(primary ? item.downloadId : -item.downloadId);

        Intent intent = new Intent(StringResources.getString(context, R.string.download_action));
        // The item carries the error and its message in both intents; status 7 or 8 marks the
        // failure or cancel.
        item.error = error;
        if (error != null) item.errorMessage = error.getMessage();
        intent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        intent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 7 : 8);
        intent.putExtra(StringResources.getString(context, R.string.extra_error_message), item.errorMessage);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        Intent serviceIntent = new Intent(context, DownloadQueueService.class);
        serviceIntent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        serviceIntent.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 7 : 8);
        try { context.startService(serviceIntent); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Runs after a successful transfer. It records the format as tried without duplicates, saves
     * the item and its path, and hands over to finalizeDownload. A plain file is tagged in place.
     * A document is first copied into a temporary file, which saveFile later writes back.
     */
    public final void copyFromUri() {
        if (!item.triedFormats.contains(item.format)) {
            item.triedFormats.add(item.format);
        }
        item.save(context);
        if (primary) {
            DownloadDatabase.getInstance(context).savePrimaryPath(item.id, documentFile != null ? documentFile.getUri().toString() : targetFile.getAbsolutePath(), item.title);
        }
        else {
            DownloadDatabase.getInstance(context).saveSecondaryPath(item.id, documentFile != null ? documentFile.getUri().toString() : targetFile.getAbsolutePath(), item.title);
        }
        File tempFile = null;
        // tempFile is still null here, so finalizeDownload works on targetFile.
        if (documentFile == null) {
            finalizeDownload(tempFile);
            return;
        }
        // Only files below the size limit are copied to a temporary file for tagging
        if (!(primary && fileSize < 20000000) && (primary || fileSize >= 40000000)) return;

        // Reaching here means the size test passed: a primary file below 20,000,000 bytes or a
        // secondary one below 40,000,000. e.g. a 25,000,000-byte secondary file is copied, while a
        // primary one of that size returned above with no tags or artwork.
        InputStream is = null;
        FileOutputStream os = null;

        try {
            // The temp name starts with the nano time. For primary, formats 4 and 1 take the
            // alternate extension and other formats the primary one; secondary takes the secondary
            // extension.
            tempFile = File.createTempFile(String.valueOf(System.nanoTime()), StringResources.getString(context, R.string.temp_suffix_prefix) + (primary ? ((item.format == 4 || item.format == 1) ? StringResources.getString(context, R.string.primary_alt_extension) : primary ? StringResources.getString(context, R.string.primary_extension) : StringResources.getString(context, R.string.secondary_extension)) : (primary ? StringResources.getString(context, R.string.primary_extension) : StringResources.getString(context, R.string.secondary_extension))));
            is = context.getContentResolver().openInputStream(documentFile.getUri());

            // A null stream skips the copy and finalizeDownload.
            if (is != null) {
                os = new FileOutputStream(tempFile);
                byte[] b = new byte[10240];
                int i;
                while ((i = is.read(b)) != -1) os.write(b, 0, i);
                is.close();
                os.close();

                // Passing the temp file makes finalizeDownload ask saveFile to copy the tagged
                // bytes back into the document.
                finalizeDownload(tempFile);
            }
        } catch (Exception | Error ex) {
            // Copy failures are only printed; the path stays recorded, but the file gets no tags.
            ex.printStackTrace();
        } finally {
            if (is != null) try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            if (os != null) try { os.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public void notifyQueued() {
        showQueuedNotification();
    }

    /**
     * Sets the flag and sends the cancel report at once. A later report from the listener or run()
     * is then ignored by the guard.
     */
    public void cancel() {
        cancelled = true;
        reportResult(null);
    }

    /**
     * Clears the progress, target and URL before a fresh lookup. With lastProgress back at 0,
     * run() treats the next failure as having no progress.
     */
    public final void reset() {
        downloadedBytes = 0L;
        lastProgress = 0L;
        fileSize = 0L;
        documentFile = null;
        targetFile = null;
        url = null;
        setError(null);
    }

    public final void setWorkerThread(Thread thread) {
        this.workerThread = thread;
    }

    /**
     * Sets cancelled and interrupts the worker thread. The wait in startDownload turns the
     * interrupt into a request cancel, and run()'s loop checks isStopped() before each pass.
     */
    public void stop() {
        cancelled = true;
        if (workerThread != null) workerThread.interrupt();
    }

    /**
     * Keeps this task's error and the item's error in step; null clears both.
     */
    public final void setError(Exception e) {
        if (e != null) e.printStackTrace();
        this.error = e;
        item.error = e;
    }

    /**
     * Tags input, optionally copies it back into documentFile, and then, when isAndroidROrLater
     * holds and isInternalPath is false, inserts a MediaStore entry and copies input into it. A
     * media scan of input follows on every path, including after an exception.
     */
    public final void saveFile(Context context, File input, DownloadItem item, Bitmap bitmap, TrackInfo info, boolean copyBack) {
        try {
            // A primary file without the alternate extension gets ID3 tags and falls back to
            // writeMetadata when its audio frames are invalid; any other file goes straight to
            // writeMetadata.
            if (primary && !input.getName().endsWith(StringResources.getString(context, R.string.primary_alt_extension))) {
                try {
                    writeId3Tags(context, input, item, bitmap, info);
                } catch (InvalidAudioFrameException iafe) {
                    writeMetadata(input, item, bitmap, info);
                }
            } else writeMetadata(input, item, bitmap, info);
            InputStream is = null;
            OutputStream os = null;

            // copyBack is true when input is the temporary copy of a document: the tagged bytes
            // overwrite the document, and the temporary file is then deleted in finally.
            if (copyBack) {
                try {
                    os = context.getContentResolver().openOutputStream(documentFile.getUri());
                    is = new FileInputStream(input);
                    byte[] b = new byte[50240];
                    int i;
                    while ((i = is.read(b)) != -1) {
                        os.write(b, 0, i);
                    }
                    is.close();

                    if (os != null) os.close();
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } finally {
                    if (is != null) is.close();
                    if (os != null) os.close();
                    try { input.delete(); } catch (Exception e) { e.printStackTrace(); }
                }
            }

            ParcelFileDescriptor pfd = null;
            FileOutputStream fos = null;
            FileInputStream inputStream = null;
            if (NeededBeginningsDictionarycom.isAndroidROrLater() && !NeededBeginningsDictionarycom.isInternalPath(context, input.getAbsolutePath())) {
                Uri newFileUri = null;
                try {
                    ContentResolver resolver = context.getApplicationContext().getContentResolver();
                    Uri mediaContentUri = NeededBeginningsDictionarycom.getMediaUri(primary);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, this.item.title);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, primary ? StringResources.getString(context, R.string.primary_mime_type) : StringResources.getString(context, R.string.secondary_mime_type));
                    // IS_PENDING is a column only from Android Q; 0 makes the entry visible right
                    // away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    }
                    // The new entry gets the item title as display name and the MIME type that
                    // matches the kind.
                    newFileUri = resolver.insert(mediaContentUri, values);
                    if (newFileUri != null) {
                        pfd = context.getContentResolver().openFileDescriptor(newFileUri, "w", null);
                        if (pfd != null) {
                            fos = new FileOutputStream(pfd.getFileDescriptor());
                            inputStream = new FileInputStream(input);
                            byte[] buf = new byte[10240];
                            int len;
                            while ((len = inputStream.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            input.delete();

                            // contentUri now wins in showCompleteNotification, which is called
                            // again below so the completion notification opens the media entry.
                            contentUri = newFileUri;
                            // Set true only for the secondary kind and false for primary.
                            item.secondaryInMediaStore = !primary;

                            if (primary) item.originUrl = newFileUri.toString();
                            else item.secondaryUrl = newFileUri.toString();

                            // The database path and the item's URL field now point at the media
                            // entry instead of the file.
                            DownloadDatabase.getInstance(context).updatePath(item, contentUri.toString());
                            showCompleteNotification();
                        }
                    }
                } catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) inputStream.close();
                    if (fos != null) fos.close();
                    if (pfd != null) pfd.close();
                }
            }

            // The scan targets input's path whether or not the MediaStore copy happened.
            new MediaScanner(context.getApplicationContext(), input);
        } catch (Exception | Error e) {
            e.printStackTrace();
            new MediaScanner(context.getApplicationContext(), input);
        }
    }

    /**
     * Tagging through TagWriter. A bitmap becomes PNG bytes. A matched TrackInfo supplies title,
     * album and artist; otherwise the item title fills all three.
     */
    public final void writeMetadata(File f, DownloadItem item, Bitmap bitmap, TrackInfo info) throws IOException {
        byte[] artData = null;

        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            artData = stream.toByteArray();
        }
        if (info != null && info.isMatched()) new TagWriter(context).writeTags(f.getAbsolutePath(), info.getSongTitle(), info.getAlbumName(), info.getArtistName(), artData, Constants.emptyText);
        else {
            new TagWriter(context).writeTags(f.getAbsolutePath(), item.title, item.title, item.title, artData, Constants.emptyText);
        }
    }

    /**
     * Tags the downloaded file, fetching artwork first when artwork is enabled and a thumbnail or
     * artwork URL exists, and ends with a finished status broadcast. tempFile is the temporary
     * copy of a document, or null for a plain file.
     */
    public final void finalizeDownload(File tempFile) {
        try {
            File target;
            if (tempFile != null) target = tempFile;
            else target = targetFile;

            if (NeededBeginningsDictionarycom.isArtworkEnabled(context) && (StringUtils.isNotEmpty(item.thumbnailUrl) || StringUtils.isNotEmpty(item.artworkUrl))) {
                sendStatusBroadcast(false, StringResources.getString(context, R.string.status_fetching_info));
                TrackInfo info = new TrackInfo(item.title, item.subtitle);
                sendStatusBroadcast(false, StringResources.getString(context, R.string.status_writing_tags));
                // Primary items ask formatUrl for 300 when on mobile data without the HD-on-mobile
                // setting, and for 1000 otherwise.
                if (primary) item.artworkUrl = info.formatUrl(isMobileConnected(context) && !NeededBeginningsDictionarycom.isHdOnMobileEnabled(context) ? 300 : 1000);

                // The test reduces to "artworkUrl is empty". Only then is the id-based fallback
                // URL built, and it is kept only if checkNotNotFound accepts it.
                if (!StringUtils.isNotEmpty(item.artworkUrl) && (StringUtils.isEmpty(item.artworkUrl) || (StringUtils.isNotEmpty(item.artworkUrl) && !item.artworkUrl.contains(StringResources.getString(context, R.string.artwork_url_marker))))) {
                    String fallbackUrl = String.format(StringResources.getString(context, R.string.artwork_url_format), item.id);
                    if (HttpClient.checkNotNotFound(fallbackUrl)) item.artworkUrl = fallbackUrl;
                }

                // Final copy of target so the callbacks can capture it.
                File outputFile = target;

                // Both callbacks move saving off the calling thread, then delete the temp file,
                // send the finished status and drop this target from DownloadQueueService.targets.
                Target artworkTarget = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        new Thread(() -> {
                            try { saveFile(context, outputFile, item, null, info, tempFile != null); }
                            catch (Exception ex) { ex.printStackTrace(); }
                            finally {
                                if (tempFile != null && tempFile.exists()) try { tempFile.delete(); } catch (Exception ex) { ex.printStackTrace(); }
                                // The finished message is the download_complete text only while
                                // bitrate is 0 or less, as when writeId3Tags did not set it;
                                // otherwise it is null.
                                sendStatusBroadcast(true, item.bitrate <= 0 ? StringResources.getString(context, R.string.download_complete) : null);
                            }
                            DownloadQueueService.targets.remove(Integer.valueOf(taskId));
                        }).start();
                        e.printStackTrace();
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        new Thread(() -> {
                            try { saveFile(context, outputFile, item, bitmap, info, tempFile != null); }
                            catch (Exception e) { e.printStackTrace(); }
                            finally {
                                if (tempFile != null && tempFile.exists()) try { tempFile.delete(); } catch (Exception ex) { ex.printStackTrace(); }
                                sendStatusBroadcast(true, item.bitrate <= 0 ? StringResources.getString(context, R.string.download_complete) : null);
                            }
                            DownloadQueueService.targets.remove(Integer.valueOf(taskId));
                        }).start();
                    }
                };

                // The artwork load is posted to the main thread's looper.
                new Handler(Looper.getMainLooper()).post(() -> loadArtwork(artworkTarget));
            } else {
                sendStatusBroadcast(false, StringResources.getString(context, R.string.status_fetching_info));
                TrackInfo info = new TrackInfo(item.title, item.subtitle);
                sendStatusBroadcast(false, StringResources.getString(context, R.string.status_writing_tags));
                try { saveFile(context, target, item, null, info, tempFile != null); }
                catch (Exception e) { e.printStackTrace(); }
                finally {
                    if (tempFile != null && tempFile.exists()) try { tempFile.delete(); } catch (Exception ex) { ex.printStackTrace(); }
                    sendStatusBroadcast(true, item.bitrate <= 0 ? StringResources.getString(context, R.string.download_complete) : null);
                }
            }

        } catch (Exception | Error e) {
            e.printStackTrace();
            new MediaScanner(context, targetFile);
        }
    }

    /**
     * Picasso holds a Target only weakly, so the map entry keeps it reachable until a callback
     * removes it. The artwork URL is loaded, or the thumbnail URL when artwork is empty.
     */
    private void loadArtwork(Target target) {
        DownloadQueueService.targets.put(taskId, target);
        Picasso.get().load(StringUtils.isEmpty(item.artworkUrl) ? item.thumbnailUrl : item.artworkUrl).into(target);
    }

    /**
     * Writes the ID3v2.4 title, album, artist, optional artwork and rating, commits them to the
     * file, reads the bitrate back into the item and broadcasts status 14.
     */
    public static void writeId3Tags(final Context context, File file, DownloadItem item, Bitmap bitmap, TrackInfo info) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException, CannotWriteException {
        TagOptionSingleton.getInstance().setAndroid(true);
        // UTF-16BE text in ID3v2.4. The frames below use the same encoding.
        TagOptionSingleton.getInstance().setId3v24UnicodeTextEncoding(TextEncoding.UTF_16BE);
        TagOptionSingleton.getInstance().setId3v24DefaultTextEncoding(TextEncoding.UTF_16BE);

        AudioFile f = AudioFileIO.read(file);
        // Format 0 keeps the file's existing tag when it is ID3v2.4; any other format or tag type
        // starts from an empty ID3v2.4 tag.
        Tag tag = item.format == 0 ? f.getTag() : new ID3v24Tag();

        if (!(tag instanceof ID3v24Tag)) tag = new ID3v24Tag();
        // Without a matched TrackInfo, the item title fills all three text frames; with a match,
        // its values are used.
        String substitute = info == null || !info.isMatched() ? item.title : null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageData = stream.toByteArray();
            // The artwork object comes from the audio file, and its data and MIME type are then
            // replaced by the PNG bytes; the old artwork field is deleted before the new one is
            // set.
            Artwork artwork = ArtworkFactory.createArtworkFromFile(file);
            artwork.setBinaryData(imageData);
            artwork.setMimeType(StringResources.getString(context, R.string.artwork_mime_type));
            tag.deleteArtworkField();
            tag.setField(artwork);
        }
        FrameBodyTIT2 titleBody = new FrameBodyTIT2(TextEncoding.UTF_16BE, substitute != null ? substitute : info.getSongTitle());
        ID3v24Frame title = new ID3v24Frame(titleBody.getIdentifier());
        title.setBody(titleBody);

        FrameBodyTALB albumBody = new FrameBodyTALB(TextEncoding.UTF_16BE, substitute != null ? substitute : info.getAlbumName());
        ID3v24Frame album = new ID3v24Frame(albumBody.getIdentifier());
        album.setBody(albumBody);

        FrameBodyTPE1 artistBody = new FrameBodyTPE1(TextEncoding.UTF_16BE, substitute != null ? substitute : info.getArtistName());
        ID3v24Frame artist = new ID3v24Frame(artistBody.getIdentifier());
        artist.setBody(artistBody);

        tag.setField(title);
        tag.setField(album);
        tag.setField(artist);

        tag.setField(FieldKey.BPM, f.getAudioHeader().getBitRate());

        // Write user rating on a 0-255 scale
        float rating = item.rating;
        if (rating > 0) {
            // e.g. rating 80 gives 204, and rating 100 gives 255. Anything above 100 lands beyond
            // 255 and is capped; a rating of 0 or below writes no field.
            int ratingValue = Math.round(rating * 2.55f);
            if (ratingValue > 255) ratingValue = 255;
            tag.setField(FieldKey.RATING, String.valueOf(ratingValue));
        }

        f.setTag(tag);
        f.commit();

        // Read after the commit; a positive value makes finalizeDownload send a null finished
        // message.
        item.bitrate = (int) f.getAudioHeader().getBitRateAsNumber();

        Intent reportIntent = new Intent(StringResources.getString(context, R.string.download_action));
        reportIntent.putExtra(StringResources.getString(context, R.string.extra_item), item);
        reportIntent.putExtra(StringResources.getString(context, R.string.extra_status), 14);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reportIntent);
    }

    /**
     * Status 17 or 18. Messages with finished=false mark the stages of fetching info and writing
     * tags; finished=true ends post-processing.
     */
    public void sendStatusBroadcast(boolean finished, String message) {
        Intent broadcaster = new Intent(StringResources.getString(context, R.string.download_action));
        broadcaster.putExtra(StringResources.getString(context, R.string.extra_item), item);
        broadcaster.putExtra(StringResources.getString(context, R.string.extra_finished), finished);
        broadcaster.putExtra(StringResources.getString(context, R.string.extra_message), message);
        broadcaster.putExtra(StringResources.getString(context, R.string.extra_status), primary ? 17 : 18);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcaster);
    }

    /**
     * Worker entry point. It resolves a URL, downloads, and then either post-processes the file or
     * reports the failure, retrying with new lookups while failures come before any progress.
     */
    @Override
    public void run() {
        // Must come first, since isStopped() and stop() use workerThread.
        setWorkerThread(Thread.currentThread());
        // Each task makes its own format at the start of its run.
        decimalFormat = new DecimalFormat(StringResources.getString(context, R.string.size_format_pattern));
        showStartingNotification();
        try {
            // getResult gives an earlier record for this item, or null, which the resume block
            // uses.
            resolver = new ConnectionAttempt(item, context, primary);
            DownloadItem result = resolver.getResult();

            // Direct mode downloads item.resolvedUrl into an unnumbered target and returns once
            // the transfer ends; the finally block still runs.
            if (AppInfoHolder.getInstance(context).directDownload) {
                url = item.resolvedUrl;
                targetFile = resolveTargetFile(item, true);
                startDownload();
                return;
            }

            // Try to resume an earlier unfinished download first
            if (result != null) {
                // The old history entry is removed before resuming, so a later report writes a
                // fresh one.
                DownloadDatabase.getInstance(context).deleteHistoryEntry(result);

                if (StringUtils.isNotEmpty(result.resolvedUrl)) {
                    url = result.resolvedUrl;

                    if (primary && StringUtils.isNotEmpty(result.originUrl)) {
                        if (result.originUrl.startsWith(StringResources.getString(context, R.string.document_uri_prefix)))
                            documentFile = DocumentFile.fromSingleUri(context, Uri.parse(result.originUrl));
                        // targetFile is set even from a document URI string; a non-null value is
                        // what starts the resume below.
                        targetFile = new File(result.originUrl);
                        item.originUrl = result.originUrl;
                    } else if (!primary && StringUtils.isNotEmpty(result.secondaryUrl)) {
                        if (result.secondaryUrl.startsWith(StringResources.getString(context, R.string.document_uri_prefix)))
                            documentFile = DocumentFile.fromSingleUri(context, Uri.parse(result.secondaryUrl));
                        targetFile = new File(result.secondaryUrl);
                        item.secondaryUrl = result.secondaryUrl;
                    }

                    if (targetFile != null) {
                        // Restores the earlier byte counts; startDownload's callbacks overwrite
                        // them once the transfer runs.
                        downloadedBytes = result.downloadedBytes;
                        fileSize = result.fileSize;
                        startDownload();
                        if (error != null) error.printStackTrace();

                        // Success goes on to post-processing, while each later branch below either
                        // reports and returns or falls through to a fresh lookup.
                        if (!cancelled && error == null) {
                            copyFromUri();
                            return;
                        } else if (cancelled) {
                            // Cancellation here covers both stop() and cancel(); the guard in
                            // reportResult ignores this call when the listener already reported.
                            reportResult(null);
                            return;
                        } else if (error.getClass() == InterruptedException.class || error.getClass() == InterruptedIOException.class) {
                            // The class checks are exact, so subclasses such as a socket timeout
                            // do not match here and fall to the network checks.
                            reportResult(null);
                            return;
                        } else if (!isWifiConnected(context) && !isMobileConnected(context)) {
                            // With neither Wi-Fi nor mobile active, the resume ends with a network
                            // error instead of a new lookup.
                            reportResult(StringResources.getString(context, R.string.error_network) + StringResources.getString(context, R.string.error_details_prefix) + Constants.separator + StringResources.getString(context, R.string.error_no_connection));
                            return;
                        } else if (lastProgress == 0 && (error instanceof ServerCanceledException || error instanceof ProtocolException || error instanceof SSLException)) {
                            // A server cancel, protocol or SSL error before any progress clears
                            // the resume data and falls through to a fresh lookup.
                            cleanupPartial();
                        } else {
                            // I/O errors, including the checkTimeout error, and the other listed
                            // class end the resume with a network error naming the class.
                            if (error instanceof IOException || error instanceof m.g.a.a.t.e.i.g.a_2) {
                                reportResult(StringResources.getString(context, R.string.error_network) + StringResources.getString(context, R.string.error_details_prefix) + Constants.separator + error.getClass().getSimpleName());
                                return;
                            } else {
                                // Anything else, such as a content-type mismatch, discards the
                                // partial data and moves on to a fresh lookup.
                                if (retryPending) {
                                    retryPending = false;
                                    url = null;
                                }
                                cleanupPartial();
                            }
                        }
                    }
                }
            }

            // A resume that did not return leaves old targets and counts behind, so they are
            // cleared before the loop.
            if (result != null) {
                reset();
            }

            showStartingNotification();

            // Each pass looks up a URL if none is set, picks a target and downloads. It then
            // either returns through copyFromUri or reportResult, or clears url so the next pass
            // looks up another source.
            while (true) {
                // A stop request ends the task as cancelled before another lookup or download.
                if (isStopped()) { reportResult(null); return; }

                try {
                    if (primary) {
                        // A forced format that differs from the current one drops the resolved
                        // URL.
                        if (item.forcedFormat >= 0 && item.format != item.forcedFormat) {
                            item.resolvedUrl = null;
                        }

                        // Both branches read url from item.resolvedUrl, so the lookup must leave
                        // the URL there.
                        if (StringUtils.isEmpty(url)) {
                            resolver.connect(false);
                            url = item.resolvedUrl;
                        } else url = item.resolvedUrl;
                        targetFile = resolveTargetFile(item, false);
                    } else {
                        if (StringUtils.isEmpty(url)) {
                            // The secondary lookup gets the quality and the current network kind,
                            // and its URL is read from item.alternateUrl.
                            resolver.tryStages(item.quality, isWifiConnected(context), isMobileConnected(context));
                            url = item.alternateUrl;
                        } else url = item.alternateUrl;
                        targetFile = resolveTargetFile(item, false);
                    }
                } catch (ServiceException | m.g.a.a.n.e | InterruptedException | InterruptedIOException e) {
                    // Lookup failures of these kinds, including interruption, end the task with
                    // their message.
                    setError(e);
                    reportResult(error.getMessage());
                    return;
                }

                startDownload();
                if (error != null) error.printStackTrace();
                // Success and cancellation end the task at once, whatever the progress.
                if (!cancelled && error == null) {
                    copyFromUri();
                    return;
                } else if (cancelled) {
                    reportResult(null);
                    return;
                } else if (item.forcedFormat >= 0) {
                    // With a forced format there is no fallback: any error is reported as it
                    // stands.
                    reportResult(error.getMessage());
                    return;
                } else if (error.getClass() == InterruptedException.class || error.getClass() == InterruptedIOException.class) {
                    // Exact class checks, as in the resume block: only these two interruption
                    // classes end as a plain cancel.
                    reportResult(null);
                    return;
                }
                // e.g. a stall after some bytes arrived ends with a network error, while the same
                // stall before any byte clears url so the next pass looks up again.
                if (error instanceof IOException || error instanceof m.g.a.a.t.e.i.g.a_2) {
                    if (lastProgress > 0) {
                        reportResult(StringResources.getString(context, R.string.error_network) + StringResources.getString(context, R.string.error_details_prefix) + Constants.separator + error.getClass().getSimpleName());
                        return;
                    } else url = null;
                } else if (retryPending) {
                    // Content-type mismatch: the flag is cleared, and the next pass fetches a new
                    // URL.
                    retryPending = false;
                    url = null;
                } else if (lastProgress > 0) {
                    // Other errors after progress are final; before progress they lead to a new
                    // lookup.
                    reportResult(error.getMessage());
                    return;
                } else url = null;
            }

        } catch (Exception e) {
            // Any other exception escaping the steps above ends the task with a report of its
            // message.
            setError(e);
            reportResult(e.getMessage());
        } finally {
            // Acts only with an error set and info kept from a completed transfer.
            savePartialInfo();
            if (error != null) try {
                // contains() checks only that the preference key exists, whatever its value. The
                // report wraps the item's diagnostics text.
                if (PreferenceManager.getDefaultSharedPreferences(context).contains(StringResources.getString(context, R.string.pref_report_errors)))
                    ACRA.getErrorReporter().handleSilentException(new Exception(item.diagnostics.toString()));
            } catch (Exception | Error ex) { ex.printStackTrace(); }
            // Dropping the reference means a later stop() sets the flag without interrupting this
            // thread.
            setWorkerThread(null);
        }
    }
}
