package com.obravel.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.connect.probe.AppInfoHolder;
import app.connect.probe.OnlineTestSupport;
import app.connect.probe.SearchResultsFragment;

/** Starts the home screen against the stand-in server and waits for what it loads. */
@RunWith(RobolectricTestRunner.class)
public abstract class HomeTestBase {

    /**
     * The Application Robolectric made for this test.
     */
    final android.app.Application ctx = RuntimeEnvironment.getApplication();
    ActivityController<HomeActivity> controller;
    HomeActivity home;

    /** Starts HomeActivity, online (the test passes the signature check itself) or in limited mode. */
    HomeActivity start(Intent intent, boolean online) throws Exception {
        // Cleared on every start, not only at setup, so a second start in one test does not reuse
        // the first's holder.
        AppInfoHolder.instance = null;
        if (online) OnlineTestSupport.online(true);
        // setup runs create, start, resume and makes the window visible.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        return home;
    }

    /** Online start; the first visit searches preset 1, and this waits for its rows. */
    HomeActivity startWithRows() throws Exception {
        start(new Intent(ctx, HomeActivity.class), true);
        waitFor(() -> rows().getItemCount() > 0);
        return home;
    }

    RecyclerView recycler() {
        // The search results sit in the player fragment's recycler.
        return home.getPlayerFragment().getView().findViewById(R.id.mehtabellcoreanimationcardependent);
    }

    SearchResultsFragment.ResultAdapter rows() {
        // The cast fails if the recycler holds another adapter.
        return (SearchResultsFragment.ResultAdapter) recycler().getAdapter();
    }

    /** A view of a laid-out result row. */
    <T extends View> T rowView(int position, int id) throws InterruptedException {
        // A row exists in the adapter before it is laid out; this waits until its view holder
        // does.
        waitFor(() -> recycler().findViewHolderForAdapterPosition(position) != null);
        return recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    Intent nextService() {
        return shadowOf(ctx).getNextStartedService();
    }

    String str(int id) {
        return ctx.getString(id);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Every wait in these tests shares this one limit.
        OnlineTestSupport.waitFor(done, 20);
    }

    static void settle() {
        // Moves the main looper's clock 100 ms on, so posts delayed within that time run too,
        // unlike a plain idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
