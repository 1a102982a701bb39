package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;

import app.connect.probe.DownloadItem;
import app.connect.probe.RingtoneListFragment;

/** The host passes the download and player broadcasts on to the search results and the downloads list. */
public class HomeBroadcastTest extends HomeTestBase {

    @Test
    public void downloadStatusReachesBothLists() throws Exception {
        startWithRows();
        DownloadItem row = rows().getItem(0), sent = new DownloadItem(row);

        send(download(11, sent));
        assertTrue(row.downloading);
        assertEquals(str(R.string.status_pending), listRow().status);

        send(download(3, null).putExtra(str(R.string.extra_id), row.id).putExtra(str(R.string.extra_notification_id), row.downloadId)
                .putExtra(str(R.string.extra_progress), 40).putExtra(str(R.string.extra_size_text), "1/2"));
        assertEquals(40, row.downloadProgress);
        assertEquals(40, listRow().progress);
        assertTrue(listRow().status.endsWith("1/2"));
        settle();
        assertEquals(40, ((ProgressBar) rowView(0, R.id.fewtrackingpermanentgsmdenso)).getProgress());

        sent.errorMessage = "refused";
        send(download(7, sent));
        assertFalse(row.downloading);
        assertEquals("refused", listRow().status);

        sent.originUrl = "/music/a.mp3";
        send(download(5, sent));
        assertTrue(row.downloaded);
        assertEquals(100, listRow().progress);
        assertEquals(str(R.string.status_completed), listRow().status);
        assertEquals("/music/a.mp3", listRow().originUrl);
    }

    @Test
    public void playerStatusReachesResults() throws Exception {
        startWithRows();
        send(player(101).putExtra(str(R.string.extra_value), "Now playing"));
        assertEquals("Now playing", home.getTitle().toString());

        rowView(0, R.id.songsfactsubcycle).performClick();
        send(player(102).putExtra(str(R.string.extra_value), true));
        assertTrue(rows().getItem(0).playing);
        send(player(102).putExtra(str(R.string.extra_value), false));
        assertFalse(rows().getItem(0).playing);

        rowView(1, R.id.songsfactsubcycle).performClick();
        send(player(15).putExtra(str(R.string.extra_track), new DownloadItem(rows().getItem(1).id)));
        assertFalse(rows().getItem(1).playing);
    }

    DownloadItem listRow() {
        RingtoneListFragment list = (RingtoneListFragment) home.getSupportFragmentManager().findFragmentById(R.id.downloads_fragment);
        return list.adapter.items.get(0);
    }

    Intent download(int status, DownloadItem item) {
        return new Intent(str(R.string.download_action)).putExtra(str(R.string.extra_status), status).putExtra(str(R.string.extra_item), item);
    }

    Intent player(int command) {
        return new Intent(str(R.string.player_broadcast_action)).putExtra(str(R.string.extra_command), command);
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcastSync(intent);
    }
}
