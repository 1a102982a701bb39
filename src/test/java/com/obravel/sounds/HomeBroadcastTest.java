/*
 * Sends download and player broadcasts through LocalBroadcastManager to a started HomeActivity,
 * then checks the search-result rows, the first row of the downloads list, the title and the
 * views. HomeTestBase starts the activity online and waits for result rows. The tests also cover
 * the update download, re-enabling a stage and the video view. sendBroadcastSync delivers on the
 * calling thread, so the data can be checked right after each send, but laid-out views need settle
 * first.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.connect.probe.DownloadItem;
import app.connect.probe.RingtoneListFragment;
import standin.SiteServer;

/** The host passes the download and player broadcasts on to the search results and the downloads list. */
public class HomeBroadcastTest extends HomeTestBase {

    @Test
    public void downloadStatusReachesBothLists() throws Exception {
        startWithRows();
        // row is the adapter's own item, checked for changes; sent is built from it and travels in
        // the broadcasts.
        DownloadItem row = rows().getItem(0), sent = new DownloadItem(row);

        // Status 11 marks the row as downloading and puts a pending row into the downloads list.
        send(download(11, sent));
        assertTrue(row.downloading);
        assertEquals(str(R.string.status_pending), listRow().status);

        // Status 3 carries no item; id, notification id, progress and size text come as separate
        // extras.
        send(download(3, null).putExtra(str(R.string.extra_id), row.id).putExtra(str(R.string.extra_notification_id), row.downloadId)
                .putExtra(str(R.string.extra_progress), 40).putExtra(str(R.string.extra_size_text), "1/2"));
        assertEquals(40, row.downloadProgress);
        assertEquals(40, listRow().progress);
        assertTrue(listRow().status.endsWith("1/2"));
        // The progress bar changes only after the main looper runs the adapter update.
        settle();
        assertEquals(40, ((ProgressBar) rowView(0, R.id.fewtrackingpermanentgsmdenso)).getProgress());

        sent.errorMessage = "refused";
        // Status 7 with an error message ends the download, and the message becomes the list row's
        // status.
        send(download(7, sent));
        assertFalse(row.downloading);
        assertEquals("refused", listRow().status);

        sent.originUrl = "/music/a.mp3";
        // Status 5 marks the row downloaded, sets progress to 100 and copies the origin url into
        // the list row.
        send(download(5, sent));
        assertTrue(row.downloaded);
        assertEquals(100, listRow().progress);
        assertEquals(str(R.string.status_completed), listRow().status);
        assertEquals("/music/a.mp3", listRow().originUrl);
    }

    @Test
    public void playerStatusReachesResults() throws Exception {
        startWithRows();
        // Command 101 with a string value sets the activity's title.
        send(player(101).putExtra(str(R.string.extra_value), "Now playing"));
        assertEquals("Now playing", home.getTitle().toString());

        // Tapping the row's play view makes row 0 the current row, so the 102 commands below set
        // its playing flag.
        rowView(0, R.id.songsfactsubcycle).performClick();
        send(player(102).putExtra(str(R.string.extra_value), true));
        assertTrue(rows().getItem(0).playing);
        send(player(102).putExtra(str(R.string.extra_value), false));
        assertFalse(rows().getItem(0).playing);

        rowView(1, R.id.songsfactsubcycle).performClick();
        // Command 15 carrying row 1's id leaves that row not playing.
        send(player(15).putExtra(str(R.string.extra_track), new DownloadItem(rows().getItem(1).id)));
        assertFalse(rows().getItem(1).playing);
    }

    /** A newer remote version is downloaded, then handed to the package installer. */
    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // A remote number above the installed one triggers the update; the finally block puts back
        // 209 so later tests see no update.
        SiteServer.remoteNumber = 240;
        try {
            start(new Intent(ctx, HomeActivity.class), true);
            // Waits until the next started service is FileDownloadService.
            waitFor(() -> {
                Intent service = nextService();
                return service != null && FileDownloadService.class.getName().equals(service.getComponent().getClassName());
            });
        } finally {
            SiteServer.remoteNumber = 209;
        }
        // Status 7361 with no item leads to the install intent.
        send(download(7361, null));
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(str(R.string.update_mime_type), install.getType());
        // The read grant lets the installer open the downloaded file through its uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** A disabled stage that passes the start self-test is enabled again. */
    @Test
    public void stagePassingItsTestIsEnabled() throws Exception {
        // The first stage in the saved order is added to the disabled list; a start that passes
        // its test removes it.
        int stage = NeededBeginningsDictionarycom.loadOrder(ctx)[0];
        NeededBeginningsDictionarycom.toggleIdInList(ctx, stage, true);
        start(new Intent(ctx, HomeActivity.class), true);
        waitFor(() -> !NeededBeginningsDictionarycom.loadIdList(ctx).contains(stage));
    }

    /** PLAYVIDEO (the downloads list's fallback) shows the picture; the service's end hides it. */
    @Test
    public void videoModeShowsTheVideoView() throws Exception {
        start(new Intent(ctx, HomeActivity.class), false);
        // tracks is static and is read when the command arrives, so it is set before the service
        // starts.
        PlaybackService.tracks = new ArrayList<>(Collections.singletonList(new DownloadItem("aaaaaaaaaaa")));
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, new Intent(ctx, PlaybackService.class)
                .putExtra(str(R.string.extra_command), PlaybackService.playVideoAction)).create().startCommand(0, 1);
        settle();
        PlayerView view = home.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertSame(PlaybackService.player, view.getPlayer());
        // Destroying the service hides the video view again.
        service.destroy();
        settle();
        assertEquals(View.GONE, view.getVisibility());
    }

    /**
     * The first item of the downloads fragment's adapter.
     */
    DownloadItem listRow() {
        RingtoneListFragment list = (RingtoneListFragment) home.getSupportFragmentManager().findFragmentById(R.id.downloads_fragment);
        return list.adapter.items.get(0);
    }

    /**
     * A download broadcast with the given status; the item may be null.
     */
    Intent download(int status, DownloadItem item) {
        return new Intent(str(R.string.download_action)).putExtra(str(R.string.extra_status), status).putExtra(str(R.string.extra_item), item);
    }

    Intent player(int command) {
        return new Intent(str(R.string.player_broadcast_action)).putExtra(str(R.string.extra_command), command);
    }

    /**
     * Delivered synchronously on this thread.
     */
    void send(Intent intent) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(intent);
    }
}
