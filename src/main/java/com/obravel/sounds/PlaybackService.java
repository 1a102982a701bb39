/*
 * Plays a list of DownloadItem tracks through one ExoPlayer held in static fields, either from
 * local files or as network streams whose URLs are resolved on background threads, and exposes
 * that player through a media session and a media-style notification. onCreate builds the player,
 * notification manager, session connector and locks. onStartCommand reads a command extra and,
 * with the streaming flag, picks one of four start methods. Each start increments sessionId and
 * replaces the concatenating source; worker threads snapshot the id and stop touching the queue
 * once it changes or appears in cancelledSessionIds. Player listeners keep currentIndex, the wake
 * and Wi-Fi locks, foreground state and local broadcasts in step with playback, and in streaming
 * mode refill the queue through loadMoreTracks.
 */
package com.obravel.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;

import app.connect.probe.AppInfoHolder;
import app.connect.probe.ConnectionFactory;
import app.core.media.NoisyAudioReceiver;
import app.connect.probe.ServiceException;
import app.connect.probe.StringResources;
import app.connect.probe.ConnectionAttempt;
import app.connect.probe.DownloadItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import m.g.a.a.k_2;

/**
 * All state is static, so it outlives any one service instance and is shared by the anonymous
 * callbacks, the worker threads and the static helpers; onCreate replaces the player, queue and
 * session each time the service is created.
 */
public class PlaybackService extends Service {

    /**
     * Worker threads post player calls through this handler, because an ExoPlayer must be used
     * from the thread it was built on, and onCreate builds it on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Queue of playable sources; its window index matches the index into tracks, which is why
     * every path appends a source and its track together or removes the track. onDestroy sets it
     * to null, and workers check for null before appending.
     */
    public static ConcatenatingMediaSource mediaSource;
    public static SimpleExoPlayer player;
    /**
     * Chooses between the streaming and local branches in onStartCommand, the notification
     * artwork, the media description, the lock handling and the queue refill.
     */
    public static boolean streaming = false;
    public static PlayerNotificationManager notificationManager;
    public static MediaSessionCompat mediaSession;
    public static MediaSessionConnector mediaSessionConnector;
    /**
     * Local starts remove unplayable entries from it; streaming sessions append each newly
     * resolved track at the end.
     */
    public static ArrayList<DownloadItem> tracks;
    /**
     * Window index of the track now playing; -1 until the first start, then set by each start and
     * by position discontinuities.
     */
    public static int currentIndex = -1;
    /**
     * Guards loadMoreTracks against two fetch threads at once; set before the thread starts and
     * cleared in its finally block.
     */
    public static boolean loading = false;
    /**
     * Ids already queued or tried in the current streaming session; onStartCommand gives each
     * streaming start a fresh list, and loadMoreTracks skips related entries whose id is in it.
     */
    public static ArrayList<String> playedTrackIds;
    public static PowerManager.WakeLock wakeLock;
    public static WifiManager.WifiLock wifiLock;
    /**
     * Starts at -1 so that the first start, which increments it, runs as session 0.
     */
    public static int sessionId = -1;
    /**
     * Mirrors whether the notification listener has put the service in the foreground, so
     * startForeground and stopForeground are called once per change.
     */
    public static boolean foreground = false;
    public static NoisyAudioReceiver noisyReceiver = null;
    /**
     * Session ids whose start was cancelled; a worker that finds its own id here removes it,
     * releases the Wi-Fi lock and stops, and a successful prepare clears the whole list.
     */
    public static ArrayList<Integer> cancelledSessionIds = new ArrayList<>();
    /**
     * True while the queue holds a video item; set by each start method and read by the state
     * listener to decide whether to broadcast play state true.
     */
    public static boolean videoMode = false;

    /**
     * Values compared against the command extra in onStartCommand to choose audio or video
     * playback.
     */
    public static final String playAction = new String(new char[]{'P', 'L', 'A', 'Y'});
    public static final String playVideoAction = new String(new char[]{'P', 'L', 'A', 'Y', 'V', 'I', 'D', 'E', 'O'});

    public static boolean isForeground() {

        return foreground;
    }

    /**
     * Returns the value just stored, so callers can assign and test in one step.
     */
    public static boolean setForegroundState(boolean foreground) {

        PlaybackService.foreground = foreground;
        return PlaybackService.foreground;
    }

    /**
     * Static forwarders to the instance methods, used from the listener callbacks where a service
     * reference is passed in.
     */
    public static void setWakeLockHeld(PlaybackService service, boolean wakeLockHeld) {

        service.applyWakeLock(wakeLockHeld);
    }

    public static void setWifiLockHeld(PlaybackService service, boolean wifiLockHeld) {

        service.applyWifiLock(wifiLockHeld);
    }

    public static int getSessionId() {

        return sessionId;
    }

    public static Handler getMainHandler() {

        return mainHandler;
    }

    /**
     * Returns the stored value, mirroring setForegroundState.
     */
    public static boolean setLoading(boolean val) {

        loading = val;
        return loading;
    }

    /**
     * Records the current session so its worker stops at its next check; a session past its last
     * check still plays, and any later successful prepare clears the list.
     */
    public static void markSessionCancelled() {
        cancelledSessionIds.add(sessionId);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // A partial wake lock keeps the CPU running with the screen off during playback; it is
        // taken and released only through applyWakeLock.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                PlaybackService.class.getSimpleName());

        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                PlaybackService.class.getSimpleName());

        // Notification channels exist from Android O onward; the channel is created before the
        // builder below posts to the same channel id. Low importance means the notification makes
        // no sound, and vibration is turned off as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = StringResources.getString(this, R.string.notification_channel_name);
            String description = StringResources.getString(this, R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(StringResources.getString(this, R.string.notification_channel_id), name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        // Notification id 900 is what onNotificationPosted later passes to startForeground.
        notificationManager = new PlayerNotificationManager.Builder(this, 900,
                StringResources.getString(this, R.string.notification_channel_id),
                new PlayerNotificationManager.MediaDescriptionAdapter() {

                    @Override
                    public String getCurrentContentTitle(Player player) {

                        DownloadItem track = null;

                        try {

                            track = tracks.get(currentIndex);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        return track != null ? track.title : null;
                    }

                    @Override
                    public PendingIntent createCurrentContentIntent(Player player) {

                        return null;
                    }

                    @Override
                    public String getCurrentContentText(Player player) {

                        return null;
                    }

                    @Override
                    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

                        try {

                            if (streaming) {

                                Thread imageGetter = new Thread() {

                                    @Override
                                    public void run() {

                                        try {

                                            // The index is snapshotted, checked against the
                                            // list size and used for the read, so a change of
                                            // currentIndex in between cannot put it out of range.
                                            int index = currentIndex;

                                            if (index >= 0 && index <= tracks.size() - 1) {

                                                DownloadItem track = tracks.get(index);

                                                if (track != null) {

                                                    String imageURL = track.thumbnailUrl;

                                                    // Items without a thumbnail URL get no icon; the
                                                    // callback is never called for them.
                                                    if (StringUtils.isNotEmpty(imageURL)) {

                                                        callback.onBitmap(Picasso
                                                                .get()
                                                                .load(imageURL)
                                                                .get());
                                                    }
                                                }
                                            }

                                        } catch (Exception | Error e) {

                                            e.printStackTrace();
                                        }
                                    }
                                };

                                imageGetter.start();
                                return null;

                            } else {

                                // Local playback indexes tracks by the player's window.
                                // startPlayback drops unplayable tracks from tracks, so window
                                // and track indexes agree.
                                DownloadItem track = tracks.get(player.getCurrentWindowIndex());
                                return loadArtwork(track.originUrl);
                            }

                        } catch (Exception e) {

                            return null;
                        }
                    }
                }).setNotificationListener(
                new PlayerNotificationManager.NotificationListener() {

                    @Override
                    public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {

                        if (ongoing && !isForeground()) {

                            PlaybackService.setForegroundState(true);
                            startForeground(notificationId, notification);

                        } else if (!ongoing && isForeground()) {

                            PlaybackService.setForegroundState(false);
                            stopForeground(false);
                        }
                    }
                }).build();

        // The notification offers previous, next and play/pause only; fast-forward and rewind are
        // turned off.
        notificationManager.setUseFastForwardAction(false);
        notificationManager.setUseRewindAction(false);
        notificationManager.setUsePreviousAction(true);
        notificationManager.setUseNextAction(true);
        notificationManager.setUsePlayPauseActions(true);
        notificationManager.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
        notificationManager.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Empty placeholder queue; every start method replaces it before use.
        mediaSource = new ConcatenatingMediaSource();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

        player = new SimpleExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .build();

        // The receiver gets the player and is registered for the becoming-noisy broadcast, sent
        // when audio output switches away from headphones; onDestroy unregisters it.
        noisyReceiver = new NoisyAudioReceiver(player);

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);

        player.addListener(new Player.Listener() {

            @Override
            public void onPlayerError(PlaybackException error) {

                player.setPlayWhenReady(false);
                broadcastStatus(PlaybackService.this, false, false);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                if (playWhenReady && playbackState != Player.STATE_ENDED) {

                    setWakeLockHeld(PlaybackService.this, true);

                    if (streaming)
                        setWifiLockHeld(PlaybackService.this, true);

                    if(videoMode)
                        broadcastPlayState(PlaybackService.this, true);

                } else {

                    setWakeLockHeld(PlaybackService.this, false);
                    setWifiLockHeld(PlaybackService.this, false);
                    stopForeground(false);

                    broadcastPlayState(PlaybackService.this, false);
                }
            }

            @Override
            public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {

                if (player.getCurrentWindowIndex() != currentIndex) {

                    currentIndex = player.getCurrentWindowIndex();

                    try {

                        broadcastTitle(PlaybackService.this,
                                tracks.get(currentIndex).title);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                    if (streaming) {
                        if (currentIndex >= tracks.size() - 2) {
                            loadMoreTracks();
                        }
                    }
                }
            }
        });

        // The session is made active so media buttons and controllers reach it, and its token is
        // handed to the notification so the notification shows as media style.
        mediaSession = new MediaSessionCompat(this, StringResources.getString(this, R.string.media_session_tag));
        mediaSession.setActive(true);

        notificationManager.setMediaSessionToken(mediaSession.getSessionToken());

        mediaSessionConnector = new MediaSessionConnector(mediaSession);
        // The queue navigator describes the track of each window, so every queue entry shows its
        // own description.
        mediaSessionConnector.setQueueNavigator(new TimelineQueueNavigator(mediaSession) {
            @Override
            public MediaDescriptionCompat getMediaDescription(Player player, int windowIndex) {

                return buildMediaDescription(PlaybackService.this, windowIndex);
            }
        });

        // The player is attached to the connector and the notification last, after its listener
        // and queue navigator are in place.
        mediaSessionConnector.setPlayer(player);
        notificationManager.setPlayer(player);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        if (intent.getStringExtra(StringResources.getString(this, R.string.extra_command)).equals(playAction)) {

            if (!streaming) {

                // Playback is paused before the queue is rebuilt, so the old queue does not keep
                // playing while the new one is built.
                player.setPlayWhenReady(false);

                // The track index defaults to 0 when the extra is absent.
                int selection =
                        intent.getIntExtra(StringResources.getString(this, R.string.extra_track_index), 0);

                startPlayback(selection);

                // Reattaches the notification, which the video commands detach.
                notificationManager.setPlayer(player);

                broadcastStatus(this, true, false);

            } else {

                player.setPlayWhenReady(false);
                // Each streaming start gets an empty played list, so ids from an earlier session
                // do not block related entries.
                playedTrackIds = new ArrayList<>();
                startStreamingPlayback();

                notificationManager.setPlayer(player);

                broadcastStatus(this, true, false);
            }

        } else if (intent.getStringExtra(StringResources.getString(this, R.string.extra_command)).equals(playVideoAction)) {

            if (!streaming) {

                player.setPlayWhenReady(false);

                // Video playback runs with the notification detached, so no media notification is
                // shown for it.
                notificationManager.setPlayer(null);

                startVideoPlayback();

                broadcastStatus(this, true, true);

            } else {

                player.setPlayWhenReady(false);
                playedTrackIds = new ArrayList<>();

                notificationManager.setPlayer(null);

                startStreamingVideoPlayback();

                broadcastStatus(this, true, true);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {

        super.onDestroy();

        applyWakeLock(false);
        applyWifiLock(false);

        if (player != null)
            try {

                player.stop();
                player.release();

            } catch (Exception e) {

                e.printStackTrace();
            }

        if (mediaSource != null)
            mediaSource = null;

        if (tracks != null)
            tracks = null;

        if (mediaSession != null)
            mediaSession.release();

        if (mediaSessionConnector != null)
            mediaSessionConnector = null;

        if (notificationManager != null)
            notificationManager.setPlayer(null);

        if (noisyReceiver != null) {

            try {

                unregisterReceiver(noisyReceiver);

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        broadcastStatus(this, false, false);
    }

    @SuppressWarnings("ConstantConditions")
    public void loadMoreTracks() {

        if (AppInfoHolder.getInstance(this).usingFallback)
            return;

        if (loading) return;
        if (!streaming) return;
        if (mediaSource == null) return;
        if (tracks == null) return;

        // attempt to keep two tracks queued ahead of the current one

        final int[] tracksToLoad = {2 - (tracks.size() - 1 - currentIndex)};

        // tracksToLoad is how many tracks are missing to have two after currentIndex: five tracks
        // at index 2 gives 2 - 2 = 0, so nothing loads, and three tracks at index 2 gives 2. It is
        // a one-element array so the worker thread can decrement it.
        setLoading(true);

        new Thread() {

            @Override
            public void run() {

                // The session id is snapshotted so a new start, which increments it, ends this
                // loop and blocks any further append.
                int localSessionId = getSessionId();

                try {

                    // The loop ends after tracksToLoad successful additions. A related video
                    // whose resolve returns false is marked as played, so the next round passes
                    // over it; when it was the last one the skip below can reach, the loop ends.
                    while (tracksToLoad[0] > 0 && localSessionId == getSessionId()) {

                        // Each round follows on from the last queued track, so every new track
                        // comes from its predecessor, not from the one playing.
                        DownloadItem lastTrack = tracks.get(tracks.size() - 1);

                        k_2 service = ConnectionFactory.getService(0);
                        m.g.a.a.u.c mix = service.j(lastTrack.sourceUrl);
                        mix.b();
                        m.g.a.a.c video = mix.q().j().get(0);

                        // Returning here still runs the finally block, so loading is cleared.
                        if (video == null) return;

                        m.g.a.a.u.c info = service.j(video.e());
                        info.b();
                        String videoID = info.g();

                        m.g.a.a.c item;

                        // offset counts related entries tried in place of one already played; the
                        // loop can reach offset 4, so at most four alternates are tried per round.
                        int offset = 0;

                        // skip related entries that were already played
                        while (playedTrackIds.contains(videoID) && offset <= 3 && localSessionId == getSessionId()) {

                            offset++;
                            item = info.q().j().get(offset);

                            if (item == null) return;

                            info = service.j(item.e());
                            info.b();
                            videoID = info.g();
                        }

                        // The new track takes its id, thumbnail and title from the resolved info,
                        // and its sourceUrl is rebuilt from the page prefix and that id.
                        DownloadItem track = new DownloadItem(info.g());
                        track.thumbnailUrl = info.r();
                        track.title = info.i();
                        track.sourceUrl = StringResources.getString(PlaybackService.this, R.string.video_page_url_prefix) + track.id;

                        boolean retrieved;

                        try {

                            // run(3) decides whether the track gets a stream URL; a
                            // ServiceException counts the same as a false result.
                            retrieved = new ConnectionAttempt(track,
                                    PlaybackService.this, true).run(3);

                        } catch (ServiceException ex) {
                            ex.printStackTrace();
                            retrieved = false;
                        }

                        // The id is recorded whether or not it resolved, so a failed id is skipped
                        // in the next round rather than retried.
                        playedTrackIds.add(videoID);

                        if (retrieved) {

                            // HTTP data sources send the stream URL as a request header

                            HttpDataSource.BaseFactory httpDataSourceFactory = new HttpDataSource.BaseFactory() {

                                @Override
                                public HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {

                                    HttpDataSource httpDataSource = new DefaultHttpDataSource(StringResources.getString(PlaybackService.this,
                                            R.string.http_user_agent));

                                    httpDataSource.setRequestProperty(StringResources.getString(PlaybackService.this,
                                            R.string.stream_header_name), track.resolvedUrl);

                                    return httpDataSource;
                                }
                            };

                            ProgressiveMediaSource mediaSource;

                            try {

                                ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                                        httpDataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true));

                                mediaSource = factory.createMediaSource(MediaItem.fromUri(Uri.parse(track.resolvedUrl)));

                                // The session is checked again after building the source, right
                                // before the shared queue is touched.
                                if (localSessionId != getSessionId())
                                    return;

                                if (PlaybackService.mediaSource == null)
                                    return;

                                // The source is appended before the track, so if the append
                                // throws, the track is not added and windows stay aligned with
                                // tracks.
                                PlaybackService.mediaSource.addMediaSource(mediaSource);
                                tracks.add(track);

                            } catch (Exception e) {

                                e.printStackTrace();
                            }

                            // A build failure caught above still counts down here, so a track that
                            // cannot be built cannot keep the loop running.
                            tracksToLoad[0]--;
                        } else if (offset > 3) {
                            return;
                        }
                    }

                } catch (Exception | Error e) {

                    e.printStackTrace();

                } finally {

                    // Runs on every exit, including the early returns, so a later discontinuity
                    // can start a new fetch.
                    setLoading(false);
                }
            }
        }.start();
    }

    public void startStreamingPlayback() {

        applyWifiLock(true);
        sessionId++;
        videoMode = false;
        mediaSource = new ConcatenatingMediaSource();
        currentIndex = 0;

        if (tracks == null)
            return;

        DownloadItem first = tracks.get(0);
        playedTrackIds.add(first.id);

        // Snapshot compared against sessionId before and after resolving, since another start or a
        // cancellation can arrive while the network call runs.
        final int session = sessionId;

        new Thread() {

            @Override
            public void run() {

                try {

                    // HTTP data sources send the stream URL as a request header

                    HttpDataSource.BaseFactory httpDataSourceFactory = new HttpDataSource.BaseFactory() {

                        @Override
                        public HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {

                            HttpDataSource httpDataSource = new DefaultHttpDataSource(StringResources.getString(PlaybackService.this,
                                    R.string.http_user_agent));

                            httpDataSource.setRequestProperty(StringResources.getString(PlaybackService.this,
                                    R.string.stream_header_name), first.resolvedUrl);

                            return httpDataSource;
                        }
                    };

                    if (session != getSessionId())
                        return;

                    // A cancelled session consumes its id, drops the Wi-Fi lock and leaves the
                    // player unprepared.
                    if (cancelledSessionIds.contains(session)) {

                        cancelledSessionIds.remove(Integer.valueOf(session));
                        setWifiLockHeld(PlaybackService.this, false);
                        return;
                    }

                    ProgressiveMediaSource mediaSource = null;

                    // In offline mode the local originUrl is played without resolving a stream.
                    // A local data source reads it (a file path or content uri), as in
                    // startPlayback.
                    if (AppInfoHolder.getInstance(PlaybackService.this).usingFallback) {

                        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                                new DefaultDataSourceFactory(PlaybackService.this, Util.getUserAgent(PlaybackService.this, StringResources.getString(PlaybackService.this, R.string.app_name))), new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true));

                        mediaSource = factory.createMediaSource(MediaItem.fromUri(Uri.parse(first.originUrl)));

                    } else {

                        // A false result throws, so the catch below reports the failure for this
                        // track and empties the player.
                        if ((new ConnectionAttempt(first, PlaybackService.this, true)).run(3)) {

                            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                                    httpDataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true));

                            mediaSource = factory.createMediaSource(MediaItem.fromUri(Uri.parse(first.resolvedUrl)));
                        } else throw new ServiceException(first.id);
                    }

                    if (session != getSessionId())
                        return;

                    if (cancelledSessionIds.contains(session)) {

                        cancelledSessionIds.remove(Integer.valueOf(session));
                        setWifiLockHeld(PlaybackService.this, false);
                        return;
                    }

                    // After onDestroy the shared queue is null, and the resolved source is then
                    // dropped.
                    if (mediaSource != null && PlaybackService.mediaSource != null) {

                        PlaybackService.mediaSource.addMediaSource(mediaSource);

                        // Prepare runs on the main thread; clearing all cancelled ids there is
                        // safe because older sessions already fail the session-id check.
                        // loadMoreTracks then starts right after posting, from this worker thread.
                        getMainHandler().post(() -> {

                            try {

                                player.prepare(PlaybackService.mediaSource);
                                player.setPlayWhenReady(true);
                                cancelledSessionIds.clear();

                            } catch (Exception e) {

                                e.printStackTrace();
                            }
                        });

                        // queue the following tracks ahead of time

                        loadMoreTracks();
                    }

                } catch (Exception | Error e) {

                    e.printStackTrace();

                    // Failure broadcast with command 15 and the failing track, followed by
                    // stopping the player and clearing its items on the main thread.
                    Intent intent = new Intent(StringResources.getString(PlaybackService.this,
                            R.string.player_broadcast_action));

                    intent.putExtra(StringResources.getString(PlaybackService.this,
                            R.string.extra_command), 15);

                    intent.putExtra(StringResources.getString(PlaybackService.this,
                            R.string.extra_track), first);

                    LocalBroadcastManager.getInstance(PlaybackService.this).sendBroadcast(intent);

                    getMainHandler().post(() -> { player.stop(); player.clearMediaItems(); });
                }
            }

        }.start();
    }

    public void startStreamingVideoPlayback() {

        applyWifiLock(true);
        sessionId++;
        videoMode = true;
        mediaSource = new ConcatenatingMediaSource();
        currentIndex = 0;

        if (tracks == null)
            return;

        DownloadItem first = tracks.get(0);
        final int session = sessionId;

        playedTrackIds.add(tracks.get(0).id);

        player.stop();
        player.clearMediaItems();
        player.setPlayWhenReady(true);

        new Thread() {

            @Override
            public void run() {

                try {

                    if (new ConnectionAttempt(first, PlaybackService.this, false)
                            .tryStages(3,
                                    NeededBeginningsDictionarycom
                                            .isHdOnWifiEnabled(PlaybackService.this),
                                    NeededBeginningsDictionarycom
                                            .isHdOnMobileEnabled(PlaybackService.this))) {

                        // HTTP data sources send the stream URL as a request header

                        HttpDataSource.BaseFactory httpDataSourceFactory = new HttpDataSource.BaseFactory() {

                            @Override
                            public HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {

                                HttpDataSource httpDataSource = new DefaultHttpDataSource(StringResources.getString(PlaybackService.this,
                                        R.string.http_user_agent));

                                httpDataSource.setRequestProperty(StringResources.getString(PlaybackService.this,
                                        R.string.stream_header_name), first.alternateUrl);

                                return httpDataSource;
                            }
                        };

                        // The session and cancellation checks repeat before and after building the
                        // source, for the same reason as in startStreamingPlayback.
                        if (session != getSessionId())
                            return;

                        if (cancelledSessionIds.contains(session)) {

                            cancelledSessionIds.remove(Integer.valueOf(session));
                            setWifiLockHeld(PlaybackService.this, false);
                            return;
                        }

                        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                                httpDataSourceFactory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true));

                        ProgressiveMediaSource mediaSource = factory.createMediaSource(MediaItem.fromUri(Uri.parse(first.alternateUrl)));

                        if (session != getSessionId())
                            return;

                        if (cancelledSessionIds.contains(session)) {

                            cancelledSessionIds.remove(Integer.valueOf(session));
                            setWifiLockHeld(PlaybackService.this, false);
                            return;
                        }

                        PlaybackService.mediaSource.addMediaSource(mediaSource);
                    }

                    // When tryStages returns false nothing is appended, yet these checks and the
                    // prepare below still run with the empty queue.
                    if (session != getSessionId())
                        return;

                    if (cancelledSessionIds.contains(session)) {

                        cancelledSessionIds.remove(Integer.valueOf(session));
                        setWifiLockHeld(PlaybackService.this, false);
                        return;
                    }

                    getMainHandler().post(() -> {

                        player.prepare(PlaybackService.mediaSource);
                        player.setPlayWhenReady(true);
                        cancelledSessionIds.clear();
                    });

                } catch (Exception | Error e) {

                    e.printStackTrace();

                    // Failure broadcast with command 16 and the failing track; the player is then
                    // stopped and cleared on the main thread.
                    Intent intent = new Intent(StringResources.getString(PlaybackService.this,
                            R.string.player_broadcast_action));

                    intent.putExtra(StringResources.getString(PlaybackService.this,
                            R.string.extra_command), 16);

                    intent.putExtra(StringResources.getString(PlaybackService.this,
                            R.string.extra_track), first);

                    LocalBroadcastManager.getInstance(PlaybackService.this).sendBroadcast(intent);

                    getMainHandler().post(() -> { player.stop(); player.clearMediaItems(); });
                }
            }

        }.start();
    }

    public void startPlayback(int trackSelection) {

        sessionId++;
        videoMode = false;
        mediaSource = new ConcatenatingMediaSource();

        if (tracks == null)
            return;

        Uri uri;
        ProgressiveMediaSource mediaSource;

        // Tracks with no usable path are dropped from tracks, and the selection moves down when it
        // lay after one, so media source windows line up with tracks indexes.
        for (DownloadItem track : new ArrayList<>(tracks)) {

            // Strings with the uri prefix are parsed as URIs; anything else is taken as a file
            // path, which must exist and is turned into a URI by
            // NeededBeginningsDictionarycom.getFileUri.
            DataSource.Factory factory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, StringResources.getString(this, R.string.app_name)));

            if (track.originUrl != null) {

                if (track.originUrl.startsWith(StringResources.getString(this,
                        R.string.uri_prefix))) {

                    uri = Uri.parse(track.originUrl);

                } else {

                    File file = new File(track.originUrl);

                    if (file.exists()) {

                        uri = NeededBeginningsDictionarycom.getFileUri(this, file);

                    } else {

                        uri = null;
                    }
                }

                if (uri != null) {

                    mediaSource = new ProgressiveMediaSource.Factory(
                            factory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                            .createMediaSource(MediaItem.fromUri(uri));

                } else {

                    // skip unplayable track
                    trackSelection -= tracks.indexOf(track) < trackSelection ? 1 : 0;
                    tracks.remove(track);
                    continue;
                }

            } else {

                // skip unplayable track
                trackSelection -= tracks.indexOf(track) < trackSelection ? 1 : 0;
                tracks.remove(track);
                continue;
            }

            PlaybackService.mediaSource.addMediaSource(mediaSource);
        }

        // The player seeks to the adjusted selection, so playback begins at the chosen track.
        player.prepare(PlaybackService.mediaSource);
        player.seekTo(trackSelection, 0);
        player.setPlayWhenReady(true);
        // currentIndex is set to the adjusted selection so the title and artwork callbacks read
        // the right track.
        currentIndex = trackSelection;
    }

    public void startVideoPlayback() {

        sessionId++;
        currentIndex = 0;
        videoMode = true;
        mediaSource = new ConcatenatingMediaSource();

        // prepare player from beginning of tracks

        if (tracks == null)
            return;

        DownloadItem track = tracks.get(0);
        Uri uri;

        if (track.secondaryUrl != null) {

            if (track.secondaryUrl.startsWith(StringResources.getString(this,
                    R.string.uri_prefix))) {

                uri = Uri.parse(track.secondaryUrl);

            } else {

                File file = new File(track.secondaryUrl);

                if (file.exists()) {

                    uri = NeededBeginningsDictionarycom.getFileUri(this, file);

                } else {

                    uri = null;
                }
            }

            if (uri != null) {

                DataSource.Factory factory = new DefaultDataSourceFactory(this,
                        Util.getUserAgent(this, StringResources.getString(this, R.string.app_name)));

                ProgressiveMediaSource progressiveMediaSource = new ProgressiveMediaSource.Factory(
                        factory, new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true))
                        .createMediaSource(MediaItem.fromUri(uri));

                PlaybackService.mediaSource.addMediaSource(progressiveMediaSource);
                player.prepare(PlaybackService.mediaSource);
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Sent on the app-local player action with command 100 and the boolean in the value extra;
     * LocalBroadcastManager delivers it only within this process.
     */
    public static void broadcastPlayState(Context context, boolean playState) {

        Intent intent = new Intent(StringResources.getString(context, R.string.player_broadcast_action));

        intent.putExtra(StringResources.getString(context, R.string.extra_value), playState);

        intent.putExtra(StringResources.getString(context, R.string.extra_command),

                100);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same action with command 101 and the title string as the value.
     */
    public static void broadcastTitle(Context context, String title) {

        Intent intent = new Intent(StringResources.getString(context, R.string.player_broadcast_action));

        intent.putExtra(StringResources.getString(context, R.string.extra_value), title);

        intent.putExtra(StringResources.getString(context, R.string.extra_command),

                101);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Same action with command 102, carrying the play state and whether video mode is on.
     */
    public static void broadcastStatus(Context context, boolean playState, boolean videoMode) {

        Intent intent = new Intent(StringResources.getString(context, R.string.player_broadcast_action));

        intent.putExtra(StringResources.getString(context, R.string.extra_value), playState);
        intent.putExtra(StringResources.getString(context, R.string.extra_video_mode), videoMode);

        intent.putExtra(StringResources.getString(context, R.string.extra_command),

                102);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static Bitmap loadArtwork(String input) throws IOException {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {

            if (input.startsWith(StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),
                    R.string.uri_prefix))) {

                retriever.setDataSource(NeededBeginningsDictionarycom.getAppContext(),
                        Uri.parse(input));

            } else {

                retriever.setDataSource(input);
            }

            byte[] bytes = retriever.getEmbeddedPicture();
            // The retriever is released before decoding, since the byte array no longer depends on
            // it. On an exception it is released in the catch.
            retriever.release();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        } catch (Throwable t) {

            retriever.release();
            throw t;
        }
    }

    /**
     * Any failure, such as an empty list or an index out of range, gives an empty description
     * rather than an exception inside the session connector.
     */
    public static MediaDescriptionCompat buildMediaDescription(Context context, int index) {

        try {

            DownloadItem track = PlaybackService.tracks.get(index);
            Bundle extras = new Bundle();

            if (streaming) {

                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, track.artist);

            } else {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                // When originUrl is empty, secondaryUrl is used instead, so a video-only
                // track still gets artist metadata.
                String file = StringUtils.isEmpty(track.originUrl)
                        ? track.secondaryUrl : track.originUrl;

                // Prefixed strings are parsed as URIs and anything else is wrapped as a file URI,
                // so both forms go through the same setDataSource call.
                Uri uri = file.startsWith(StringResources.getString(context, R.string.uri_prefix)) ? Uri.parse(file) : Uri.fromFile(new File(file));

                try {

                    retriever.setDataSource(context, uri);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }

            return new MediaDescriptionCompat.Builder()
                    .setMediaId(track.id)
                    .setTitle(track.title)
                    .setExtras(extras)
                    .build();

        } catch (Exception | Error e) {

            e.printStackTrace();
            return (new MediaDescriptionCompat.Builder()).build();
        }
    }

    /**
     * Checking isHeld before each call makes repeated calls harmless; wake locks are reference
     * counted by default, so a second acquire would need a second release. Does nothing before
     * onCreate has created the lock.
     */
    public final void applyWakeLock(boolean state) {

        if (wakeLock != null) {
            if (state) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    public final void applyWifiLock(boolean state) {

        if (wifiLock != null) {
            if (state) {
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            } else {
                if (wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }
}
