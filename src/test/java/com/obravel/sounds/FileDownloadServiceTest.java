/*
 * Calls FileDownloadService's onHandleIntent directly on the test thread and collects every
 * broadcast it sends. The online test checks the progress values and the saved file; the offline
 * test checks the exact sequence of status codes.
 */
package com.obravel.sounds;

import static app.connect.probe.OnlineTestSupport.record;
import static app.connect.probe.OnlineTestSupport.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.connect.probe.OnlineTestSupport;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The file download service fetches its fixed file and reports its progress. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {

    private static List<Integer> fetch(Context ctx, String key) {
        // Recording starts before the service exists, so no broadcast is missed; idling the main
        // looper delivers any that were still posted.
        List<Intent> got = record(ctx);
        Robolectric.buildService(FileDownloadService.class).create().get().onHandleIntent(new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // With a key, each intent maps to that int extra (-1 if it is missing); with null, it maps
        // to its status.
        return got.stream().map(i -> key == null ? status(ctx, i) : i.getIntExtra(key, -1)).collect(Collectors.toList());
    }

    @Test
    public void fetchesTheFileWithProgress() throws Exception {
        Context ctx = OnlineTestSupport.online(true);

        List<Integer> progress = fetch(ctx, ctx.getString(R.string.extra_progress));

        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertTrue(progress.size() > 10);
        // Strict growth is checked only from index 2 up to the next-to-last value, so index 1 and
        // the final 100 may repeat their neighbour.
        for (int i = 2; i < progress.size() - 1; i++) assertTrue(progress.get(i) > progress.get(i - 1));
        // The downloaded file at the NeededBeginningsDictionarycom path must exist and be
        // non-empty.
        assertTrue(new File(NeededBeginningsDictionarycom.getUpdateFilePath(ctx)).length() > 0);
    }

    @Test
    public void givesUpAfterThreeFailedAttempts() throws Exception {
        Context ctx = OnlineTestSupport.online(false);

        List<Integer> codes = fetch(ctx, null);

        // The exact order is asserted: the pair 7366, 7322 twice, then 7366 followed by 7333, so
        // any change in the retry count or in the codes fails here.
        assertEquals(java.util.Arrays.asList(7366, 7322, 7366, 7322, 7366, 7333), codes);
    }
}
