package com.obravel.sounds;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ui.PlayerView;

import app.connect.probe.AppInfoHolder;
import app.connect.probe.Constants;
import app.connect.probe.DownloadItem;
import app.connect.probe.PrefCheckTask;
import app.connect.probe.ResultCallback;
import app.connect.probe.RingtoneListFragment;
import app.connect.probe.SearchResultsFragment;
import app.connect.probe.SongLookupTask;
import app.connect.probe.StringResources;
import app.connect.probe.TranslateTask;
import standin.ads.AdStandIn;

/**
 * The main screen. It shows the search results or the downloads list, takes the search and share
 * intents, and passes the download and player broadcasts on to both lists.
 */
public class HomeActivity extends AppCompatActivity {

    /** Set when a search or a download tap counts toward the ads, and when the settings screen pauses. */
    public static boolean adShown = false;
    /** Downloads go to the app's own folder (no shared folder was writable), so they wait behind a notice. */
    public boolean usingAppStorage = false;

    private SearchResultsFragment searchFragment;
    private RingtoneListFragment listFragment;
    /** The theme this screen was made with; a theme chosen in the settings recreates it on return. */
    private int themeMode;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDownloadStatus(intent);
        }
    };

    private final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlayerStatus(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the views are
        // built with it.
        NeededBeginningsDictionarycom.applyThemeToActivity(this);
        // Recorded here so that onResume can compare it with the current theme and recreate the
        // screen after a change.
        themeMode = Constants.themeMode;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        searchFragment = (SearchResultsFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
        listFragment = (RingtoneListFragment) getSupportFragmentManager().findFragmentById(R.id.downloads_fragment);
        // The search screen comes first; the downloads list is reached from the menu.
        if (savedInstanceState == null) {
            // commitNow hides the list before the first frame. A restored screen is skipped
            // because the fragment manager brings back the visibility each fragment had.
            getSupportFragmentManager().beginTransaction().hide(listFragment).commitNow();
        }

        // These are registered for the activity's whole life, not only while it is visible, so
        // both lists keep up with downloads that finish in the background. onDestroy is their only
        // unregister.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.registerReceiver(downloadReceiver, new IntentFilter(StringResources.getString(this, R.string.download_action)));
        manager.registerReceiver(playerReceiver, new IntentFilter(StringResources.getString(this, R.string.player_broadcast_action)));

        // Both start checks run only when AppInfoHolder's usingFallback is false.
        if (!AppInfoHolder.getInstance(this).usingFallback) {
            runStartChecks();
        }
        handleSearchIntent(getIntent());
    }

    /**
     * The remote check, which starts the update download when a newer version is out, and a
     * self-test of the first lookup stage of the saved order; a stage that fails its test is
     * disabled, one that passes it is enabled again.
     */
    private void runStartChecks() {
        new PrefCheckTask(this, new PrefCheckTask.Callback() {
            @Override
            public void onResult(boolean success) {
                // Stored whether the check passes or fails; the download service starts only on
                // success.
                AppInfoHolder.getInstance(HomeActivity.this).checked = success;
                if (success) {
                    startService(new Intent(HomeActivity.this, FileDownloadService.class));
                }
            }

            @Override
            public void onStart() {
            }
        }).execute();

        // Only the first stage of the saved order is tested. loadOrder must return at least one
        // entry, or this line throws.
        final int stage = NeededBeginningsDictionarycom.loadOrder(this)[0];
        new SongLookupTask(this, new ResultCallback() {
            @Override
            public void onResult(boolean success, boolean finished) {
                if (!success) {
                    NeededBeginningsDictionarycom.toggleIdInList(HomeActivity.this, stage, true);
                } else if (NeededBeginningsDictionarycom.loadIdList(HomeActivity.this).contains(stage)) {
                    NeededBeginningsDictionarycom.toggleIdInList(HomeActivity.this, stage, false);
                }
            }

            @Override
            public void onStart() {
            }
        }).execute(stage);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The fragments read the current intent, so a reused activity must hold the new one.
        setIntent(intent);
        // A new search or shared link shows the results again if the downloads list is open.
        if (listFragment.isVisible()) {
            // This undoes the hide/show transaction that the downloads menu item put on the back
            // stack, so the results are visible again.
            getSupportFragmentManager().popBackStack();
        }
        handleSearchIntent(intent);
        searchFragment.handleSendIntent(this);
    }

    /**
     * A search from the search box or a suggestion: the query is saved, unless it is one of the
     * presets the suggestions show above the history, then searched. Without a query the last
     * search is repeated.
     */
    private void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Presets are still searched but not saved, so they do not appear twice in the
            // suggestions.
            if (query != null && !SignalingProblemFlint.isPreset(this, query)) {
                // The authority must match the suggestions provider's own, or the query goes to a
                // provider that does not exist.
                new SearchRecentSuggestions(this, "com.obravel.sounds.SignalingProblemFlint",
                        SignalingProblemFlint.DATABASE_MODE_QUERIES).saveRecentQuery(query, null);
            }
            // This is also called with a null query.
            searchFragment.search(query, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (themeMode != Constants.themeMode) {
            // recreate() does not stop this method, so the preference below is still read on the
            // old instance.
            recreate();
        }
        // This is read again on every resume because the settings screen can change it while this
        // screen is paused.
        usingAppStorage = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(StringResources.getString(this, R.string.RingingReceiveGongsPreexisting), false);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_downloads) {
            // Back returns to the search results.
            if (listFragment.isHidden()) {
                // Only when the list is hidden, so repeated taps do not stack extra back entries.
                // addToBackStack lets Back and onNewIntent reverse it.
                getSupportFragmentManager().beginTransaction().hide(searchFragment).show(listFragment)
                        .addToBackStack(null).commit();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(this, HavingAdvertisingPots.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public SearchResultsFragment getPlayerFragment() {
        return searchFragment;
    }

    /** Pauses the player; the row shown as playing is cleared at once, not when the player reports. */
    public void pausePlayback(boolean clearRow) {
        // The player is static on the service and is null while no playback service exists.
        if (PlaybackService.player != null) {
            PlaybackService.player.setPlayWhenReady(false);
        }
        if (clearRow) {
            searchFragment.clearPlaying();
        }
    }

    public void refreshPlayerAds(boolean force) {
        AdStandIn.refresh(force);
    }

    /** Looks up the lyrics for the query and shows them in a dialog. */
    public void showLyrics(String query) {
        new TranslateTask(new TranslateTask.Callback() {
            @Override
            public void onFailed() {
                searchFragment.hideLoading();
                Toast.makeText(HomeActivity.this, R.string.lyrics_not_found, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResult(String lyrics, String title) {
                searchFragment.hideLoading();
                // A dialog shown for a finishing activity has no window to attach to, so a late
                // result is dropped. The loading indicator is still hidden above.
                if (!isFinishing()) {
                    new AlertDialog.Builder(HomeActivity.this).setTitle(title).setMessage(lyrics)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }

            @Override
            public void onStart() {
                searchFragment.showLoading();
            }
        }).execute(query);
    }

    /**
     * Passes a download status on to both lists. DownloadTask sends 1-18 (odd for the audio file,
     * even for the video file, 14 for written tags); FileDownloadService sends 7366 start, 7344
     * progress, 7361 done, 7322 retry and 7333 failed.
     */
    private void onDownloadStatus(Intent intent) {
        // A missing status reads as 0, which matches no branch, so the broadcast is ignored.
        int status = intent.getIntExtra(StringResources.getString(this, R.string.extra_status), 0);
        DownloadItem item = (DownloadItem) intent.getSerializableExtra(StringResources.getString(this, R.string.extra_item));
        // Progress statuses carry plain extras instead of an item; 3 is for the first file and 4
        // for the second.
        if (status == 3 || status == 4) {
            String title = intent.getStringExtra(StringResources.getString(this, R.string.extra_title));
            String id = intent.getStringExtra(StringResources.getString(this, R.string.extra_id));
            int downloadId = intent.getIntExtra(StringResources.getString(this, R.string.extra_notification_id), 0);
            int progress = intent.getIntExtra(StringResources.getString(this, R.string.extra_progress), 0);
            String size = intent.getStringExtra(StringResources.getString(this, R.string.extra_size_text));
            if (status == 3) {
                searchFragment.onDownloadProgress(downloadId, progress);
                listFragment.setDownloadState(title, id, downloadId, progress, size, this);
            } else {
                searchFragment.onConvertProgress(downloadId, progress);
                listFragment.setSecondaryDownloadState(title, id, downloadId, progress, size, this);
            }
            return;
        }
        // Both tagging statuses read the item, so their broadcasts must carry it.
        if (status == 17 || status == 18) {
            // Tagging: a message while it runs, the final file when it is done.
            item.message = intent.getStringExtra(StringResources.getString(this, R.string.extra_message));
            boolean finished = intent.getBooleanExtra(StringResources.getString(this, R.string.extra_finished), false);
            if (status == 17 && finished) {
                searchFragment.onItemUriUpdated(item);
                listFragment.markCompleted(item, this);
            } else if (status == 17) {
                listFragment.setStatus(item, this);
            } else if (finished) {
                searchFragment.onConvertPathUpdated(item);
                listFragment.markCompletedSecondary(item, this);
            } else {
                listFragment.setSecondaryStatus(item, this);
            }
            return;
        }
        // 7322 (retry) has no case here and changes neither list.
        switch (status) {
            case 1: // queued
                searchFragment.onDownloadQueued(item);
                listFragment.setItemFlag(item, true, item.errorMessage);
                break;
            case 2:
                searchFragment.onConvertQueued(item);
                listFragment.setSecondaryItemFlag(item, true, item.errorMessage);
                break;
            case 5: // complete
                searchFragment.onDownloadComplete(item);
                listFragment.markCompleted(item, this);
                break;
            case 6:
                searchFragment.onConvertComplete(item);
                listFragment.markCompletedSecondary(item, this);
                break;
            case 7: // failed or cancelled: the row offers retry and remove
                // The error message is stored as the row's status so the row shows why it stopped.
                item.status = item.errorMessage;
                searchFragment.onDownloadReady(item);
                listFragment.addOrUpdateItem(item);
                break;
            case 8:
                item.status = item.errorMessage;
                searchFragment.onConvertReady(item);
                listFragment.addOrUpdateSecondary(item);
                break;
            case 11: // started
                searchFragment.onDownloadStarted(item);
                listFragment.addPendingItem(item, this);
                break;
            case 12:
                searchFragment.onConvertStarted(item);
                listFragment.addPendingSecondary(item, this);
                break;
            case 14: // tags written
                searchFragment.onItemSizesLoaded(item);
                listFragment.updateProgress(item);
                break;
            case 7366:
            case 7344:
                searchFragment.showLoading();
                break;
            case 7361: // the update is downloaded: the package installer takes it
                searchFragment.hideLoading();
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(NeededBeginningsDictionarycom.getFileUri(this,
                                new File(NeededBeginningsDictionarycom.getUpdateFilePath(this))),
                        StringResources.getString(this, R.string.update_mime_type)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                break;
            case 7333:
                searchFragment.hideLoading();
                break;
        }
    }

    /** Player broadcasts: 101 the title, 102 the status (stopped clears the playing row, video mode shows the video), 15/16 a failed stream. */
    private void onPlayerStatus(Intent intent) {
        // A missing command reads as 0 and is ignored.
        int command = intent.getIntExtra(StringResources.getString(this, R.string.extra_command), 0);
        if (command == 101) {
            setTitle(intent.getStringExtra(StringResources.getString(this, R.string.extra_value)));
        } else if (command == 102) {
            boolean video = intent.getBooleanExtra(StringResources.getString(this, R.string.extra_video_mode), false);
            PlayerView videoView = findViewById(R.id.video_view);
            // The player is detached when not in video mode, so the hidden view does not keep
            // rendering it.
            videoView.setPlayer(video ? PlaybackService.player : null);
            videoView.setVisibility(video ? View.VISIBLE : View.GONE);
            // The same extra is a String for command 101 and a boolean for 102; false means
            // playback stopped.
            if (!intent.getBooleanExtra(StringResources.getString(this, R.string.extra_value), false)) {
                searchFragment.clearPlaying();
            }
        } else if (command == 15 || command == 16) {
            searchFragment.onItemStopped((DownloadItem) intent.getSerializableExtra(StringResources.getString(this, R.string.extra_track)));
        }
    }
}
