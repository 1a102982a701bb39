/*
 * Starts PlaybackService through a Robolectric ServiceController with a play command and a static
 * track list, then runs the main looper until ExoPlayer is ready. The tests then check the
 * player's static state, the local broadcasts, the foreground notification and the media session.
 * Local tests play silent WAV files written into the files directory. Streaming tests use the
 * SiteServer on port 8765 with usingFallback off and some ids refused. listen collects every
 * player broadcast, and stop destroys the service and resets the statics.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.connect.probe.AppInfoHolder;
import app.connect.probe.DownloadItem;
import app.connect.probe.OnlineTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import standin.SiteServer;

/** The player service plays local lists and videos, streams, and tells the screens about it. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Every player broadcast in the order it arrived; broadcast searches it from the end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Created by the first command and reused, so later commands reach the same running service.
     */
    private ServiceController<PlaybackService> service;

    @Before
    public void listen() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(app.getString(R.string.player_broadcast_action)));
        // Set up so getFileUri can turn a file into a content uri.
        OnlineTestSupport.fileProvider();
    }

    @After
    public void stop() throws Exception {
        // These are static, so they are reset here for the next test.
        if (service != null) service.destroy();
        PlaybackService.streaming = false;
        PlaybackService.foreground = false;
        SiteServer.refused.clear();
    }

    /** A twenty-second silent WAV file in the app's files (long enough not to end while a test looks at it). */
    private String wav(String name) throws Exception {
        // allocate gives a zeroed buffer, so every sample after the header is silence.
        ByteBuffer b = ByteBuffer.allocate(320044).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(320036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(320000);
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }

    /**
     * sourceUrl points at the local server on 8765 with the id as the query value.
     */
    private static DownloadItem item(String id, String title, String origin, String secondary) {
        DownloadItem item = new DownloadItem(id);
        item.title = title;
        item.originUrl = origin;
        item.secondaryUrl = secondary;
        item.sourceUrl = "http://127.0.0.1:8765/watch?v=" + id;
        return item;
    }

    private void command(String command, boolean streaming, int index, DownloadItem... tracks) {
        // streaming and tracks are static and are read when the command arrives, so they must be
        // set before startCommand.
        PlaybackService.streaming = streaming;
        PlaybackService.tracks = new ArrayList<>(Arrays.asList(tracks));
        Intent intent = new Intent(app, PlaybackService.class)
                .putExtra(app.getString(R.string.extra_command), command)
                .putExtra(app.getString(R.string.extra_track_index), index);
        // create runs only once; withIntent swaps in the intent for each later start.
        if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Advances the player's clock until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 6000 rounds of 10 ms of looper time plus a 5 ms real sleep for the player's own
        // threads; a condition still false after that fails the assertion.
        for (int i = 0; i < 6000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Loaded and playing (or played to the end). */
    private static boolean ready() {
        int state = PlaybackService.player.getPlaybackState();
        // Requiring playWhenReady keeps a player that has loaded but is paused from counting as
        // ready.
        return (state == Player.STATE_READY || state == Player.STATE_ENDED) && PlaybackService.player.getPlayWhenReady();
    }

    /** The last broadcast with this code. */
    private Intent broadcast(int code) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getIntExtra(app.getString(R.string.extra_command), 0) == code) return broadcasts.get(i);
        }
        // null when no broadcast has this code, so value and videoMode need a matching broadcast
        // to exist first.
        return null;
    }

    private boolean value(int code) {
        // A true value of 102 goes with playing, and a false value of 100 follows pausing.
        return broadcast(code).getBooleanExtra(app.getString(R.string.extra_value), false);
    }

    private boolean videoMode() {
        return broadcast(102).getBooleanExtra(app.getString(R.string.extra_video_mode), false);
    }

    @Test
    public void playsALocalListWithNotificationAndSession() throws Exception {
        // the second file comes as a content uri, the way files picked from the media store do
        String second = NeededBeginningsDictionarycom.getFileUri(app, new File(wav("b.wav"))).toString();
        // The artist is attached to the content-uri data source, so the description lookup for the
        // second track finds it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(second)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nova Rivers");
        // Index 1 starts the list on the second track.
        command(PlaybackService.playAction, false, 1, item("aaaaaaaaaaa", "First", wav("a.wav"), null),
                item("bbbbbbbbbbb", "Second", second, null));
        await(PlaybackServiceTest::ready);
        assertEquals(1, PlaybackService.player.getCurrentMediaItemIndex());
        assertTrue(value(102));
        assertFalse(videoMode());
        // The service runs in the foreground with notification id 900.
        assertEquals(900, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(900));
        assertTrue(PlaybackService.mediaSession.isActive());
        // The description for index 1 combines the track's title with the artist read from the
        // file's metadata.
        MediaDescriptionCompat description = PlaybackService.buildMediaDescription(service.get(), 1);
        assertEquals("Second", description.getTitle().toString());
        assertEquals("Nova Rivers", description.getExtras().getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        broadcasts.clear();
        // Moving to the first item makes the service broadcast 101 with that item's title.
        PlaybackService.player.seekTo(0, 0);
        await(() -> broadcast(101) != null);
        assertEquals("First", broadcast(101).getStringExtra(app.getString(R.string.extra_value)));
    }

    /** A track whose file is gone is left out, and the tapped track is the one that plays. */
    @Test
    public void aMissingFileShiftsNoLaterTrack() throws Exception {
        // The file at index 1 is missing; with index 2 asked, c.wav plays, and currentIndex still
        // points at Charlie in tracks.
        command(PlaybackService.playAction, false, 2, item("aaaaaaaaaaa", "Alpha", wav("a.wav"), null),
                item("bbbbbbbbbbb", "Bravo", "/gone/b.wav", null), item("ccccccccccc", "Charlie", wav("c.wav"), null),
                item("ddddddddddd", "Delta", wav("d.wav"), null));
        await(PlaybackServiceTest::ready);
        assertTrue(PlaybackService.player.getCurrentMediaItem().localConfiguration.uri.getPath().endsWith("c.wav"));
        assertEquals("Charlie", PlaybackService.tracks.get(PlaybackService.currentIndex).title);
    }

    /** The queue the session publishes names each entry's own track (read from the session: Robolectric's controller has none). */
    @Test
    public void theQueueDescribesEachTrack() throws Exception {
        command(PlaybackService.playAction, false, 1, item("aaaaaaaaaaa", "Alpha", wav("a.wav"), null),
                item("bbbbbbbbbbb", "Bravo", wav("b.wav"), null));
        await(PlaybackServiceTest::ready);
        // The queue is read through private fields by reflection, so renamed fields in the support
        // library would break this line.
        List<MediaSessionCompat.QueueItem> queue = ReflectionHelpers.getField(ReflectionHelpers.getField(PlaybackService.mediaSession, "mImpl"), "mQueue");
        assertEquals("Alpha", queue.get(0).getDescription().getTitle().toString());
        assertEquals("Bravo", queue.get(1).getDescription().getTitle().toString());
    }

    @Test
    public void noisyAudioPausesThePlayer() throws Exception {
        command(PlaybackService.playAction, false, 0, item("aaaaaaaaaaa", "First", wav("a.wav"), null));
        await(PlaybackServiceTest::ready);
        broadcasts.clear();
        // A system broadcast rather than a local one; the service pauses and then sends 100 with
        // false.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        await(() -> !PlaybackService.player.getPlayWhenReady());
        await(() -> broadcast(100) != null);
        assertFalse(value(100));
    }

    @Test
    public void playsALocalVideoWithoutNotification() throws Exception {
        // A video is played from secondaryUrl; the origin is null here.
        command(PlaybackService.playVideoAction, false, 0, item("aaaaaaaaaaa", "Clip", null, wav("a.wav")));
        await(PlaybackServiceTest::ready);
        assertTrue(videoMode());
        assertTrue(value(100));
        // Video playback posts no notification with id 900.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(900));
    }

    @Test
    public void streamsAudioAndQueuesRelatedTracks() throws Exception {
        SiteServer.start(8765);
        // With usingFallback off, the streaming path is taken.
        AppInfoHolder.getInstance(app).usingFallback = false;
        command(PlaybackService.playAction, true, 0, item("chkVideo001", "Check", null, null));
        // Streaming appends two related tracks, seen both in tracks and in mediaSource.
        await(() -> ready() && PlaybackService.tracks.size() == 3 && PlaybackService.mediaSource.getSize() == 3);
        assertTrue(value(102));
        // The third track's resolved url points at the local server.
        assertTrue(PlaybackService.tracks.get(2).resolvedUrl.startsWith("http://127.0.0.1:8765/"));
    }

    /** The first related video of chkVideo001 has no link: it is passed over and the next ones are queued. */
    @Test
    public void aRelatedVideoWithoutLinkIsPassedOver() throws Exception {
        SiteServer.start(8765);
        // The server gives no link for this id.
        SiteServer.refused.add("Tm_ALtu0SCK");
        AppInfoHolder.getInstance(app).usingFallback = false;
        command(PlaybackService.playAction, true, 0, item("chkVideo001", "Check", null, null));
        // tracks still reaches three because the refused video is skipped, while its id is still
        // recorded in playedTrackIds.
        await(() -> PlaybackService.tracks.size() == 3 && !PlaybackService.loading);
        assertTrue(PlaybackService.playedTrackIds.contains("Tm_ALtu0SCK"));
    }

    /** When every related video the loader can reach has no link, it stops asking. */
    @Test
    public void relatedVideosWithoutLinksEndTheLoader() throws Exception {
        SiteServer.start(8765);
        // Five refused ids plus the starting track give six played ids, after which loading stops.
        SiteServer.refused.addAll(Arrays.asList("Tm_ALtu0SCK", "tZmbL8k4lAj", "l6zH9CxWToQ", "z2t8Fs68PeL", "sf5yeI70meV"));
        AppInfoHolder.getInstance(app).usingFallback = false;
        command(PlaybackService.playAction, true, 0, item("chkVideo001", "Check", null, null));
        await(() -> PlaybackService.playedTrackIds.size() == 6 && !PlaybackService.loading);
    }

    @Test
    public void streamsVideo() throws Exception {
        SiteServer.start(8765);
        AppInfoHolder.getInstance(app).usingFallback = false;
        command(PlaybackService.playVideoAction, true, 0, item("chkVideo001", "Check", null, null));
        await(PlaybackServiceTest::ready);
        assertTrue(videoMode());
        // The video stream's url is stored in alternateUrl.
        assertTrue(PlaybackService.tracks.get(0).alternateUrl.startsWith("http://127.0.0.1:8765/"));
    }

    @Test
    public void streamingInLimitedModePlaysTheLocalFile() throws Exception {
        // With usingFallback on, a streaming command plays the track's local file.
        AppInfoHolder.getInstance(app).usingFallback = true;
        command(PlaybackService.playAction, true, 0, item("aaaaaaaaaaa", "Local", wav("a.wav"), null));
        await(PlaybackServiceTest::ready);
    }

    @Test
    public void failedStreamsAreBroadcast() throws Exception {
        // With the server stopped, a failed audio stream is broadcast as 15 and a failed video
        // stream as 16 carrying the track.
        SiteServer.stop();
        AppInfoHolder.getInstance(app).usingFallback = false;
        DownloadItem gone = item("chkVideo001", "Check", null, null);
        command(PlaybackService.playAction, true, 0, gone);
        await(() -> broadcast(15) != null);
        // The second command reaches the same service instance.
        command(PlaybackService.playVideoAction, true, 0, gone);
        await(() -> broadcast(16) != null);
        assertEquals("chkVideo001", ((DownloadItem) broadcast(16).getSerializableExtra(app.getString(R.string.extra_track))).id);
    }
}
