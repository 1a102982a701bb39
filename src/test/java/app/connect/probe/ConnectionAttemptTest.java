package app.connect.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Link resolving: stage order, disabled and forced stages, running out, the video stages. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionAttemptTest {

    Context ctx;
    DownloadItem item;
    ConnectionAttempt attempt;

    @Before
    public void setUp() throws Exception {
        ctx = OnlineTestSupport.online(true);
        // The counts live in a static singleton. Clearing it keeps counts from earlier tests out
        // of the runsOut totals.
        UsageStats.instance = null;
        item = OnlineTestSupport.video("RyL71B9opcK");
        attempt = new ConnectionAttempt(item, ctx, true);
    }

    /** Stages run in the saved order, and each call goes on with the next one. */
    @Test
    public void savedOrder() throws Exception {
        NeededBeginningsDictionarycom.saveOrder(ctx, new int[]{0, 4, 3, 2, 1});
        attempt.connect(false);
        assertEquals(0, item.format);
        // The attempt reports finished after its first stage, yet the next connect still moves on
        // to stage 4.
        assertTrue(attempt.isFinished());
        attempt.connect(false);
        assertEquals(4, item.format);
        assertTrue(item.resolvedUrl.endsWith(".m4a"));
    }

    @Test
    public void disabledStageIsSkipped() throws Exception {
        NeededBeginningsDictionarycom.saveOrder(ctx, new int[]{4, 0, 3, 2, 1});
        // The disabled stage is first in the order, so the first result comes from the stage after
        // it.
        NeededBeginningsDictionarycom.toggleIdInList(ctx, 4, true);
        attempt.connect(false);
        assertEquals(0, item.format);
    }

    /** A forced format runs that stage alone, even when it is disabled. */
    @Test
    public void forcedFormat() throws Exception {
        NeededBeginningsDictionarycom.toggleIdInList(ctx, 0, true);
        item.forcedFormat = 0;
        attempt.connect(false);
        assertEquals(0, item.format);
        try {
            // A forced format gets one stage only, so a second call has nothing left to try.
            attempt.connect(false);
            fail();
        } catch (ServiceException expected) {
            assertEquals(ctx.getString(R.string.error_no_link), expected.getMessage());
        }
    }

    /** A page no service knows: every stage fails and is counted, then ServiceException. */
    @Test
    public void runsOut() throws Exception {
        item.sourceUrl = "http://127.0.0.1:8765/watch?v=none";
        // Stage 4 is disabled, so it is never tried and never counted. Stages 0-3 each fail once.
        NeededBeginningsDictionarycom.toggleIdInList(ctx, 4, true);
        try {
            attempt.connect(false);
            fail();
        } catch (ServiceException expected) {
            // Running out does not mark the attempt finished.
            assertFalse(attempt.isFinished());
        }
        for (int stage = 0; stage < 4; stage++) {
            assertEquals(1, (int) UsageStats.getInstance().totalCounts.get(stage));
        }
        assertFalse(UsageStats.getInstance().totalCounts.containsKey(4));
    }

    /** Quality 1 keeps to 360p; the others take 720p where the settings allow HD. */
    @Test
    public void videoQuality() throws Exception {
        NeededBeginningsDictionarycom.setHdOnWifiEnabled(ctx, true);
        // Quality 1 gives the 360p file even with HD allowed on Wi-Fi. 720 gives the 720p file.
        assertTrue(new ConnectionAttempt(item, ctx, false).tryStages(1, true, false));
        assertTrue(item.alternateUrl.endsWith("-360p.mp4"));
        assertTrue(new ConnectionAttempt(item, ctx, false).tryStages(720, true, false));
        assertTrue(item.alternateUrl.endsWith("-720p.mp4"));
        MediaUrlResolverTest.assertDownloads(item.alternateUrl, "video/");
    }
}
