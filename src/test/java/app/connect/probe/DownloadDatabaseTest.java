/*
 * Exercises the downloads database through its shared instance. One test writes an entry's primary
 * and secondary paths, moves the secondary into the media store and deletes each side in turn. The
 * other saves history rows per kind and checks lookup, overwrite and deletion.
 */
package app.connect.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The downloads database: entries with their two files, and the history of unfinished downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadDatabaseTest {

    /**
     * getInstance hands back a shared database, so rows written by one test stay visible to the
     * next unless they are cleared.
     */
    private final DownloadDatabase db = DownloadDatabase.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void entriesKeepEachFileUntilBothAreDeleted() {
        // Cleared first so that the single row read at index 0 below is this test's own.
        db.clearEntries();
        db.savePrimaryPath("v1", "/m/v1.mp3", "One");
        DownloadItem video = new DownloadItem("v1");
        video.title = "One";
        video.secondaryUrl = "/m/v1.mp4";
        db.saveItem(video);
        assertArrayEquals(new boolean[]{true, true}, db.hasPaths("v1"));
        assertArrayEquals(new String[]{"/m/v1.mp3", "/m/v1.mp4"}, db.getPaths("v1"));

        video.secondaryInMediaStore = true;
        // With secondaryInMediaStore set, the content URI replaces the secondary file path.
        db.updatePath(video, "content://media/7");
        List<DownloadItem> saved = db.getOriginItems(), active = db.getSecondaryItems();
        assertEquals("/m/v1.mp3", saved.get(0).originUrl);
        assertFalse(saved.get(0).secondary);
        assertEquals("content://media/7", active.get(0).secondaryUrl);
        assertTrue(active.get(0).secondary);
        assertEquals(100, active.get(0).progress);

        // Deleting the primary side keeps the row for its secondary path. Only after the second
        // delete is getAllEntries empty; a delete of the missing id then returns false, and its
        // paths read as two nulls.
        assertTrue(db.deleteOrigin("v1"));
        assertArrayEquals(new boolean[]{false, true}, db.hasPaths("v1"));
        assertTrue(db.getOriginItems().isEmpty());
        assertTrue(db.deleteSecondary("v1"));
        assertTrue(db.getAllEntries().isEmpty());
        assertFalse(db.deleteOrigin("v1"));
        assertArrayEquals(new String[2], db.getPaths("v1"));
    }

    @Test
    public void historyIsKeptPerKind() {
        db.saveHistoryEntry("v2", "/m/old.mp3", "Two", 1, 0, 1, "http://old", null);
        // Same id and kind 1 as the previous row, so it replaces that row: the lookup below sees
        // size 900, 300 bytes done and these links.
        db.saveHistoryEntry("v2", "/m/v2.mp3", "Two", 1, 900, 300, "http://a", "http://art");
        db.saveHistoryEntry("v2", "/m/v2.mp4", "Two", 0, 0, 10, "http://v", null);

        DownloadItem audio = db.findHistoryEntry("v2", true);
        assertEquals("/m/v2.mp3", audio.originUrl);
        assertEquals("http://a", audio.resolvedUrl);
        assertEquals(900, audio.fileSize);
        assertEquals(300, audio.downloadedBytes);
        assertEquals("http://art", audio.artworkUrl);
        assertEquals("/m/v2.mp4", db.findHistoryEntry("v2", false).secondaryUrl);

        // Deleting the kind-1 row leaves the kind-0 row for the same id in place.
        db.deleteHistoryEntry(audio);
        assertNull(db.findHistoryEntry("v2", true));
        assertEquals("http://v", db.findHistoryEntry("v2", false).resolvedUrl);
    }
}
