/*
 * Drives the downloads screen inside HomeActivity. setUp saves one secondary and one primary entry
 * backed by real one-byte files, opens the downloads menu and waits for both rows to be bound. The
 * tests then act on the rows and read the results through the service and activity starts
 * Robolectric records, the dialogs, the adapter count and the database. Because setUp drains the
 * recorded starts, each command() or getNextStartedService call sees only what the test itself
 * triggered.
 */
package app.connect.probe;

import static app.connect.probe.OnlineTestSupport.record;
import static app.connect.probe.OnlineTestSupport.status;
import static app.connect.probe.OnlineTestSupport.video;
import static app.connect.probe.OnlineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obravel.sounds.DownloadQueueService;
import com.obravel.sounds.HomeActivity;
import com.obravel.sounds.PlaybackService;
import com.obravel.sounds.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The downloads list, its live rows and the actions of its rows. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity host;
    private RingtoneListFragment list;
    private File song, clip;

    @Before
    public void setUp() throws Exception {
        // The shared database is cleared so that only the two entries saved here appear.
        DownloadDatabase db = DownloadDatabase.getInstance(app);
        db.clearEntries();
        song = file("Song A.mp3");
        clip = file("Clip B.mp4");
        // The clip is saved first, as a secondary path. Even so, listsSavedAboveActive expects the
        // song, saved second as a primary path, at row 0.
        db.saveSecondaryPath("rlfClipBBBB", clip.getPath(), "Clip B");
        db.savePrimaryPath("rlfSongAAAA", song.getPath(), "Song A");
        host = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(host).clickMenuItem(R.id.menu_downloads);
        list = (RingtoneListFragment) host.getSupportFragmentManager().findFragmentById(R.id.downloads_fragment);
        // Row 1 must be bound, not just counted, before the tests read views from it.
        waitFor(() -> list.adapter.getItemCount() == 2 && row(1) != null, 10);
        while (shadowOf(app).getNextStartedService() != null) ;
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    @After
    public void tearDown() throws Exception {
        // useInternalPlayer is static and one test sets it, so it is reset after each test.
        Constants.useInternalPlayer = false;
    }

    private File file(String name) throws Exception {
        File f = new File(app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // One byte is written, so the file exists with content for the delete and share
            // actions.
            out.write(1);
        }
        return f;
    }

    private RingtoneListFragment.RingtoneAdapter.ItemHolder row(int position) {
        // Returns null while the row at that position is not laid out.
        return (RingtoneListFragment.RingtoneAdapter.ItemHolder) list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private String text(int position, int view) throws Exception {
        // Waits until no adapter updates are pending, so the text read belongs to the current item
        // at that position.
        waitFor(() -> row(position) != null && !list.recyclerView.hasPendingAdapterUpdates(), 5);
        return ((TextView) row(position).itemView.findViewById(view)).getText().toString();
    }

    private Intent command() {
        Intent sent = shadowOf(app).getNextStartedService();
        // Fails if the next start went to a service other than DownloadQueueService.
        assertEquals(DownloadQueueService.class.getName(), sent.getComponent().getClassName());
        return sent;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the test
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSavedAboveActive() throws Exception {
        assertEquals("Song A", text(0, R.id.title_view));
        assertEquals("Clip B", text(1, R.id.title_view));
    }

    @Test
    public void reloadChangesTheListOnTheMainThread() throws Exception {
        DownloadDatabase db = DownloadDatabase.getInstance(app);
        db.deleteOrigin("rlfSongAAAA");
        // setItems is called from a plain thread. The count stays at 2 until the main looper runs,
        // then drops to 1 because only the clip row is left.
        Thread reload = new Thread(() -> list.adapter.setItems(db.getSecondaryItems(), db.getOriginItems(), true));
        reload.start();
        reload.join();
        assertEquals(2, list.adapter.getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.adapter.getItemCount());
    }

    @Test
    public void runningRowAfterASkippedRowCanCancel() throws Exception {
        // Flagging row 0 off disables its action button. The running row added next takes position
        // 0 and must have its button enabled again.
        list.setItemFlag(list.adapter.getItem(0), false, null);
        waitFor(() -> !row(0).actionButton.isEnabled(), 5);
        list.setDownloadState("Run C", "rlfRunCCCC", 77, 10, "1 MB", host);
        assertEquals("Run C", text(0, R.id.title_view));
        assertTrue(row(0).actionButton.isEnabled());
    }

    @Test
    public void failedRowRetriesThenCancels() throws Exception {
        DownloadItem failed = new DownloadItem("rlfFailDDDD");
        failed.title = "Fail D";
        list.addOrUpdateItem(failed);
        waitFor(() -> row(0) != null && row(0).secondaryButton.isShown(), 5);

        // The retry button on a failed row sends command 1 with that row's item. The action button
        // then turns into Cancel and sends command 9.
        row(0).secondaryButton.performClick();
        Intent retry = command();
        assertEquals(1, retry.getIntExtra(app.getString(R.string.extra_command), 0));
        assertEquals("rlfFailDDDD", ((DownloadItem) retry.getSerializableExtra(app.getString(R.string.extra_item))).id);

        waitFor(() -> app.getString(R.string.button_cancel).equals(row(0).actionButton.getText().toString()), 5);
        row(0).actionButton.performClick();
        assertEquals(9, command().getIntExtra(app.getString(R.string.extra_command), 0));
    }

    @Test
    public void tapPlaysInTheAppPlayerOrInAnotherApp() throws Exception {
        // With the in-app player, tapping the song starts PlaybackService at position 0 with the
        // song as the first track. Without it, tapping the clip opens an ACTION_VIEW with the
        // secondary MIME type.
        Constants.useInternalPlayer = true;
        row(0).itemView.performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.playAction, play.getStringExtra(app.getString(R.string.extra_command)));
        assertEquals(0, play.getIntExtra(app.getString(R.string.extra_position), -1));
        assertEquals(song.getPath(), PlaybackService.tracks.get(0).originUrl);

        Constants.useInternalPlayer = false;
        row(1).itemView.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.mime_type_secondary), view.getType());
    }

    @Test
    public void deleteDialogsRemoveFilesAndRecords() throws Exception {
        row(0).actionButton.performClick();
        confirm();
        // The confirmed delete removes both the file and the primary path, leaving only the clip
        // row.
        waitFor(() -> !song.exists() && DownloadDatabase.getInstance(app).getPaths("rlfSongAAAA")[0] == null, 5);
        assertEquals(1, list.adapter.getItemCount());

        // The clip's file is deleted outside the list. Tapping its row then shows a dialog whose
        // confirm drops the record and the row.
        assertTrue(clip.delete());
        assertEquals("Clip B", text(0, R.id.title_view));
        row(0).itemView.performClick();
        confirm();
        assertNull(DownloadDatabase.getInstance(app).getPaths("rlfClipBBBB")[1]);
        assertEquals(0, list.adapter.getItemCount());

        // A failed row with no title is removed by its action button plus confirm.
        DownloadItem failed = new DownloadItem("rlfFailEEEE");
        list.addOrUpdateItem(failed);
        waitFor(() -> row(0) != null, 5);
        row(0).actionButton.performClick();
        confirm();
        assertEquals(0, list.adapter.getItemCount());
    }

    @Test
    public void deletePrimaryRowWithOnlyASecondaryPath() throws Exception {
        DownloadItem songRow = list.adapter.getItem(0);
        // Moves the song's path into secondaryUrl on the adapter's own item, so the delete must
        // reach the file through the secondary path.
        songRow.secondaryUrl = songRow.originUrl;
        songRow.originUrl = null;
        row(0).actionButton.performClick();
        confirm();
        waitFor(() -> !song.exists(), 5);
        assertEquals(1, list.adapter.getItemCount());
    }

    @Test
    public void downloadAfterADeleteSucceeds() throws Exception {
        // Starts the server for a real download after the song was deleted, and expects status 5
        // rather than only 7.
        OnlineTestSupport.online(true);
        List<Intent> got = record(app);
        row(0).actionButton.performClick();
        confirm();
        waitFor(() -> !song.exists() && DownloadDatabase.getInstance(app).getPaths("rlfSongAAAA")[0] == null, 5);

        Robolectric.buildService(DownloadQueueService.class).create().get().onStartCommand(OnlineTestSupport.command(app, 1, video("rlfNextCCCC")), 0, 1);
        waitFor(() -> got.stream().anyMatch(i -> status(app, i) == 5 || status(app, i) == 7), 60);
        assertTrue(got.stream().anyMatch(i -> status(app, i) == 5));
        // Lets the download finish so the shared executor is idle for later tests.
        waitFor(() -> DownloadQueueService.executor.getActiveCount() == 0, 10);
    }

    @Test
    public void longPressSharesTheFile() throws Exception {
        assertTrue(row(0).itemView.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first entry of the long-press menu, which must open a chooser wrapping an
        // ACTION_SEND with a stream extra.
        menu.getListView().performItemClick(null, 0, 0);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
