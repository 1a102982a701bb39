/*
 * Runs whole downloads through DownloadQueueService against the local site server and checks the
 * outcome from several sides. These are the status broadcasts captured by record, the tags inside
 * the stored file, the database paths, the media scanner, the completion notification and the next
 * service start. Each test starts the service with a command intent, waits in run for a final
 * status, and then inspects the item that broadcast carries. Two tests hook OkDownload's monitor
 * to stall or stop the transfer just as it begins.
 */
package app.connect.probe;

import static app.connect.probe.OnlineTestSupport.command;
import static app.connect.probe.OnlineTestSupport.record;
import static app.connect.probe.OnlineTestSupport.status;
import static app.connect.probe.OnlineTestSupport.video;
import static app.connect.probe.OnlineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.liulishuo.okdownload.DownloadMonitor;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.obravel.sounds.DownloadQueueService;
import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

/** One download run by the download service's task, from the link lookup to the tagged, scanned file. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    /** Starts the download the way the screens do and waits for the task's last status. */
    private static Intent run(Context ctx, List<Intent> got, Intent command, int last) throws Exception {
        // A fresh service instance for each run; onStartCommand is called directly with start id
        // 1.
        DownloadQueueService service = Robolectric.buildService(DownloadQueueService.class).create().get();
        service.onStartCommand(command, 0, 1);
        // A status of 17 or above only counts once the broadcast also carries extra_finished true,
        // so an earlier broadcast with the same status does not end the wait. The 60 seconds cover
        // the link lookup plus the transfer.
        waitFor(() -> got.stream().anyMatch(i -> status(ctx, i) == last
                && (last < 17 || i.getBooleanExtra(ctx.getString(R.string.extra_finished), false))), 60);
        // Waiting for the shared executor to go idle keeps this task from still running when the
        // next test starts.
        waitFor(() -> DownloadQueueService.executor.getActiveCount() == 0, 10);
        // reduce keeps the last matching broadcast, so the returned intent is the final report
        // with that status.
        return got.stream().filter(i -> status(ctx, i) == last).reduce((a, b) -> b).get();
    }

    /** A local copy of a media-store file. */
    private static File copy(Context ctx, String uri, String name) throws Exception {
        // The copy goes into the cache directory under the given name, and Files.copy fails if
        // that name already exists there.
        File f = new File(ctx.getCacheDir(), name);
        // left open: closing a descriptor needs java.io opened to Robolectric on this JDK
        ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
        Files.copy(new FileInputStream(pfd.getFileDescriptor()), f.toPath());
        return f;
    }

    private static int nextServiceCommand(Context ctx) {
        // Reads the next service start recorded by Robolectric's application shadow; a missing
        // command extra reads as 0.
        Intent sent = shadowOf((Application) ctx).getNextStartedService();
        return sent.getIntExtra(ctx.getString(R.string.extra_command), 0);
    }

    @Test
    public void audioLinkFromTheSavedStageOrderIsDownloadedTaggedAndScanned() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        // Stage 2 comes first in the saved order, so the item should finish with format 2 and
        // stage 2's success count raised.
        NeededBeginningsDictionarycom.saveOrder(ctx, new int[]{2, 3, 1, 0, 4});
        List<Intent> got = record(ctx);

        DownloadItem item = (DownloadItem) run(ctx, got, command(ctx, 1, video("dtAudio0001")), 17).getSerializableExtra(ctx.getString(R.string.extra_item));

        assertEquals(2, item.format);
        // Status 3 must appear somewhere among the broadcasts before the final one.
        assertTrue(got.stream().anyMatch(i -> status(ctx, i) == 3));
        assertTrue(item.originUrl.startsWith("content://media/"));
        // The tags are read from a local copy because the stored file is only reachable through
        // its media-store URI.
        Tag tag = AudioFileIO.read(copy(ctx, item.originUrl, "tagged.mp3")).getTag();
        assertTrue(tag.getFirst(FieldKey.TITLE).length() > 0);
        assertNotNull(tag.getFirstArtwork());
        assertEquals(item.originUrl, DownloadDatabase.getInstance(ctx).getPaths(item.id)[0]);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(p -> p.endsWith(".mp3")));
        assertTrue(UsageStats.getInstance().correctCounts.get(2) > 0);
        // The completion notification is posted under the item's downloadId.
        Notification done = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(item.downloadId);
        assertEquals(ctx.getString(R.string.download_complete), shadowOf(done).getContentText());
        assertEquals(5, nextServiceCommand(ctx));
    }

    @Test
    public void unfinishedVideoResumesFromHistoryAndGetsMp4Tags() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        List<Intent> got = record(ctx);
        DownloadItem item = video("dtVideo0001");
        File partial = new File(NeededBeginningsDictionarycom.getDownloadFolder(ctx), "partial.mp4");
        partial.getParentFile().mkdirs();
        // A kind-0 history row with 1000 bytes counted and a saved 360p link, pointing at a file
        // in the download folder, is what the video command should pick up.
        DownloadDatabase.getInstance(ctx).saveHistoryEntry(item.id, partial.getPath(), item.title, 0, 0, 1000,
                "http://127.0.0.1:8765/media/dtVideo0001-360p.mp4", null);

        // Uses command 2 and final status 18, where the audio tests use command 1 and status 17.
        item = (DownloadItem) run(ctx, got, command(ctx, 2, item), 18).getSerializableExtra(ctx.getString(R.string.extra_item));

        assertNull(item.alternateUrl);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(partial.getPath()));
        // Finishing removes the kind-0 history row for this id.
        assertNull(DownloadDatabase.getInstance(ctx).findHistoryEntry(item.id, false));
        // ©nam under moov/udta/meta/ilst is the MP4 title atom, and a non-empty value shows that
        // the video was tagged.
        AppleNameBox name = (AppleNameBox) Path.getPath(new IsoFile(copy(ctx, item.secondaryUrl, "tagged.mp4").getPath()), "moov/udta/meta/ilst/©nam");
        assertTrue(name.getValue().length() > 0);
        assertEquals(6, nextServiceCommand(ctx));
    }

    @Test
    public void failingStagesEndWithAResultAndItsMessage() throws Exception {
        // No server is started, so every lookup stage fails and the run ends at status 7 with the
        // no-link message.
        Context ctx = OnlineTestSupport.online(false);
        List<Intent> got = record(ctx);

        Intent result = run(ctx, got, command(ctx, 1, video("dtFailed001")), 7);

        assertEquals(ctx.getString(R.string.error_no_link), result.getStringExtra(ctx.getString(R.string.extra_error_message)));
        assertEquals(7, nextServiceCommand(ctx));
    }

    @Test
    public void fileThatCannotBeStoredFailsInsteadOfFinishing() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        // Zero free and available blocks on the root path leave no room for the file.
        ShadowStatFs.registerStats("/", 100000, 0, 0);
        List<Intent> got = record(ctx);

        // Sets the extra keyed by R.string.NationalSwitchingAgency to 4. The run must end at
        // status 7 with an error message and never broadcast 5 or 17.
        Intent result = run(ctx, got, command(ctx, 1, video("dtNoSpace01")).putExtra(ctx.getString(R.string.NationalSwitchingAgency), 4), 7);

        assertNotNull(result.getStringExtra(ctx.getString(R.string.extra_error_message)));
        assertFalse(got.stream().anyMatch(i -> status(ctx, i) == 5 || status(ctx, i) == 17));
    }

    @Test
    public void completeNotificationOpensTheMediaEntry() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        DownloadItem item = (DownloadItem) run(ctx, record(ctx), command(ctx, 1, video("dtNotify001")), 17).getSerializableExtra(ctx.getString(R.string.extra_item));

        Notification done = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(item.downloadId);
        assertEquals(item.originUrl, shadowOf(done.contentIntent).getSavedIntent().getData().toString());
    }

    /** A task writing into a storage folder's document opens that document when done. */
    @Test
    public void completeNotificationOfADocumentOpensTheDocument() {
        Context ctx = RuntimeEnvironment.getApplication();
        DownloadItem item = video("dtDocument1");
        // Builds a task directly, without the service, and gives it a document inside a
        // storage-tree folder plus a target path. showCompleteNotification alone must make the
        // notification open that document's URI.
        DownloadTask task = new DownloadTask(item, true, ctx, 1);
        Uri document = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic/document/primary%3AMusic%2Fa.mp3");
        task.documentFile = DocumentFile.fromSingleUri(ctx, document);
        task.targetFile = new File("content://com.android.externalstorage.documents/tree/primary%3AMusic/a.mp3");

        task.showCompleteNotification();

        Notification done = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(item.downloadId);
        assertEquals(document, shadowOf(done.contentIntent).getSavedIntent().getData());
    }

    @Test
    public void stalledTransferGoesOnToTheNextServerAndReportsOnce() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        List<Intent> got = record(ctx);
        // The monitor is set on OkDownload's shared instance, so its callbacks fire for the
        // transfers of this test.
        OkDownload.with().setMonitor(new DownloadMonitor() {
            boolean stalled;
            public void taskStart(com.liulishuo.okdownload.DownloadTask t) {}
            public void taskDownloadFromBreakpoint(com.liulishuo.okdownload.DownloadTask t, BreakpointInfo i) {}
            public void taskEnd(com.liulishuo.okdownload.DownloadTask t, EndCause c, Exception e) {}
            /** The first transfer stalls once connected; its last data is dated a minute back. */
            public void taskDownloadFromBeginning(com.liulishuo.okdownload.DownloadTask t, BreakpointInfo i, ResumeFailedCause c) {
                // Takes the one task the service holds in activeDownloads.
                DownloadTask task = DownloadQueueService.activeDownloads.values().iterator().next();
                // Keeps resetting lastActivityTime to 0 every 10 ms until the task marks itself
                // timedOut. stalled then stays true, so any later transfer runs normally.
                for (; !stalled && !task.timedOut; LockSupport.parkNanos(10000000)) task.lastActivityTime = 0;
                stalled = true;
            }
        });

        run(ctx, got, command(ctx, 1, video("dtStalled01")), 17);

        // Exactly one broadcast of status 5 or 7 is expected: the stalled attempt moves on to the
        // next server without a report of its own.
        assertEquals(1, got.stream().filter(i -> status(ctx, i) == 5 || status(ctx, i) == 7).count());
    }

    /** A task stopped while its transfer starts cancels the transfer instead of fetching the whole file. */
    @Test
    public void stoppedTransferIsCancelled() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        List<Intent> got = record(ctx);
        DownloadTask[] stopped = new DownloadTask[1];
        OkDownload.with().setMonitor(new DownloadMonitor() {
            public void taskStart(com.liulishuo.okdownload.DownloadTask t) {}
            public void taskDownloadFromBreakpoint(com.liulishuo.okdownload.DownloadTask t, BreakpointInfo i) {}
            public void taskEnd(com.liulishuo.okdownload.DownloadTask t, EndCause c, Exception e) {}
            public void taskDownloadFromBeginning(com.liulishuo.okdownload.DownloadTask t, BreakpointInfo i, ResumeFailedCause c) {
                // stop is called from inside the transfer's start callback, and the one-second
                // park gives the transfer time in which it could otherwise fetch data.
                stopped[0] = DownloadQueueService.activeDownloads.values().iterator().next();
                stopped[0].stop();
                LockSupport.parkNanos(1000000000L);
            }
        });

        Intent result = run(ctx, got, command(ctx, 1, video("dtStopped01")), 7);

        assertEquals(ctx.getString(R.string.error_cancelled), result.getStringExtra(ctx.getString(R.string.extra_error_message)));
        // The target file holds no bytes, so the cancelled transfer wrote nothing.
        assertEquals(0, stopped[0].targetFile.length());
    }
}
