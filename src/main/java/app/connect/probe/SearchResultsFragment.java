/*
 * Shows search results as cards in a RecyclerView, fetches them page by page through a SongLoader,
 * and shows each row's play, download and conversion state. A search starts in search(), which
 * hands the query to the loader; results come back through the SongListener methods, and
 * onSongsLoaded appends them to the ResultAdapter. Most row taps either fill PlaybackService's
 * static track list and start that service, or send DownloadQueueService an intent carrying the
 * item and a numeric command. The service's progress reaches the fragment's on… methods, which
 * forward it to the adapter's mark… and update… methods; these change DownloadItem flags and
 * rebind the row. Shared state lives in fields: the context stored in onAttach, the playing row,
 * the paging flag, the query and two counters that decide when ads refresh, and onAttach has to
 * run before onCreate because onCreate reads that context.
 */
package app.connect.probe;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.DownloadQueueService;
import com.obravel.sounds.HomeActivity;
import com.obravel.sounds.PlaybackService;
import com.obravel.sounds.R;
import com.obravel.sounds.SignalingProblemFlint;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The fragment passes itself as the SongListener to each SongLoader it builds; onLoadStarted,
 * onLoadFailed and onSongsLoaded implement that interface.
 */
public class SearchResultsFragment extends Fragment implements SongListener {

    /**
     * Created in onCreateView only while still null, so the list and its items outlive a destroyed
     * and rebuilt view for as long as the fragment lives. Every download and convert callback
     * skips its work while this is null.
     */
    private ResultAdapter adapter;
    /**
     * Placeholder tints until onAttach reads the theme. ResultViewHolder reads index 0 for the
     * main buttons and index 1 for the two progress buttons, and only below Lollipop.
     */
    private int[] colors = {Color.LTGRAY,Color.LTGRAY,Color.LTGRAY};
    /**
     * Card color for idle rows; selectedColor below is the card color for rows that are playing or
     * loading.
     */
    private int backgroundColor = Color.WHITE;
    private int selectedColor = Color.WHITE;
    private SearchManager searchManager;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private BaseAsyncTask searchTask;
    private RecyclerView recyclerView;
    /**
     * Starts as the host activity from onAttach, but search() overwrites it with whatever context
     * its caller passes. Many methods cast it to HomeActivity, so they work only while it is an
     * instance of that class.
     */
    private Context context;
    /**
     * Adapter position of the row whose playback this fragment started, or -1 for none. playItem
     * sets it; clearPlaying, onItemStopped and a second tap on the same row reset it to -1.
     */
    private int playingPosition = -1;
    private LinearLayoutManager layoutManager;
    /**
     * These three are refreshed on every scroll event and read straight away by the page-end test;
     * nothing else reads them.
     */
    private int totalCount;
    private int firstVisiblePosition;
    private int visibleCount;
    /**
     * Seconds left on the download notice dialog. downloadAudio and downloadVideo set it to 10
     * before posting the first tick, so no tick ever reads this starting value.
     */
    private int countdown = 15;
    /**
     * Handler() with no looper argument binds to the looper of the thread that constructs the
     * fragment. The countdown ticks run there, and onDestroy removes any that are still queued.
     */
    private Handler handler = new Handler();
    /**
     * True from the moment a next-page load is requested until onSongsLoaded or onLoadFailed
     * clears it. New searches through search() neither set nor check it.
     */
    private boolean loading;
    /**
     * Built lazily by whichever of onCreate, onCreateView or search runs first. The fallback flag
     * is passed as the value AppInfoHolder holds at that moment.
     */
    private SongLoader loader;
    /**
     * Counts searches since the last ad refresh. onCreateOptionsMenu treats 0 as no search yet,
     * but showAdIfNeeded also sets it back to 0 after every third search.
     */
    private int requestCount = 0;
    /**
     * Counts queued audio and video downloads since the last refresh they caused; showAdIfNeeded
     * resets it once it reaches 5.
     */
    private int adCounter = 0;

    /**
     * Last search text. search() keeps the old value when passed null, and onLoadStarted empties
     * it after a preset search, so later menu builds treat it as no query.
     */
    private String query = Constants.emptyText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The stored context is always the host activity, not the context passed in. Later code
        // casts it to HomeActivity.
        this.context = getActivity();
        // The attribute array and the color-resource array are paired by index. Index 0 of the
        // result tints the main buttons and index 1 the progress buttons.
        colors = NeededBeginningsDictionarycom.getThemeColors(this.context,new int[]{R.attr.colorPrimaryDark, R.attr.customAttrColorPrimaryLight},new int[]{R.color.customColorPrimaryDark, R.color.customColorPrimaryLight});
        // Only the first entry of each single-attribute lookup is kept.
        backgroundColor = NeededBeginningsDictionarycom.getThemeColors(this.context,new int[]{R.attr.customAttrColorBackgrounds}, new int[]{android.R.color.white})[0];
        selectedColor = NeededBeginningsDictionarycom.getThemeColors(this.context,new int[]{R.attr.customAttrColorPrimaryLight}, new int[]{android.R.color.white})[0];
    }
    public final void releasePlayer() {
    }

    @Override
    public void onLoadStarted(boolean fromStart)
    {
        // The spinner shows for both new searches and next-page loads. hideLoading in
        // onSongsLoaded or onLoadFailed hides it again.
        showLoading();
        // The action bar title becomes the query, or the app name when the query is empty. A
        // failure here is logged and does not stop the rest of the method.
        if(context instanceof HomeActivity) {

            try {
                if(StringUtils.isEmpty(query)) {
                    ((HomeActivity) context).setTitle(StringResources.getString(context,R.string.app_name));
                } else
                ((HomeActivity) context).setTitle(query);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A true fromStart clears the old rows before new ones arrive, so the append in
        // onSongsLoaded starts from an empty list.
        if (fromStart) {
            if (adapter != null) adapter.clearItems();
            NeededBeginningsDictionarycom.hideKeyboard(context);
            // Collapsing the view and clearing its focus keeps the search field from holding the
            // keyboard open once the search has begun.
            if (searchView != null) {
                searchView.setIconified(true);

                    searchView.setIconified(true);
                    searchView.clearFocus();
                
                    // A preset query is erased from both the field and the box, so the box reopens
                    // empty. Any other query is written back into the box so it shows what was
                    // searched.
                    if (SignalingProblemFlint.isPreset(getContext(), query)) {

                        query = Constants.emptyText;

                        searchView.setQuery(query, false);

                } else
                        searchView.setQuery(query, false);

            }
        }
    }

    @Override
    public void onLoadFailed() {
        // Clearing loading lets the next scroll to the end retry the page that failed.
        hideLoading();
        loading = false;
        // The dialog appears only when neither Wi-Fi nor mobile data is connected; any other
        // failure just hides the spinner.
        if (!DownloadTask.isWifiConnected(context) && !DownloadTask.isMobileConnected(context)) {
            // The dialog theme follows the app's current theme mode.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, NeededBeginningsDictionarycom.getDialogThemeResId(Constants.themeMode)));
            builder.setTitle(StringResources.getString(context,R.string.FourthOttNokiadevelopedBreaking))
                    .setMessage(StringResources.getString(context,R.string.PressProducedDualUponAdoption)).setCancelable(true)
                    .setPositiveButton(StringResources.getString(context,R.string.HelpedSimilarIndicates), null);
            Dialog dialog = builder.create();
            // Showing a dialog on a finishing activity can throw, so it is skipped then.
            if (context instanceof Activity && !((Activity) context).isFinishing()) dialog.show();
        }
    }

    public void clearPlaying()
    {
        // Nothing happens when no row is marked as playing, so a second call does nothing.
        if(playingPosition>=0) {
            releasePlayer();
            if(adapter!=null) {
                // getItem returns null for a position past the end of the list, for example after
                // a new search cleared the rows. In that case only playingPosition is reset.
                DownloadItem lastPlaying = adapter.getItem(playingPosition);
                if (lastPlaying != null) {
                    lastPlaying.loading = false;
                    lastPlaying.playing = false;
                    lastPlaying.playPosition = 0;
                    lastPlaying.bufferPosition = 0;
                    NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, playingPosition);
                }
            }
            // Reset even when the adapter or the row is gone, so the next playItem call starts a
            // fresh play rather than toggling a pause.
            playingPosition = -1;
        }
    }

    private boolean onSearchMenuClicked(MenuItem item) {
        // Installed only when no SearchView could be set up. The result of the activity's search
        // request decides whether the menu click counts as handled.
        return ((HomeActivity)context).onSearchRequested();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(null);
        }  catch (Exception e)
            {
                e.printStackTrace();
            }

        setHasOptionsMenu(true);
        // The context read here was stored in onAttach, which the fragment lifecycle runs before
        // onCreate.
        searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);

        // The loader may already exist if search() ran first.
        if (loader == null) {
            loader = new SongLoader(this, context, AppInfoHolder.getInstance(context).usingFallback);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // In fallback mode no menu is inflated; every menu build starts a search with empty
            // text instead.
            if(AppInfoHolder.getInstance(getContext()).usingFallback) {
                search(Constants.emptyText, getContext());
                return;
            }
            // The menu is inflated and the title reset on every menu build, so both reflect the
            // current query.
            inflater.inflate(R.menu.donesincefrequency, menu);
            if (context instanceof HomeActivity) {
                try {
                    if (StringUtils.isEmpty(query)) {
                        ((HomeActivity) context).setTitle(StringResources.getString(context,R.string.app_name));
                    } else {
                        ((HomeActivity) context).setTitle(query);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Normally already set in onCreate; fetched again in case that lookup gave null.
            if (searchManager == null)
                searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            searchMenuItem = menu.findItem(R.id.rtttlrtxseptsnippetsdrivinggopinath);

            // Any exception while setting up the action view, such as a failed cast to SearchView,
            // leaves searchView null. The code below then falls back to the activity's own search.
            try {
                searchView = (SearchView) searchMenuItem.getActionView();
                searchView.setIconifiedByDefault(true);
                searchView.setFocusable(true);
                searchView.setSearchableInfo(searchManager.getSearchableInfo(((HomeActivity) context).getComponentName()));
                searchView.setQueryRefinementEnabled(true);
                searchView.setQueryHint(StringResources.getString(context,R.string.DetectStyleMobileSiemensSecondgeneration));
                // Restores the current query so the box matches the last search after the menu is
                // rebuilt.
                searchView.setQuery(query, false);
            } catch (Exception e) {
                searchView = null;
                e.printStackTrace();
            }

            if (searchView == null) {
                try {
                    searchMenuItem.setOnMenuItemClickListener(item -> onSearchMenuClicked(item));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The activity intent decides whether a shared-text launch has already supplied a
            // query.
            Activity activity = getActivity();
            Intent intent = null;
            if (activity != null) intent = activity.getIntent();

            // Only an empty list triggers this. The action test passes for a null action or any
            // action other than ACTION_SEND; ACTION_SEND is skipped because handleSendIntent in
            // onCreateView has already searched the shared text.
            if (adapter != null && adapter.getItemCount() == 0 && intent != null) {
                if ((intent.getAction() == null
                        || (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_SEND)))) {
                    try {
                        // With requestCount at 0, a default query from resources is searched;
                        // otherwise the search field is opened for typing. Because showAdIfNeeded
                        // sets requestCount back to 0 after every third search, an empty list at
                        // that point also gets the default search.
                        if (requestCount == 0) {
                            search(StringResources.getString(context,R.string.LandlineDrivingBeingCombines), context);
                            return;
                        } else {

                            if (searchView != null) {
                                searchView.setIconified(false);
                                searchView.requestFocusFromTouch();
                            } else
                                ((HomeActivity) context).onSearchRequested();
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }

            if(AppInfoHolder.getInstance(context).usingFallback){
                if (searchView!=null) searchView.setVisibility(View.GONE);
                if (searchMenuItem!=null) searchMenuItem.setVisible(false);
                search(Constants.emptyText, context);
            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.sectioneventsfilesmastertonedual, container, false);


        // The list size changes with every page and search, so the RecyclerView is not treated as
        // fixed size.
        recyclerView = v.findViewById(R.id.mehtabellcoreanimationcardependent);
        recyclerView.setHasFixedSize(false);
        // With no item animator, the frequent notifyItemChanged calls from progress callbacks
        // rebind rows without change animations.
        recyclerView.setItemAnimator(null);
        // Reusing an existing adapter keeps earlier results when the view is rebuilt. The layout
        // manager is new each time because it belongs to the new RecyclerView.
        if(adapter==null) adapter = new ResultAdapter();
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                // This loads the next page once the last visible row reaches the end of the list.
                // The loading flag blocks repeat triggers until onSongsLoaded or onLoadFailed clears it. Lists
                // of 10 or fewer items never page. For example, 5 visible rows starting at row 20
                // of 25 items give 25 >= 25, so a load is triggered.
                if (!loading && ((visibleCount + firstVisiblePosition) >= totalCount)
                        && totalCount > 10) {
                    // End has been reached
                    loading = true;
                    // A null query with false is what this listener sends for the next page;
                    // search() instead passes the query and true.
                    loader.load(null, false);

               }
            }

        });

        // Covers a view created before onCreate has built a loader.
        if (loader == null) {
            loader = new SongLoader(this, context, AppInfoHolder.getInstance(context).usingFallback);
        }

        // Runs on every view creation, so while the activity still holds an ACTION_SEND intent,
        // rebuilding the view searches the shared text again.
        handleSendIntent(context);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // A countdown still running would act on the dialog of the destroyed screen.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void search(String query, Context context)
    {

        // The caller's context replaces the stored one, and every later cast to HomeActivity uses
        // it.
        this.context = context;
        // A null query repeats the previous search; handleSendIntent reaches this case when the
        // shared intent has no text.
        if(query!=null) this.query = query;

        if (loader == null) {
            loader = new SongLoader(this, context, AppInfoHolder.getInstance(context).usingFallback);
        }
        if(searchTask!=null) searchTask.cancel(true);

        // The stored query is sent, not the argument, so a null argument searches the previous
        // text again.
        loader.load(this.query,true);
        // Counted before showAdIfNeeded, so the third search in a row reaches the threshold. For
        // example, counts 0, 1 and 2 become 1, 2 and 3, and at 3 the refresh fires and the count
        // goes back to 0.
        requestCount++;

        showAdIfNeeded();

    }

    public final void showAdIfNeeded() {

        // Returns silently before onAttach, or after a search that passed a null context.
        if(context==null) return;
        // Fallback mode never refreshes ads and leaves both counters untouched.
        if(AppInfoHolder.getInstance(context).usingFallback) return;
        // The flag is raised on every call that gets past the two checks above, whether or not a
        // refresh happens below.
        HomeActivity.adShown = true;
        // Queued audio and video downloads bump adCounter. At 5 or more, ads are refreshed
        // and adCounter resets. Otherwise, every third search refreshes them and resets
        // requestCount. For example, three searches with no queued downloads trigger one refresh.
        if(adCounter>0 && adCounter>=5)
        {
            ((HomeActivity)context).refreshPlayerAds(false);
            adCounter=0;
        } else if(requestCount >=3)
        {
            ((HomeActivity)context).refreshPlayerAds(false);
            // With adCounter at 6 and requestCount at 4, only the first branch runs and
            // requestCount stays 4. The next call with adCounter below 5 then refreshes through
            // this branch.
            requestCount=0;
        }

    }

    @Override
    public void onSongsLoaded(ArrayList<DownloadItem> items, String source) {
        // Clearing loading first re-enables paging for the next scroll to the end.
        loading = false;
        hideLoading();
        // Items are appended; a new search has already emptied the list in onLoadStarted.
        if(adapter!=null) adapter.addItems(items);
    }

    public final void showLoading() {
        // The spinner lives in the activity layout. If the context is not a HomeActivity, the cast
        // throws, and the exception is only logged.
        try {
            ((ProgressBar) ((HomeActivity) context).findViewById(R.id.eithervesamattitreoottspecial)).setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public final void hideLoading()
    {
        try {
            ((ProgressBar) ((HomeActivity) context).findViewById(R.id.eithervesamattitreoottspecial)).setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so each holder reads the fragment's adapter, colors and playingPosition
     * directly and shares them with every other row.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public final TextView titleText;
        public final TextView sizeText;
        public final TextView timeText;
        public final ImageView thumbnail;
        public final TextView uploaderText;
        public final AppCompatButton downloadAudioButton;
        public final AppCompatButton audioProgressButton;
        public final AppCompatButton playAudioButton;
        public final AppCompatButton downloadVideoButton;
        public final AppCompatButton playVideoButton;
        public final AppCompatButton videoProgressButton;
        public final ProgressBar downloadProgress;
        public final CardView card;
        public final LinearLayout extraRow;
        public final AppCompatButton playButton;
        public final ProgressBar progressBar;
        /**
         * This is the context the adapter passed in. Inside the holder, a bare context means this
         * field, while SearchResultsFragment.this.context is the fragment's field, which search()
         * may have replaced since.
         */
        public final Context context;

        public ResultViewHolder(View itemView, Context context, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener) {
            super(itemView);

            this.context = context;
            card = (CardView)itemView;
            // card is the item view itself, so this listener pair also covers taps on the row
            // background. The adapter's onClick does nothing, and its onLongClick acts only on the
            // two download buttons.
            card.setOnClickListener(onClickListener);
            card.setOnLongClickListener(onLongClickListener);
            thumbnail = itemView.findViewById(R.id.believedseoemail);
            downloadAudioButton = itemView.findViewById(R.id.consectexcerptschanneldeviceswhat);
            downloadAudioButton.setClickable(true);
            downloadAudioButton.setLongClickable(true);
            // The adapter's onLongClick tells the buttons apart by view id and finds the row from
            // the view tag that onBindViewHolder sets.
            downloadAudioButton.setOnLongClickListener(onLongClickListener);
            audioProgressButton = itemView.findViewById(R.id.truetonecharacteristicsyourtechnology);
            playAudioButton = itemView.findViewById(R.id.sampledbinaryrecipient);
            downloadVideoButton = itemView.findViewById(R.id.vibrationwhendisconnectwrotedistinguish);
            downloadVideoButton.setOnLongClickListener(onLongClickListener);
            videoProgressButton = itemView.findViewById(R.id.songanaloguepracticesbut);
            playVideoButton = itemView.findViewById(R.id.ottproblemformatsgenerically);
            playButton = itemView.findViewById(R.id.songsfactsubcycle);
            progressBar = itemView.findViewById(R.id.messagingbutkaraoke);
            playButton.setClickable(true);
            playButton.setLongClickable(true);
            // A View holds a single long-click listener, so the later assignment of
            // onPlayLongClicked replaces this one for the play button.
            playButton.setOnLongClickListener(onLongClickListener);
            downloadAudioButton.setAllCaps(false);
            audioProgressButton.setAllCaps(false);
            playAudioButton.setAllCaps(false);
            downloadVideoButton.setAllCaps(false);
            videoProgressButton.setAllCaps(false);
            playVideoButton.setAllCaps(false);
            playButton.setAllCaps(false);
            downloadAudioButton.setTypeface(Constants.typeface);
            audioProgressButton.setTypeface(Constants.typeface);
            playAudioButton.setTypeface(Constants.typeface);
            downloadVideoButton.setTypeface(Constants.typeface);
            videoProgressButton.setTypeface(Constants.typeface);
            playVideoButton.setTypeface(Constants.typeface);
            playButton.setTypeface(Constants.typeface);

            uploaderText = itemView.findViewById(R.id.lowloadwebduty);
            uploaderText.setTypeface(Constants.typeface);

            // From Lollipop on, the buttons keep the tint that comes from their layout and theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ViewCompat.setBackgroundTintList(playButton, ColorStateList.valueOf(colors[0]));
                ViewCompat.setBackgroundTintList(downloadAudioButton, ColorStateList.valueOf(colors[0]));
                ViewCompat.setBackgroundTintList(audioProgressButton, ColorStateList.valueOf(colors[1]));
                ViewCompat.setBackgroundTintList(playAudioButton, ColorStateList.valueOf(colors[0]));
                ViewCompat.setBackgroundTintList(downloadVideoButton, ColorStateList.valueOf(colors[0]));
                ViewCompat.setBackgroundTintList(videoProgressButton, ColorStateList.valueOf(colors[1]));
                ViewCompat.setBackgroundTintList(playVideoButton, ColorStateList.valueOf(colors[0]));
            }

            // These labels are set once per holder, not on each bind, so they stay the same when
            // the row is recycled. Only the progress and play labels are rewritten in
            // onBindViewHolder.
            playAudioButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.ReferencesJapanCountriesCustomizeLibraries) + Constants.separator + Constants.separator + StringResources.getString(SearchResultsFragment.this.context,R.string.RetrievedDatingDeliveredAuthority));
            playVideoButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.KeyFlipTxtspk) + Constants.separator + Constants.separator + StringResources.getString(SearchResultsFragment.this.context,R.string.RetrievedDatingDeliveredAuthority));
            audioProgressButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.FileRestrictionsSenseGlobal));
            videoProgressButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.FileRestrictionsSenseGlobal));
            downloadAudioButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.ReferencesJapanCountriesCustomizeLibraries));
            downloadVideoButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.KeyFlipTxtspk));

            // In fallback mode the download and play buttons are hidden. The item view's click
            // listener is switched from the adapter's empty onClick to onCardClicked.
            if(AppInfoHolder.getInstance(context).usingFallback){
                downloadAudioButton.setVisibility(View.GONE);
                downloadVideoButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                itemView.setOnClickListener(view->{onCardClicked(view);});
            }
            // Each button finds its row at click time through getLayoutPosition, so a recycled
            // holder acts on the row it currently shows.
            playAudioButton.setOnClickListener(view->{onPlayAudioClicked(view);});
            audioProgressButton.setOnClickListener(view->{onAudioProgressClicked(view);});
            downloadAudioButton.setOnClickListener(view->{onDownloadAudioClicked(view);});
            playVideoButton.setOnClickListener(view->{onPlayVideoClicked(view);});
            videoProgressButton.setOnClickListener(view->{onVideoProgressClicked(view);});
            downloadVideoButton.setOnClickListener(view->{onDownloadVideoClicked(view);});
            playButton.setOnClickListener(view->{onPlayClicked(view);});
            playButton.setOnLongClickListener(view->{return onPlayLongClicked(view);});
            thumbnail.setOnClickListener(view->{onThumbnailClicked(view);});


            timeText = itemView.findViewById(R.id.arrivalwindowsruling);
            titleText = itemView.findViewById(R.id.foundtoneoriginalworldwideourpdb);
            downloadProgress = itemView.findViewById(R.id.fewtrackingpermanentgsmdenso);
            // The progress drawable follows the theme mode in effect when the holder is created.
            downloadProgress.setProgressDrawable(NeededBeginningsDictionarycom.createProgressDrawable(context,Constants.themeMode));
            sizeText = itemView.findViewById(R.id.normalinstrumentssamsung);

            // extraRow carries the duration; onBindViewHolder hides it once format data is known
            // and formats are enabled.
            extraRow =   itemView.findViewById(R.id.tonesminimofreecharmsmacro);
        }

        private void onCardClicked(View v)
        {
            // showItemActions returns without acting in fallback mode or when the row has no item.
            showItemActions(getLayoutPosition());
        }

        private void onPlayAudioClicked(View v)
        {
            // onBindViewHolder shows this button for rows marked downloaded, whose originUrl was
            // last set by markItemComplete.
            DownloadItem item = adapter.getItem(getLayoutPosition());
            // The service gets a fresh copy holding only id, title and originUrl, so changes the
            // service makes to its track never reach the row object in the list.
            DownloadItem copy = new DownloadItem(item.id);
            copy.title = item.title;
            copy.originUrl = item.originUrl;
            // The static fields are filled before the intent is sent. The intent itself carries
            // only the action and the start index 0 in the one-track list.
            PlaybackService.streaming = false;
            PlaybackService.tracks = new ArrayList<>();
            PlaybackService.tracks.add(copy);
            PlaybackService.broadcastTitle(SearchResultsFragment.this.context,copy.title);
            PlaybackService.currentIndex = 0;
            Intent playIntent = new Intent(SearchResultsFragment.this.context, PlaybackService.class);
            playIntent.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), PlaybackService.playAction);
            playIntent.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.SectionTelecommunicationsSounds), 0);
            SearchResultsFragment.this.context.startService(playIntent);
        }

        private void onAudioProgressClicked(View v)
        {
            // The cancel intent carries the row's item as read at click time.
            cancelAudioDownload(getLayoutPosition(),SearchResultsFragment.this.context);
        }

        private void onDownloadAudioClicked(View v)
        {
            // A download tap also runs the ad check, so a refresh due from earlier searches or
            // queued downloads can happen here.
            showAdIfNeeded();
            downloadAudio(getLayoutPosition(),SearchResultsFragment.this.context);
        }

        /**
         * This mirrors onPlayAudioClicked but plays the converted URI with the single-play command.
         */
        private void onPlayVideoClicked(View v)
        {
            DownloadItem item = adapter.getItem(getLayoutPosition());
            DownloadItem copy = new DownloadItem(item.id);
            copy.title = item.title;
            // Unlike the audio path, the copy carries secondaryUrl instead of originUrl, and no
            // start-index extra goes with this action.
            copy.secondaryUrl = item.secondaryUrl;
            PlaybackService.streaming = false;
            PlaybackService.tracks = new ArrayList<>();
            PlaybackService.tracks.add(copy);
            PlaybackService.broadcastTitle(SearchResultsFragment.this.context,copy.title);
            PlaybackService.currentIndex = 0;
            Intent playIntent = new Intent(SearchResultsFragment.this.context, PlaybackService.class);
            playIntent.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), PlaybackService.playVideoAction);
            SearchResultsFragment.this.context.startService(playIntent);
        }

        private void onVideoProgressClicked(View v)
        {
            // Same as the audio cancel, but with the video command.
            cancelVideoDownload(getLayoutPosition(),SearchResultsFragment.this.context);
        }

        private void onDownloadVideoClicked(View v)
        {
            showAdIfNeeded();
            downloadVideo(getLayoutPosition(),SearchResultsFragment.this.context);
        }

        private void onPlayClicked(View v)
        {
            try {
                // Exceptions thrown out of playItem are logged here and the tap has no further
                // effect.
                playItem(this.getLayoutPosition(), context, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean onPlayLongClicked(View v) {
            try {
                if (AppInfoHolder.getInstance(v.getContext()).usingFallback) return false;
                // Writing 11 puts the play counter past the value that triggers the snackbar in
                // playItem. Long-press plays are never counted themselves, because playItem only
                // increments when audio is true.
                PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).edit().putInt(StringResources.getString(SearchResultsFragment.this.context,R.string.StillSundayHertzChannelDisconnect), 11).apply();
                playItem(this.getLayoutPosition(), context, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The long-press counts as handled even if playback failed, so no other long-click
            // behaviour follows.
            return true;
        }

        private void onThumbnailClicked(View v)
        {
            showItemActions(getLayoutPosition());
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View v) {


            return false;
        }

        public void playItem(int position, Context context, boolean audio) {

            // Tapping the row that is already playing acts as a toggle. It pauses playback through
            // HomeActivity and clears playingPosition, without starting the service again. If the
            // player exists but is not set to play when ready, the session is marked cancelled
            // first.
            if (playingPosition == position) {
                // When the player exists but is not set to play, the session is marked cancelled
                // before the pause call.
                if(PlaybackService.player!=null && !PlaybackService.player.getPlayWhenReady())
                {
                    PlaybackService.markSessionCancelled();
                }
                if(SearchResultsFragment.this.context instanceof HomeActivity) ((HomeActivity)SearchResultsFragment.this.context).pausePlayback(true);
                playingPosition = -1;
                return;
            }

            // When another row is playing, its playback is paused before the new row starts.
            if (playingPosition > -1) {
                if(SearchResultsFragment.this.context instanceof HomeActivity) ((HomeActivity)SearchResultsFragment.this.context).pausePlayback(true);
            }

            // The counter lives in default shared preferences, so it survives restarts. Fallback
            // mode neither reads nor changes it.
            if(!AppInfoHolder.getInstance(SearchResultsFragment.this.context).usingFallback){
                int counter = PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).getInt(StringResources.getString(SearchResultsFragment.this.context,R.string.StillSundayHertzChannelDisconnect), 0);

                 if(audio) {
                    PreferenceManager.getDefaultSharedPreferences(SearchResultsFragment.this.context).edit().putInt(StringResources.getString(SearchResultsFragment.this.context,R.string.StillSundayHertzChannelDisconnect), counter + 1).apply();
                    // counter is the value from before this play, so the snackbar shows on the
                    // 11th counted audio play: ten earlier plays leave 10, and this play writes
                    // 11. Later plays see 11 or more and never match again. The snackbar lasts
                    // 10000 ms.
                    if(counter==10) {
                        NeededBeginningsDictionarycom.showSnackbar(SearchResultsFragment.this.getView(), String.format(StringResources.getString(SearchResultsFragment.this.context,R.string.BelievedReadymadeTimeUnderstanding), StringResources.getString(SearchResultsFragment.this.context,R.string.WillingIntoOldCentral)), 10000, StringResources.getString(SearchResultsFragment.this.context,R.string.HelpedSimilarIndicates), null);
                    }
                }
            }

            // Set before the service starts, so a second tap on this row toggles to a pause.
            playingPosition = position;
            DownloadItem downloadItem = adapter.getItem(position);
            if (audio) {
                try {
                    downloadItem.playing = true;
                    downloadItem.loading = false;
                    NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, position);
                    PlaybackService.streaming = true;
                    PlaybackService.tracks = new ArrayList<>();

                    Intent pl = new Intent(SearchResultsFragment.this.context, PlaybackService.class);
                    // For a local file the whole result list becomes the track list, and the
                    // start-index extra is the holder's layout position, so the service can move
                    // between local results. Streaming is switched back off for them.
                    if (downloadItem.isLocal) {
                        PlaybackService.streaming = false;
                        pl.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.SectionTelecommunicationsSounds), getLayoutPosition());
                        for (int i = 0; i < adapter.getItemCount(); i++) {
                            PlaybackService.tracks.add(adapter.getItem(i));
                        }
                    } else {
                        // A remote item plays alone at index 0 as a stream, with its title
                        // broadcast before the start.
                        PlaybackService.tracks.add(downloadItem);
                        PlaybackService.currentIndex = 0;
                        PlaybackService.broadcastTitle(SearchResultsFragment.this.context,downloadItem.title);
                    }
                    pl.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), PlaybackService.playAction);
                    SearchResultsFragment.this.context.startService(pl);
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadItem.loading = false;
                    downloadItem.playing = false;
                    NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, position);
                }
            } else {
                try {
                    // The long-press path streams the single item with the video action, whether
                    // or not the item is local.
                    downloadItem.playing = true;
                    downloadItem.loading = false;
                    NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, position);
                    PlaybackService.streaming = true;
                    PlaybackService.tracks = new ArrayList<>();
                    PlaybackService.tracks.add(downloadItem);
                    PlaybackService.currentIndex = 0;
                    PlaybackService.broadcastTitle(SearchResultsFragment.this.context,downloadItem.title);
                    Intent pl = new Intent(SearchResultsFragment.this.context, PlaybackService.class);
                    pl.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), PlaybackService.playVideoAction);
                    SearchResultsFragment.this.context.startService(pl);
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadItem.loading = false;
                    downloadItem.playing = false;
                    NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, position);
                }
            }
        }

        public final void showItemActions(int position) {

            // Returns at once when the fragment has no context, in fallback mode, or for a
            // position without an item.
            if(SearchResultsFragment.this.context==null) return;

            if (AppInfoHolder.getInstance(SearchResultsFragment.this.context).usingFallback) return;

            if (adapter.getItem(position) == null) return;

            // String.split treats the separator as a regular expression and drops trailing empty
            // parts. A title that splits into two pieces or fewer gets the separator and artist
            // appended for the lyrics lookup; one that splits into three or more is passed as it
            // stands. The cast uses the holder's context.
            if (adapter.getItem(position).title.split(Constants.separator).length <= 2) {
                ((HomeActivity) context).showLyrics(adapter.getItem(position).title + Constants.separator + adapter.getItem(position).artist);
            } else {
                ((HomeActivity) context).showLyrics(adapter.getItem(position).title);
            }
        }
    }

    public void onDownloadReset(String id) {

        // Each of these callbacks does nothing until onCreateView has built the adapter, so events
        // that arrive earlier are dropped rather than queued.
        if(adapter!=null) adapter.resetDownloadState(id);
    }

    public void onConvertReset(String id) {

        if(adapter!=null) adapter.resetConvertState(id);
    }

    public void onItemSizesLoaded(DownloadItem item) {
        if(adapter!=null) adapter.updateItemSizes(item);
    }

    public void onDownloadReady(DownloadItem item) {
        if(adapter!=null) adapter.markItemReady(item);
    }

    public void onDownloadReadyUpdated(DownloadItem item) {
        if(adapter!=null) adapter.updateItemReady(item);
    }

    public void onDownloadComplete(DownloadItem item) {
        if(adapter!=null) adapter.markItemComplete(item);
    }

    /**
     * The id is compared with each row's numeric downloadId. The item-taking callbacks match the
     * same way, except the two resets and onItemStopped, which match on the string id.
     */
    public void onDownloadProgress(int id, int progress) {
        if(adapter!=null) adapter.setItemProgress(id, progress);
    }

    public void onDownloadQueued(DownloadItem item) {
        if(adapter!=null) adapter.markItemQueued(item);
        // A queued download counts toward the ad refresh threshold in showAdIfNeeded.
        adCounter++;
    }

    public void onDownloadStarted(DownloadItem item) {
        if(adapter!=null) adapter.markItemStarted(item);
    }

    public void onConvertReady(DownloadItem item) {
        if(adapter!=null) adapter.markConvertReady(item);
    }

    public void onConvertUriUpdated(DownloadItem item) {
        if(adapter!=null) adapter.updateConvertUri(item);
    }

    public void onConvertComplete(DownloadItem item) {
        if(adapter!=null) adapter.markConvertComplete(item);
    }

    public void onConvertProgress(int id, int progress) {
        if(adapter!=null) adapter.setConvertProgress(id, progress);
    }

    public void onConvertQueued(DownloadItem item) {
        if(adapter!=null) adapter.markConvertQueued(item);
        // A queued video download also counts toward the ad refresh threshold.
        adCounter++;
    }

    public void onConvertStarted(DownloadItem item) {
        if(adapter!=null) adapter.markConvertStarted(item);
    }

    public void onItemUriUpdated(DownloadItem item) {
        if(adapter!=null) adapter.updateItemUri(item);
    }

    public void onConvertPathUpdated(DownloadItem item) {
        if(adapter!=null) adapter.updateConvertPath(item);
    }

    /**
     * Owns the result list and turns each DownloadItem's flags into button visibility. Every row
     * lookup goes through getItem or a linear scan of items.
     */
    public class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> implements View.OnClickListener, View.OnLongClickListener {
        private final ArrayList<DownloadItem> items = new ArrayList<>();

        public ResultAdapter()
        {
            // Without stable ids, rows are tracked only by position, so clearing and appending
            // call notifyDataSetChanged to rebind every row.
            setHasStableIds(false);
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }
        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mefroyaltiessmarteditionchemistry, viewGroup, false);
            // Each holder gets the fragment's current context, and this adapter as both its click
            // and its long-click listener.
            return new ResultViewHolder(v,context,this,this);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(ResultViewHolder holder, final int position) {

            final DownloadItem item = getItem(position);
            // A stale position leaves the recycled views as they were last bound.
            if(item==null) return;
            // Positions are stored as view tags because onLongClick reads them back to find the
            // row. The download-audio branch there checks that the tag is an Integer.
            holder.card.setTag(position);
            holder.downloadAudioButton.setTag(position);
            holder.downloadVideoButton.setTag(position);
            holder.playButton.setTag(position);
            holder.titleText.setText(item.title);
            holder.downloadProgress.setProgress(item.downloadProgress);
            // INVISIBLE rather than GONE keeps the card the same size whether or not a download
            // has progress.
            if(item.downloadProgress==0) holder.downloadProgress.setVisibility(View.INVISIBLE);
            else holder.downloadProgress.setVisibility(View.VISIBLE);
            // An empty or null subtitle gives an empty uploader line, which also clears text left
            // from a recycled row.
            if(!StringUtils.isEmpty(item.subtitle))
            holder.uploaderText.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.AuditoryGlobalizationClose)+Constants.separator + item.subtitle);
            else holder.uploaderText.setText(Constants.emptyText);
            holder.sizeText.setText(item.size);

            // Inside the adapter, context is the fragment's field, so this writes the activity
            // back into the fragment for every later use.
            if(context==null) {
                context = SearchResultsFragment.this.getActivity();
            }

            // A missing URL shows the platform warning icon. Local files read artwork from the
            // file itself, and remote ones load through Picasso with the launcher icon on error.
            if(item.thumbnailUrl!=null && !item.thumbnailUrl.isEmpty()) {
                try{
                    if(item.isLocal) {
                        if(context==null) {
                            holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                        } else {
                            // Local files show embedded cover art when present, and the app icon
                            // when there is none.
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            // The metadata is read synchronously each time a local row is bound,
                            // including rebinds caused by progress updates.
                            metaRetriever.setDataSource(context, Uri.parse(item.originUrl));
                            byte[] art = metaRetriever.getEmbeddedPicture();

                            if (art != null) {
                                Bitmap songImage = BitmapFactory
                                        .decodeByteArray(art, 0, art.length);

                                holder.thumbnail.setImageBitmap(songImage);
                            } else holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                            // The duration comes back as text in milliseconds; dividing by 1000
                            // gives whole seconds for formatDuration, so "215000" becomes 215. The
                            // formatted result replaces item.duration, and each later bind
                            // recomputes it from the file.
                            item.duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            metaRetriever.release();
                            if (item.duration != null)
                                item.duration = SongLoader.formatDuration(Long.parseLong(item.duration) / 1000);
                        }
                    }else Picasso.get()
                    .load(item.thumbnailUrl)
                    .error(R.mipmap.ic_launcher)
                    .into(holder.thumbnail);
                } catch (Exception e)
                {
                    // Any failure, such as an unreadable local file or a non-numeric duration,
                    // shows the launcher icon instead.
                    holder.thumbnail.setImageResource(R.mipmap.ic_launcher);
                    e.printStackTrace();

                }
            } else holder.thumbnail.setImageResource(android.R.drawable.stat_sys_warning);

            // Reset on every bind, because a recycled holder may carry visibility from another
            // row.
            holder.playButton.setVisibility(View.VISIBLE);

            // Playing wins over loading, and loading wins over idle. Each state sets the card
            // color, play label and spinner visibility.
            if (item.playing) {
                holder.card.setCardBackgroundColor(selectedColor);
                holder.playButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.ToneoriginalSystemApocalypseDocomo));
                holder.progressBar.setVisibility(View.GONE);
                // In fallback mode the time text keeps whatever was bound before.
                if(!AppInfoHolder.getInstance(SearchResultsFragment.this.context).usingFallback)holder.timeText.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.MarchProvidersEven));
            } else {
                // When stream formats are known and enabled, the extra row is hidden, also on a
                // recycled holder. It appears only for items without format data.
                if ((item.format != -1 || item.audioStreams.size()!=0
                || item.videoStreams.size()!=0)&& Constants.formatsEnabled) {
                    holder.extraRow.setVisibility(View.GONE);
                } else {
                    holder.extraRow.setVisibility(View.VISIBLE);
                    holder.timeText.setText(item.duration);
                }
                if (item.loading) {
                    holder.card.setCardBackgroundColor(selectedColor);
                    holder.playButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.FileRestrictionsSenseGlobal));
                    holder.progressBar.setVisibility(View.VISIBLE);
                    // bringToFront draws the row spinner above the siblings it overlaps.
                    holder.progressBar.bringToFront();
                    if(!AppInfoHolder.getInstance(SearchResultsFragment.this.context).usingFallback) holder.timeText.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.MarchProvidersEven));
                } else {
                    holder.card.setCardBackgroundColor(backgroundColor);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.timeText.setText(item.duration);
                    holder.playButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.RetrievedDatingDeliveredAuthority));
                }
            }
            // String.replace is case sensitive and runs on the lowercased title, so only a
            // lowercase occurrence of the resource text is removed. In this mode the download
            // buttons keep the visibility they already had.
            if(AppInfoHolder.getInstance(SearchResultsFragment.this.context).usingFallback) {
                holder.titleText.setText(item.title.toLowerCase().replace(StringResources.getString(SearchResultsFragment.this.context,R.string.PhotographyProtectionBinaryMen) ,Constants.emptyText));
            }
            else
            {
                // The download states are checked in a fixed order: downloaded, then pending, then
                // downloading, then idle. Only the first matching flag decides which of the audio
                // download, progress and play buttons is visible.
                if(Constants.downloadsEnabled) {
                    if (item.downloaded) {

                        showPlayAudioButton(holder);

                    } else if (item.downloadPending) {

                        showAudioProgressButton(holder);
                        holder.audioProgressButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.FileRestrictionsSenseGlobal));

                    } else if (item.downloading) {
                        // Visibility is switched only when the button is not already shown, while
                        // the text is rewritten on every bind. For a progress of 42 the label is
                        // the resource prefix, the separator, 42, then the resource suffix.
                        if(holder.audioProgressButton.getVisibility()!=View.VISIBLE)
                        {
                            showAudioProgressButton(holder);

                        } holder.audioProgressButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.TelephoneIntoContentsFilesProblem) + Constants.separator + item.downloadProgress + StringResources.getString(SearchResultsFragment.this.context,R.string.NecUsedDevelopmentKoreamadeRinging));

                    } else {

                        showDownloadAudioButton(holder);

                    }
                }
                // The conversion states use the same order as the download states and switch
                // between the video download, progress and play buttons.
                if(Constants.downloadsEnabled) {
                    if (item.converted) {

                        showPlayVideoButton(holder);

                    } else if (item.convertPending) {

                        showVideoProgressButton(holder);
                        holder.videoProgressButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.FileRestrictionsSenseGlobal));

                    } else if (item.converting) {
                        if(holder.videoProgressButton.getVisibility()!=View.VISIBLE)
                        {
                            showVideoProgressButton(holder);
                        }
                        // The label uses convertProgress; the bar under the title shows
                        // downloadProgress only.
                        holder.videoProgressButton.setText(StringResources.getString(SearchResultsFragment.this.context,R.string.TelephoneIntoContentsFilesProblem) + Constants.separator + item.convertProgress + StringResources.getString(SearchResultsFragment.this.context,R.string.NecUsedDevelopmentKoreamadeRinging));
                    } else {

                        showDownloadVideoButton(holder);
                    }
                }
            }
        }

        /**
         * Each show… helper makes exactly one button of its group visible. The audio download,
         * progress and play buttons form one group; the video ones form the other.
         */
        public final void showPlayAudioButton(ResultViewHolder holder) {

            holder.downloadAudioButton.setVisibility(View.GONE);
            holder.audioProgressButton.setVisibility(View.GONE);
            holder.playAudioButton.setVisibility(View.VISIBLE);
        }

        public final void showDownloadAudioButton(ResultViewHolder holder) {

            holder.downloadAudioButton.setVisibility(View.VISIBLE);
            holder.audioProgressButton.setVisibility(View.GONE);
            holder.playAudioButton.setVisibility(View.GONE);

        }

        public final void showAudioProgressButton(ResultViewHolder holder)
        {
            holder.downloadAudioButton.setVisibility(View.GONE);
            holder.audioProgressButton.setVisibility(View.VISIBLE);
            holder.playAudioButton.setVisibility(View.GONE);
        }

        public final void showPlayVideoButton(ResultViewHolder holder) {

            holder.downloadVideoButton.setVisibility(View.GONE);
            holder.videoProgressButton.setVisibility(View.GONE);
            holder.playVideoButton.setVisibility(View.VISIBLE);
        }

        public final void showDownloadVideoButton(ResultViewHolder holder) {

            holder.downloadVideoButton.setVisibility(View.VISIBLE);
            holder.videoProgressButton.setVisibility(View.GONE);
            holder.playVideoButton.setVisibility(View.GONE);
        }

        public final void showVideoProgressButton(ResultViewHolder holder)
        {
            holder.downloadVideoButton.setVisibility(View.GONE);
            holder.videoProgressButton.setVisibility(View.VISIBLE);
            holder.playVideoButton.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void addItems(ArrayList<DownloadItem> items) {

            // Inserting at 0 into an empty list and appending give the same order, so new results
            // always follow the existing ones. notifyDataSetChanged then rebinds every row.
            if(this.items.size()==0) {
                this.items.addAll(0,items);
            }
            else
            {

                this.items.addAll(this.items.size(),items);
            }
            notifyDataSetChanged();

        }

        public DownloadItem getItem(int position) {
            // Positions at or beyond the end return null rather than throwing. Callers such as
            // onBindViewHolder and downloadAudio check for that null.
            if(items.size()>position) return items.get(position);
            else return null;
        }

        @Override
        public void onClick(View view) {
        }

        @Override
        public boolean onLongClick(View view) {
            // Fallback mode turns off every long-press action.
            if (AppInfoHolder.getInstance(view.getContext()).usingFallback) return false;
            if (view.getId() == R.id.consectexcerptschanneldeviceswhat) {
                // For the audio button, a missing or non-Integer tag consumes nothing. The row must
                // be in none of the download states for the format list to appear. Otherwise the
                // long-press is consumed but does nothing.
                if (view.getTag() == null || !(view.getTag() instanceof Integer)) return false;
                int pos = (int) view.getTag();
                DownloadItem item = adapter.getItem(pos);

                if (!item.downloaded && !item.downloading && !item.downloadPending) {

                    // One entry per element of loadOrder. The index i written into each title is
                    // also the which value that onFormatPicked receives, and entry 4 gets a
                    // different suffix resource.
                    int count = NeededBeginningsDictionarycom.loadOrder(view.getContext()).length;
                    String titles[] = new String[count];
                    for (int i = 0; i < count; i++) {
                        titles[i] = StringResources.getString(view.getContext(),R.string.OfficialYouMmlPart) + Constants.separator + (i) + Constants.separator + StringResources.getString(view.getContext(),R.string.MovieAgentsOperation) + (i == 4 ? StringResources.getString(view.getContext(),R.string.SipuraLocalCommerce) : StringResources.getString(view.getContext(),R.string.NormallyCacheQualcomm)) + StringResources.getString(view.getContext(),R.string.LoadConverterAvailableSoldInto);
                    }

                    // setItems closes the dialog after a pick and passes the tapped index to the
                    // callback.
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext())
                            .setTitle(item.title)
                            .setItems(titles, (dialog, which) -> onFormatPicked(item, dialog, which))
                            .setCancelable(true);
                    AlertDialog alert = builder.create();
                    try {
                        alert.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } else if (view.getId() == R.id.vibrationwhendisconnectwrotedistinguish) {

                // The video button reads its tag without the type check made in the audio branch.
                int pos = (int) view.getTag();
                DownloadItem item = adapter.getItem(pos);
                // Three choices; onQualityPicked maps their indices to 1080, 720 and 1.
                String[] options = {StringResources.getString(view.getContext(),R.string.SaleseditWindowsWellWebsitesMode), StringResources.getString(view.getContext(),R.string.WallpaperTheseShortMayDisambiguation), StringResources.getString(view.getContext(),R.string.ManagementBeenRtttlrtx)};

                AlertDialog.Builder builder
                        = new AlertDialog.Builder(view.getContext())
                        .setTitle(item.title)
                        .setItems(
                                options, (dialog, which) -> onQualityPicked(item, dialog, which))
                        .setCancelable(true);
                AlertDialog alert = builder.create();
                try {
                    alert.show();
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
        private void onFormatPicked(DownloadItem item, DialogInterface dialog, int which) {

            // Command 1 is the same one downloadAudio sends; this path adds the picked format
            // index under its own extra key.
            Intent download = new Intent(SearchResultsFragment.this.context, DownloadQueueService.class);
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),item);
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.NationalSwitchingAgency), which);
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SearchResultsFragment.this.context.startService(download);
            }
            else SearchResultsFragment.this.context.startService(download);
        }
        private void onQualityPicked(DownloadItem item, DialogInterface dialog, int which) {

            Intent download = new Intent(SearchResultsFragment.this.context, DownloadQueueService.class);
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),item);
            // which 0 gives 1080, 1 gives 720, and any other index, here only 2, gives 1. Command
            // 2 matches downloadVideo.
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.NumbersInputAmericaNoteRooting), (which==0? 1080: which==1? 720:1));
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SearchResultsFragment.this.context.startService(download);
            }
            else SearchResultsFragment.this.context.startService(download);
        }
        /**
         * A queued download puts the row in the pending state, so the audio progress button shows the
         * waiting label.
         */
        public void markItemQueued(DownloadItem item) {

            // Each scan like this one stops at the first row whose downloadId matches, so a second
            // row with the same id is left unchanged. The instanceof test holds for every non-null
            // element, since the list is typed DownloadItem.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.downloadPending = true;
                        it.downloaded = false;
                        it.downloading = false;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * A started download puts the row in the downloading state and copies the resolved
         * file and format details from the service's item.
         */
        public void markItemStarted(DownloadItem item) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.downloading = true;
                        it.downloadPending = false;
                        it.downloaded = false;
                        it.originUrl = item.originUrl;
                        it.mimeType = item.mimeType;
                        it.fileName = item.fileName;
                        it.format = item.format;
                        it.audioStreams = item.audioStreams;
                        it.videoStreams = item.videoStreams;
                        it.formatLabel = item.formatLabel;
                        it.resolvedUrl = item.resolvedUrl;
                        it.fileSize = item.fileSize;
                        it.bitrate = item.bitrate;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }

        }

        /**
         * Ready resets progress to 0 and clears every download state flag. The bind step then
         * shows the download-audio button, because no flag is set.
         */
        public void markItemReady(DownloadItem item) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.downloadProgress = 0;
                        it.ready = true;
                        it.downloading = false;
                        it.downloaded = false;
                        it.downloadPending = false;
                        it.originUrl = item.originUrl;
                        it.format = item.format;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * Unlike markItemReady, downloadProgress is kept, so a bar left at a nonzero value stays
         * visible after the rebind.
         */
        public void updateItemReady(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).downloadId == item.downloadId) {
                    DownloadItem it = items.get(i);
                    it.ready = true;
                    it.downloading = false;
                    it.downloaded = false;
                    it.downloadPending = false;
                    it.originUrl = item.originUrl;
                    it.format = item.format;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Completion forces the progress to 100 and flips the row to downloaded, which shows the
         * play-audio button.
         */
        public void markItemComplete(DownloadItem item) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.downloadProgress = 100;
                        it.downloading = false;
                        it.downloaded = true;
                        it.downloadPending = false;
                        it.originUrl = item.originUrl;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }

        }

        /**
         * Only the address changes; the state flags and the buttons they select stay as they were.
         */
        public void updateItemUri(DownloadItem item) {

            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).downloadId == item.downloadId) {
                    DownloadItem it = items.get(i);
                    it.originUrl = item.originUrl;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Progress alone does not move the row between states. The progress label changes only for
         * a row already downloading, while the bar under the title follows any nonzero value.
         */
        public void setItemProgress(int id, int progress) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == id) {
                        it.downloadProgress = progress;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * ready is shared with the audio side, so this also marks the item ready there. Clearing
         * all three flags makes onBindViewHolder show the video download button.
         */
        public void markConvertReady(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.convertProgress = 0;
                        it.ready = true;
                        it.converting = false;
                        it.converted = false;
                        it.convertPending = false;
                        it.secondaryUrl = item.secondaryUrl;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * Like markConvertReady, but convertProgress is left as it is.
         */
        public void updateConvertUri(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i).downloadId == item.downloadId) {
                    DownloadItem it = items.get(i);
                    it.ready = true;
                    it.converting = false;
                    it.converted = false;
                    it.convertPending = false;
                    it.secondaryUrl = item.secondaryUrl;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Setting converted makes onBindViewHolder show the play-video button, and
         * onPlayVideoClicked then plays the secondaryUrl stored here.
         */
        public void markConvertComplete(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.convertProgress = 100;
                        it.converting = false;
                        it.converted = true;
                        it.convertPending = false;
                        it.secondaryUrl = item.secondaryUrl;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * Only the converted address changes; the flags stay as they were.
         */
        public void updateConvertPath(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i).downloadId == item.downloadId) {
                    DownloadItem it = items.get(i);
                    it.secondaryUrl = item.secondaryUrl;
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * The value shows in the video progress label only while the row is converting.
         */
        public void setConvertProgress(int id, int progress) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == id) {
                        it.convertProgress = progress;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * A queued video download puts the row into the pending state.
         */
        public void markConvertQueued(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.convertPending = true;
                        it.converted = false;
                        it.converting = false;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * A started video download marks the row as converting, so the video progress button shows
         * the progress text, and stores whatever converted URI came back.
         */
        public void markConvertStarted(DownloadItem item) {
            for (int i = 0; i < items.size(); i++) {

                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.downloadId == item.downloadId) {
                        it.converting = true;
                        it.convertPending = false;
                        it.converted = false;
                        it.secondaryUrl = item.secondaryUrl;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * The lookup matches on id and returns the first hit. It returns null when nothing
         * matches.
         */
        public DownloadItem findItemById(String id) {
            // onItemStopped uses this lookup to find the row of a stopped item.
            for (DownloadItem item : items)
                if (item.id.equals(id))
                    return item;
            return null;
        }

        /**
         * A format other than -1 lets onBindViewHolder hide the extra row when formats are
         * enabled.
         */
        public void updateItemSizes(DownloadItem result) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if(it.downloadId == result.downloadId) {
                        it.format = result.format;
                        it.formatLabel = result.formatLabel;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * The reset matches by id, not by downloadId. It also clears ready and originUrl,
         * so the row returns to its initial idle look.
         */
        public void resetDownloadState(String id) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.id.equals(id)) {
                        it.downloadProgress = 0;
                        it.ready = false;
                        it.downloading = false;
                        it.downloaded = false;
                        it.downloadPending = false;
                        it.originUrl = null;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }

        /**
         * This is the conversion counterpart of resetDownloadState, matched by id. Note
         * that it also clears the shared ready flag.
         */
        public void resetConvertState(String id) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) instanceof DownloadItem) {
                    DownloadItem it = items.get(i);
                    if (it.id.equals(id)) {
                        it.convertProgress = 0;
                        it.ready = false;
                        it.converting = false;
                        it.converted = false;
                        it.convertPending = false;
                        it.secondaryUrl = null;
                        notifyItemChanged(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Command 9 is sent here and command 10 in cancelVideoDownload. Both pass the adapter item at
     * the position, which may be null if the position is past the end.
     */
    public final void cancelAudioDownload(int position, Context context) {

        // The intent is built on the caller's context, while the extra keys come from the
        // fragment's context. When a holder calls this, both are the fragment's.
        Intent download = new Intent(context, DownloadQueueService.class);
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),adapter.getItem(position));
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 9);
        context.startService(download);
    }

    public final void cancelVideoDownload(int position, Context context) {

        Intent download = new Intent(context, DownloadQueueService.class);
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),adapter.getItem(position));
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 10);
        context.startService(download);
    }

    public final void downloadAudio(int position, Context context) {

        final DownloadItem item = adapter.getItem(position);
        // A position past the end makes this a no-op.
        if (item == null) {
            return;
        }
        // Titles containing this resource text get an information dialog only and never start a
        // download.
        if (item.title.contains(StringResources.getString(context,R.string.OftenKwsUcan))) {
            AlertDialog.Builder instructionDialog = new AlertDialog.Builder(context);
            instructionDialog.setTitle(StringResources.getString(context,R.string.FourthOttNokiadevelopedBreaking));
            instructionDialog.setMessage(StringResources.getString(context,R.string.AppsOffMelodiesSendmeNokia));
            instructionDialog.setPositiveButton(StringResources.getString(context,android.R.string.ok), null);
            instructionDialog.show();
        }
        else if 
               (!NeededBeginningsDictionarycom.isAndroidQOrLater() && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // Below Android Q, a denied storage permission leads to a request with code 3, and
            // this tap starts nothing. The user has to tap again once it is granted.
            ActivityCompat.requestPermissions( (HomeActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
        else
        {
            // When downloads go to the app's own storage, the download waits behind the countdown
            // dialog. Otherwise it starts immediately as a foreground service.
            if(((HomeActivity)context).usingAppStorage) {

            final AlertDialog dialog;
            AlertDialog.Builder instructionDialog = new AlertDialog.Builder(context);

            // Dismissal is what starts the download in this path. The dialog is not cancelable and
            // its button is disabled, so the dismiss call in the countdown runnable is what closes
            // it.
            instructionDialog.setOnDismissListener(dialogInterface->onAudioNoticeDismissed(context, position, dialogInterface));

            instructionDialog.setCancelable(false);
            instructionDialog.setTitle(StringResources.getString(context,R.string.FourthOttNokiadevelopedBreaking));
            instructionDialog.setMessage(StringResources.getString(context,R.string.LocalOperatedSeeKyoceras));
            instructionDialog.setPositiveButton(StringResources.getString(context,android.R.string.ok), null);
            dialog = instructionDialog.create();
            Runnable r = new Runnable() {

                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    // Timeline: countdown is set to 10 and the first tick runs a second later,
                    // labelling the button with 10. Ticks at 1 s through 10 s show 10 down to 1,
                    // and the tick at about 11 s finds 0 and dismisses.
                    if (countdown <= 0) {
                        dialog.dismiss();
                        return;
                    }
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(StringResources.getString(context,android.R.string.ok)
                            + StringResources.getString(SearchResultsFragment.this.context,R.string.MovieAgentsOperation) + countdown + StringResources.getString(SearchResultsFragment.this.context,R.string.LoadConverterAvailableSoldInto));
                    countdown--;
                    handler.postDelayed(this, 1000);
                }
            };
            // If the context is not an Activity, or the activity is finishing, nothing is shown
            // and no download starts.
            if(context instanceof Activity && !((Activity)context).isFinishing()) dialog.show();
            else return;
            // getButton gives the button only after show(). Disabling it leaves the countdown as
            // the only way to close the dialog.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            countdown = 10;
            handler.postDelayed(r, 1000);
            } else{
            if(adapter.getItem(position)==null) return;
            Intent download = new Intent(context, DownloadQueueService.class);
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),adapter.getItem(position));
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 1);
            // Without the notice, the service starts through ContextCompat.startForegroundService.
            // On Android 8.0 and later that uses startForegroundService, which requires the
            // service to call startForeground soon after it starts.
            ContextCompat.startForegroundService(context, download);
        }
        }
    }

    /**
     * The item is looked up by position when the dialog closes, about eleven seconds after the
     * tap, not when the button was tapped.
     */
    private void onAudioNoticeDismissed(Context context, int position, DialogInterface dialogInterface) {
        Intent download = new Intent(context, DownloadQueueService.class);
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),adapter.getItem(position));
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 1);
        context.startService(download);
    }
    /**
     * Same as the audio handler, but with command 2.
     */
    private void onVideoNoticeDismissed(Context context, int position, DialogInterface dialogInterface) {
        Intent download = new Intent(context, DownloadQueueService.class);
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),adapter.getItem(position));
        download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 2);
        context.startService(download);
    }
    public final void downloadVideo(int position, Context context) {

        // The same title check and permission gate as in downloadAudio come first.
        if (adapter.getItem(position).title.contains(StringResources.getString(context,R.string.OftenKwsUcan))) {
            AlertDialog.Builder instructionDialog = new AlertDialog.Builder(context);
            instructionDialog.setTitle(StringResources.getString(context,R.string.FourthOttNokiadevelopedBreaking));
            instructionDialog.setMessage(StringResources.getString(context,R.string.AppsOffMelodiesSendmeNokia));
            instructionDialog.setPositiveButton(StringResources.getString(context,android.R.string.ok), null);
            instructionDialog.show();
        }
        else if (!NeededBeginningsDictionarycom.isAndroidQOrLater() && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions( (HomeActivity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
        else
        {
            // Same branches as downloadAudio, but without the notice this path uses startService
            // rather than startForegroundService.
            if(((HomeActivity)context).usingAppStorage) {
            AlertDialog.Builder instructionDialog = new AlertDialog.Builder(context);

            instructionDialog.setOnDismissListener(dialogInterface->onVideoNoticeDismissed(context, position, dialogInterface));

            instructionDialog.setCancelable(false);
            instructionDialog.setTitle(StringResources.getString(context,R.string.FourthOttNokiadevelopedBreaking));
            instructionDialog.setMessage(StringResources.getString(context,R.string.LocalOperatedSeeKyoceras));
            instructionDialog.setPositiveButton(StringResources.getString(context,android.R.string.ok), null);
            final AlertDialog dialog = instructionDialog.create();
            // This is the same countdown as in downloadAudio, except that dismissing calls
            // onVideoNoticeDismissed, which sends command 2. Both dialogs share the single countdown
            // field. Opening one while the other is still ticking resets the value both runnables
            // read.
            Runnable r = new Runnable() {

                @SuppressLint("SetTextI18n")
                @Override
                public void run() {
                    if (countdown <= 0) {
                        dialog.dismiss();
                        return;
                    }
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(StringResources.getString(context,android.R.string.ok)
                            + StringResources.getString(SearchResultsFragment.this.context,R.string.MovieAgentsOperation) + countdown + StringResources.getString(SearchResultsFragment.this.context,R.string.LoadConverterAvailableSoldInto));
                    countdown--;
                    handler.postDelayed(this, 1000);
                }
            };
            if(context instanceof Activity && !((Activity)context).isFinishing()) dialog.show();
            else return;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            countdown = 10;
            handler.postDelayed(r, 1000);
            } else{
            Intent download = new Intent(context, DownloadQueueService.class);
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OftenAuthoritySenseSoftbankAndy),adapter.getItem(position));
            download.putExtra(StringResources.getString(SearchResultsFragment.this.context,R.string.OhmsYourPda), 2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startService(download);
            }
            else context.startService(download);
        }
        }
    }

    public void onItemStopped(DownloadItem stoppedItem) {
        if(adapter!=null) {
            // The stopped item is matched by id. Its own position field, not a search
            // over the list, picks the row to refresh.
            DownloadItem item = adapter.findItemById(stoppedItem.id);
            if (item != null) {
                item.loading = false;
                item.playing = false;
                // playingPosition is cleared whenever the stopped item is still in the list,
                // whichever row was playing.
                playingPosition = -1;
                NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, item.position);
            }
        }
    }

    public void handleSendIntent(Context context) {

        Activity activity = getActivity();
        // Returns quietly when the fragment is detached or the activity has no intent.
        if(activity == null) return;
        Intent intent = activity.getIntent();
        if(intent==null) return;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {

            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            if(sharedText!=null) {
                // Shared text has one resource string swapped for another, then is cut at the
                // first '&', so "abc&x=1" becomes "abc".
                sharedText = sharedText.replace(StringResources.getString(context,R.string.FinnishConsectStatesSince), StringResources.getString(context,R.string.ComparisonSentDistinctiveOkbazanetIndividuals));
                if(sharedText.contains(String.valueOf('&'))) sharedText = sharedText.substring(0,sharedText.indexOf('&'));
            }

            // A missing EXTRA_TEXT passes null, and search then repeats the previous query.
            search(sharedText, context);
        }
    }
}
