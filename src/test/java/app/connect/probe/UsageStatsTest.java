/*
 * Checks UsageStats' per-stage success rate, average score and timing average, and that save()
 * writes them so a newly made instance reads the same figures. Setting the static instance to null
 * makes getInstance build a new object.
 */
package app.connect.probe;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The per-stage figures ConnectionAttempt feeds, and their copy in the preferences. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsTest {

    @Test
    public void ratesAndAverages() {
        // Reset first so counts left by another test in this JVM do not mix in.
        UsageStats.instance = null;
        UsageStats stats = UsageStats.getInstance();
        new ConnectionAttempt(new DownloadItem("RyL71B9opcK"), RuntimeEnvironment.getApplication(), true).recordResult(2, 100);
        stats.recordResult(2, false, 0);
        stats.recordResult(2, false, 0);
        stats.recordResult(2, true, 400);
        // Four results for stage 2: two succeed (100 and 400), so the rate is 2/4 = 50 and the
        // average score is (100+0+0+400)/4 = 125.
        assertEquals(50, stats.successRate(2));
        assertEquals(125, stats.averageScore(2));
        assertEquals(0, stats.successRate(1));
        // only the last ten timings count: 3..12
        for (int seconds = 1; seconds <= 12; seconds++) stats.recordTiming(2, seconds);
        // Timings 3..12 sum to 75; 75/10 is 7.5, which is truncated to 7.
        assertEquals(7, stats.averageTiming(2));
        stats.save();
        UsageStats.instance = null;
        assertEquals(50, UsageStats.getInstance().successRate(2));
        assertEquals(7, UsageStats.getInstance().averageTiming(2));
    }
}
