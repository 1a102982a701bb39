/*
 * Drives DownloadQueueService by calling onStartCommand with commands from
 * OnlineTestSupport.command. It records the broadcasts the service sends and checks the static
 * activeDownloads map and executor after each step. The first test queues downloads, repeats one,
 * then removes them one by one until the foreground notification stops. The second checks that
 * destroying the service lets the executor's threads end. Each call gets a new start id, counting
 * up from 1.
 */
package com.obravel.sounds;

import static app.connect.probe.OnlineTestSupport.command;
import static app.connect.probe.OnlineTestSupport.record;
import static app.connect.probe.OnlineTestSupport.status;
import static app.connect.probe.OnlineTestSupport.video;
import static app.connect.probe.OnlineTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.connect.probe.DownloadTask;
import app.connect.probe.OnlineTestSupport;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The download service's commands, its foreground notification and its three download threads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueServiceTest {

    @Test
    public void commandsQueueRunAndDropDownloads() throws Exception {
        Context ctx = OnlineTestSupport.online(true);
        List<Intent> got = record(ctx);
        DownloadQueueService service = Robolectric.buildService(DownloadQueueService.class).create().get();
        // The foreground notification with id 1 is posted by create, before any command arrives.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());

        // Stage 2 waits for its converter, so the first three downloads stay running.
        for (int i = 0; i < 4; i++) {
            // Items dqsItem0000 to dqsItem0003, each with command 1 and the
            // NationalSwitchingAgency extra set to 2.
            service.onStartCommand(command(ctx, 1, video("dqsItem000" + i)).putExtra(ctx.getString(R.string.NationalSwitchingAgency), 2), 0, i + 1);
        }
        // Command 2 for an item already queued, then command 1 for it again; map keys are the item
        // id plus "audio", and the assertSame below shows the repeat kept the first task instead
        // of replacing it.
        service.onStartCommand(command(ctx, 2, video("dqsItem0000")), 0, 5);
        DownloadTask first = DownloadQueueService.activeDownloads.get("dqsItem0000audio");
        service.onStartCommand(command(ctx, 1, video("dqsItem0000")), 0, 6);

        assertSame(first, DownloadQueueService.activeDownloads.get("dqsItem0000audio"));
        // Five entries, four from the loop plus one from command 2, split as three running on the
        // pool's threads and two waiting in its queue.
        assertEquals(5, DownloadQueueService.activeDownloads.size());
        assertEquals(3, DownloadQueueService.executor.getPoolSize());
        assertEquals(2, DownloadQueueService.executor.getQueue().size());
        // each download reports itself queued (1/2) at once, and started (11/12) when a thread takes it
        waitFor(() -> got.stream().filter(i -> status(ctx, i) == 1 || status(ctx, i) == 2).count() == 5
                && got.stream().filter(i -> status(ctx, i) == 11 || status(ctx, i) == 12).count() >= 3, 10);

        // Commands 5, 7 and 10 on items 0000 and 0001, and 9 on 0003, leave a single entry and an
        // empty queue; the foreground notification stays up while that one remains.
        service.onStartCommand(command(ctx, 5, video("dqsItem0000")), 0, 7);
        service.onStartCommand(command(ctx, 7, video("dqsItem0001")), 0, 8);
        service.onStartCommand(command(ctx, 10, video("dqsItem0000")), 0, 9);
        service.onStartCommand(command(ctx, 9, video("dqsItem0003")), 0, 10);
        assertEquals(1, DownloadQueueService.activeDownloads.size());
        assertEquals(0, DownloadQueueService.executor.getQueue().size());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Removing the last item, dqsItem0002, empties the map, and only then does the foreground
        // notification stop.
        service.onStartCommand(command(ctx, 9, video("dqsItem0002")), 0, 11);
        assertTrue(shadowOf(service).isForegroundStopped());
        waitFor(() -> got.stream().filter(i -> status(ctx, i) == 7 || status(ctx, i) == 8).count() >= 3, 10);
        // The first broadcast with status 8 must carry the error_cancelled text as its error
        // message.
        Intent cancelled = got.stream().filter(i -> status(ctx, i) == 8).findFirst().get();
        assertEquals(ctx.getString(R.string.error_cancelled), cancelled.getStringExtra(ctx.getString(R.string.extra_error_message)));
    }

    /** A destroyed service lets its download threads end once their work is done. */
    @Test
    public void destroyEndsTheDownloadThreads() throws Exception {
        ServiceController<DownloadQueueService> controller = Robolectric.buildService(DownloadQueueService.class).create();
        // The pool is read right after create, so the wait below is on the same executor the
        // service started with.
        ThreadPoolExecutor threads = DownloadQueueService.executor;
        // Starting all core threads ensures live threads exist; awaitTermination returns true only
        // once the pool is shut down and they have ended.
        threads.prestartAllCoreThreads();
        controller.destroy();
        assertTrue(threads.awaitTermination(5, TimeUnit.SECONDS));
    }
}
