/*
 * Prepares the Robolectric application for tests that download: it registers OkDownload's and
 * Picasso's content providers, reports free space on the root path, and can start SiteServer on
 * its default port. The other helpers build a download command the way the screens do, collect the
 * broadcasts it sends and read their status. waitFor polls the main looper until a condition
 * holds.
 */
package app.connect.probe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.obravel.sounds.DownloadQueueService;
import com.obravel.sounds.R;
import com.squareup.picasso.PicassoProvider;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.SiteServer;

/** Set-up shared by the download tests: the stand-in server, the library providers, the app past its check. */
public final class OnlineTestSupport {

    private OnlineTestSupport() {}

    public static Context online(boolean server) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Sets usingFallback to false on the shared AppInfoHolder before any test code reads it.
        AppInfoHolder.getInstance(ctx).usingFallback = false;
        // Registers the providers the download and image libraries need, under authorities formed
        // from the app package.
        Robolectric.setupContentProvider(OkDownloadProvider.class, "com.obravel.sounds.com.liulishuo.okdownload");
        Robolectric.setupContentProvider(PicassoProvider.class, "com.obravel.sounds.com.squareup.picasso");
        // 100000 blocks, all of them free and available, on the root path. A test can register
        // smaller numbers afterwards, as the no-space test does.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        if (server) SiteServer.start(SiteServer.DEFAULT_PORT);
        return ctx;
    }


    /** Creates the app's FileProvider, which Robolectric does not create from the manifest. */
    public static void fileProvider() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.obravel.sounds.provider";
        info.grantUriPermissions = true;
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // The deadline lies seconds times 1000 ms from now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Advancing the paused main looper by 20 ms runs posted callbacks such as broadcast
            // deliveries. The real sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Collects the download-action broadcasts (DownloadTask's statuses, FileDownloadService's codes). */
    public static List<Intent> record(Context ctx) {
        // A copy-on-write list lets the test stream over it while deliveries keep appending.
        List<Intent> got = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(ctx.getString(R.string.download_action)));
        return got;
    }

    public static int status(Context ctx, Intent intent) {
        // A broadcast without a status reads as 0.
        return intent.getIntExtra(ctx.getString(R.string.extra_status), 0);
    }

    /** A command intent for the download service, as the screens send it. */
    public static Intent command(Context ctx, int command, DownloadItem item) {
        // Carries the numeric command and the item as a serializable extra.
        return new Intent(ctx, DownloadQueueService.class).putExtra(ctx.getString(R.string.extra_command), command)
                .putExtra(ctx.getString(R.string.extra_item), item);
    }

    /** A search result of the stand-in site. */
    public static DownloadItem video(String id) {
        DownloadItem item = new DownloadItem(id);
        item.title = "Song " + id;
        item.subtitle = "Artist " + id;
        // The page, the thumbnail and the id all point at the local server on port 8765.
        item.sourceUrl = "http://127.0.0.1:8765/watch?v=" + id;
        item.thumbnailUrl = "http://127.0.0.1:8765/thumb/" + id + "/default.jpg";
        return item;
    }
}
