/*
 * Robolectric tests that click and long-click the buttons of the first rows in the home screen's
 * result list, then check the service intent each action starts. Download buttons must start
 * DownloadQueueService with an int command extra and the row's DownloadItem. Play buttons must
 * start PlaybackService with a String command and leave row 0's item first in
 * PlaybackService.tracks. Status broadcasts sent through LocalBroadcastManager change what the
 * same row's buttons send. The helpers at the end build those broadcasts, tap entries in list
 * dialogs and check the resulting intents.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.connect.probe.DownloadItem;

/** The buttons of a result row and what they send. */
public class ResultRowTest extends HomeTestBase {

    /**
     * Short aliases for view ids inside a row. The tests tell them apart only by the intent or
     * dialog that each click produces.
     */
    static final int RING = R.id.consectexcerptschanneldeviceswhat, ALARM = R.id.truetonecharacteristicsyourtechnology,
            NOTIFY = R.id.sampledbinaryrecipient, CONTACT = R.id.vibrationwhendisconnectwrotedistinguish,
            SMS = R.id.songanaloguepracticesbut, SET_AS = R.id.ottproblemformatsgenerically, PLAY = R.id.songsfactsubcycle;

    @Test
    public void downloadAudioStartsQueue() throws Exception {
        startWithRows();
        rowView(0, RING).performClick();
        assertDownload(nextService(), 1);
    }

    /** Where files go to the app's own folder, the download waits behind a 10 s notice. */
    @Test
    public void privateFolderDownloadWaitsForNotice() throws Exception {
        startWithRows();
        home.usingAppStorage = true;
        rowView(0, RING).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextService());
        // Idling the main looper for 12 s covers the 10 s countdown with margin. After that the
        // notice must be closed and the download intent must have been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertDownload(nextService(), 1);
    }

    /** The notice's countdown ends with the screen that shows it. */
    @Test
    public void noticeCountdownEndsWithTheScreen() throws Exception {
        startWithRows();
        home.usingAppStorage = true;
        rowView(0, RING).performClick();
        // The activity is destroyed before the clock advances. The pending countdown must go with
        // it, so no service starts after the same 12 s.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(nextService());
    }

    /** Live items are not downloaded. */
    @Test
    public void liveItemOnlyGetsNotice() throws Exception {
        startWithRows();
        // Appending that string to row 0's title is the only change that makes this row take the
        // notice-only path.
        rows().getItem(0).title += " " + str(R.string.OftenKwsUcan);
        rowView(0, RING).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextService());
    }

    @Test
    public void serverPickedByLongPress() throws Exception {
        startWithRows();
        // A long press opens a list dialog. pick(4) taps its fifth entry, and that index 4 must
        // reach the download intent unchanged as an int extra.
        rowView(0, RING).performLongClick();
        pick(4);
        Intent download = nextService();
        assertDownload(download, 1);
        assertEquals(4, download.getIntExtra(str(R.string.NationalSwitchingAgency), -1));
    }

    /** A queued audio download cancels; a finished one plays its file. */
    @Test
    public void audioCancelAndPlay() throws Exception {
        startWithRows();
        // After a status broadcast of 1 for row 0's item, the ALARM button must send command 9
        // with the same item.
        status(1, rows().getItem(0));
        rowView(0, ALARM).performClick();
        assertDownload(nextService(), 9);

        // A copy of the row item is broadcast with a local originUrl and status 5. The play intent
        // must queue that copy, so tracks.get(0) carries the given path and streaming stays false.
        DownloadItem done = new DownloadItem(rows().getItem(0));
        done.originUrl = "/music/a.mp3";
        status(5, done);
        rowView(0, NOTIFY).performClick();
        assertPlay(nextService(), PlaybackService.playAction);
        assertEquals("/music/a.mp3", PlaybackService.tracks.get(0).originUrl);
        assertFalse(PlaybackService.streaming);
    }

    @Test
    public void videoDownloadAndQuality() throws Exception {
        startWithRows();
        rowView(0, CONTACT).performClick();
        assertDownload(nextService(), 2);

        rowView(0, CONTACT).performLongClick();
        pick(1);
        Intent download = nextService();
        assertDownload(download, 2);
        // Index 1 of the video long-press list must map to a quality extra of 720. The default of
        // 0 makes a missing extra fail the check.
        assertEquals(720, download.getIntExtra(str(R.string.NumbersInputAmericaNoteRooting), 0));
    }

    @Test
    public void videoCancelAndPlay() throws Exception {
        startWithRows();
        // Status 2 for row 0 makes the SMS button send command 10.
        status(2, rows().getItem(0));
        rowView(0, SMS).performClick();
        assertDownload(nextService(), 10);

        // Same flow as the audio case, but status 6 with secondaryUrl set. The SET_AS button must
        // then ask for the video action with that path.
        DownloadItem done = new DownloadItem(rows().getItem(0));
        done.secondaryUrl = "/movies/a.mp4";
        status(6, done);
        rowView(0, SET_AS).performClick();
        assertPlay(nextService(), PlaybackService.playVideoAction);
        assertEquals("/movies/a.mp4", PlaybackService.tracks.get(0).secondaryUrl);
    }

    /** A tap streams the audio, a second tap pauses and the row stops showing as playing. */
    @Test
    public void streamAudioAndPause() throws Exception {
        startWithRows();
        rowView(0, PLAY).performClick();
        assertPlay(nextService(), PlaybackService.playAction);
        assertTrue(PlaybackService.streaming);
        assertTrue(rows().getItem(0).playing);
        // settle lets the activity title catch up, so that it shows the playing row's title.
        settle();
        assertEquals(rows().getItem(0).title, home.getTitle().toString());

        // The second tap on the same row must clear the mark and start no service, so nextService
        // returns null.
        rowView(0, PLAY).performClick();
        assertFalse(rows().getItem(0).playing);
        assertNull(nextService());
    }

    /** Playing another row takes the playing mark from the first. */
    @Test
    public void otherRowTakesOverPlaying() throws Exception {
        startWithRows();
        rowView(0, PLAY).performClick();
        // Tapping a second row must leave only that row marked, so the playing mark is held by one
        // row at a time.
        rowView(1, PLAY).performClick();
        assertFalse(rows().getItem(0).playing);
        assertTrue(rows().getItem(1).playing);
    }

    @Test
    public void longPressStreamsVideo() throws Exception {
        startWithRows();
        // A long press on the same play button asks for the video action and still streams.
        rowView(0, PLAY).performLongClick();
        assertPlay(nextService(), PlaybackService.playVideoAction);
        assertTrue(PlaybackService.streaming);
    }

    @Test
    public void thumbnailShowsLyrics() throws Exception {
        startWithRows();
        rowView(0, R.id.believedseoemail).performClick();
        // The lyrics dialog appears asynchronously, so the test polls for it before reading the
        // dialog's standard message view for non-blank text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView lyrics = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(lyrics.getText().toString().trim().length() > 0);
    }

    /**
     * Builds the status broadcast from the action and extra keys in string resources. It sends it
     * locally, then settles so the activity has handled it before the next click.
     */
    void status(int status, DownloadItem item) throws InterruptedException {
        Intent intent = new Intent(str(R.string.download_action)).putExtra(str(R.string.extra_status), status)
                .putExtra(str(R.string.extra_item), item);
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        settle();
    }

    /**
     * Taps entry which in the latest dialog's list, passing a null view and using the position as
     * the id. The latest dialog must be an AppCompat AlertDialog with a list.
     */
    void pick(int which) {
        Dialog picker = ShadowDialog.getLatestDialog();
        ((AlertDialog) picker).getListView().performItemClick(null, which, which);
    }

    /**
     * Checks the target class, the int command under the shared command key (0 if absent) and that
     * the attached DownloadItem has row 0's id. The intent must be non-null.
     */
    void assertDownload(Intent intent, int command) {
        assertEquals(DownloadQueueService.class.getName(), intent.getComponent().getClassName());
        assertEquals(command, intent.getIntExtra(str(R.string.OhmsYourPda), 0));
        assertEquals(rows().getItem(0).id, ((DownloadItem) intent.getSerializableExtra(str(R.string.OftenAuthoritySenseSoftbankAndy))).id);
    }

    /**
     * Reads the command under the same key as downloads, but as a String. It also checks
     * PlaybackService's static track list, which the click must have filled.
     */
    void assertPlay(Intent intent, String command) {
        assertEquals(PlaybackService.class.getName(), intent.getComponent().getClassName());
        assertEquals(command, intent.getStringExtra(str(R.string.OhmsYourPda)));
        assertEquals(rows().getItem(0).id, PlaybackService.tracks.get(0).id);
    }
}
