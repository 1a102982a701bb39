/*
 * Shows download entries in a RecyclerView, with primary and secondary entries in one adapter
 * list, told apart by their secondary flag. The fragment reads both database tables on a
 * background thread and passes them to the adapter, which swaps its list on the main thread. After
 * that, the fragment's public methods forward service callbacks that update, insert or remove
 * single rows, matched by download id and flag. Row taps play, share, cancel or delete an entry,
 * or start the secondary job through DownloadQueueService. A deletion removes the row first, then
 * a worker thread deletes files, database rows and OkDownload breakpoints.
 */
package app.connect.probe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.obravel.sounds.DownloadQueueService;
import com.obravel.sounds.HomeActivity;
import com.obravel.sounds.PlaybackService;
import com.obravel.sounds.R;
import com.obravel.sounds.NeededBeginningsDictionarycom;

import java.io.File;
import java.util.ArrayList;

import com.liulishuo.okdownload.OkDownload;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;

/**
 * Фрагмент списка загрузок: записи основного и вторичного списков
 * (признак secondary) в одном адаптере.
 */

public class RingtoneListFragment extends Fragment {

    /**
     * Set to the host activity in onAttach and read by the adapter, holders, dialogs and database
     * calls. It stays null before attachment, which is why the database getters and the card tap
     * handler check it.
     */
    public Context context;

    /**
     * Fallback colors that apply only until onAttach replaces them with theme values. Holders
     * built later tint the action button with deleteColor and give both buttons deleteTextColor as
     * their text color.
     */
    public int deleteColor          = Color.GRAY;
    public int deleteTextColor      = Color.BLACK;
    /**
     * Background tint of each row's secondary button, applied once when its holder is created.
     */
    public int normalColor          = Color.GRAY;

    /**
     * Applied to the card on every bind, so a recycled holder always shows this color.
     */
    public int backgroundColor      = Color.WHITE;
    /**
     * Null until onCreateView. Insert methods check it before scrolling to the top, and the share
     * option uses it as the snackbar anchor.
     */
    public RecyclerView recyclerView;
    /**
     * Created lazily by loadItems and kept when the view is recreated, so rows outlive
     * onCreateView calls. The forwarding methods do nothing while it is null, except the two
     * pending-item methods, which create it first.
     */
    public RingtoneAdapter adapter;

    /**
     * Shared by every setDownloadState call, which resets and restarts it each time.
     */
    public StopWatch stopWatch = new StopWatch();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is stored rather than the context argument, so the later HomeActivity
        // casts and Activity.isFinishing checks work on the real host.
        this.context = getActivity();

        deleteColor      = NeededBeginningsDictionarycom.getThemeColors(this.context,
                new int[] {R.attr.customAttrBtnDeleteColor},
                new int[] {R.color.customColorBtnDelete})[0];
        deleteTextColor  = NeededBeginningsDictionarycom.getThemeColors(this.context,
                new int[] {R.attr.customAttrBtnDeleteTextColor},
                new int[] {R.color.customColorTextPrimaryWhite})[0];
        normalColor      = NeededBeginningsDictionarycom.getThemeColors(this.context,
                new int[] {R.attr.colorPrimaryDark},
                new int[] {R.color.customColorBtnNormal})[0];
        backgroundColor  = NeededBeginningsDictionarycom.getThemeColors(this.context,
                new int[] {R.attr.customAttrColorBackgrounds},
                new int[] {android.R.color.white})[0];
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            // The superclass receives null instead of the saved state, so restored fragment state
            // is not passed on. An exception from it is printed and ignored.
            super.onCreate(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadItems(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        NeededBeginningsDictionarycom.hideKeyboard(this.getActivity());
        if (context instanceof HomeActivity) {
            try {
                ((HomeActivity) context).setTitle(StringResources.getString(context, R.string.app_name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ringtone_list, container, false);

        // Only runs if onCreate did not create the adapter. In that case it builds the adapter and
        // starts the background reload.
        if (adapter == null) {
            loadItems(false);
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        // Stops a fling when the list enters the settling state, so scrolling halts when the
        // finger lifts instead of coasting on.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.stopScroll();
                }
            }
        });
        // With no item animator, change notifications redraw rows in place without animation. This
        // matters because progress updates call notifyItemChanged often.
        recyclerView.setItemAnimator(null);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a full
        // layout pass when items change.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(rvLayoutManager);
        // The same adapter instance is attached every time the view is created, so its rows are
        // not reloaded here.
        recyclerView.setAdapter(adapter);

        return view;
    }

    // region Database helpers

    /** Перечитать таблицы БД в adapter */
    private void reloadItems(boolean calledFromResume) {
        // Secondary items become the base list and origin items are placed at its front, so origin
        // downloads are shown above secondary ones. The database is read on the calling thread, which
        // is the background thread started in loadItems.
        adapter.setItems(getSecondaryItems(), getOriginItems(), calledFromResume);
    }

    /** Удалить файл из медиатеки; если не удалось — передать файл в MediaScanner */
    public final void deleteFile(Context context, String path, DocumentFile localDocumentFile, boolean primary) {
        // A given document URI is used as the delete target. Otherwise the media collection chosen
        // by primary (audio or video) is used. Rows are matched by their DATA column against path. When
        // nothing is deleted, MediaScanner receives the resolved path, or the given path if it
        // cannot be resolved.
        Uri mediaContentUri = localDocumentFile != null ? localDocumentFile.getUri() : NeededBeginningsDictionarycom.getMediaUri(primary);
        // When getMediaUri returns null and no document file was given, nothing is deleted or
        // scanned.
        if (mediaContentUri != null) {
            boolean deleted = false;
            try {
                // The operator and placeholder of the selection come from string resources, and
                // path is the only selection argument. The delete counts as done when at least one
                // row is affected.
                String selection = MediaStore.MediaColumns.DATA + StringResources.getString(context, R.string.data_selection_operator) + StringResources.getString(context, R.string.data_selection_placeholder);
                String[] selectionArgs = new String[]{path};
                deleted = context.getContentResolver().delete(mediaContentUri, selection, selectionArgs) > 0;
            } catch (Exception e) {
                // A thrown delete is printed and treated like zero rows, so the MediaScanner
                // fallback below still runs.
                e.printStackTrace();
            }
            if (!deleted) {
                if (localDocumentFile != null) {
                    try {
                        // UriPaths.getPath resolves the document URI back to a file path when it
                        // can. It is given the fragment's context field rather than the method's
                        // context argument.
                        String filePath = UriPaths.getPath(this.context, mediaContentUri);
                        if (filePath != null) {
                            new MediaScanner(context, new File(filePath));
                        } else {
                            new MediaScanner(context, new File(path));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // For a media collection URI, the given path is passed straight to
                    // MediaScanner.
                    new MediaScanner(context, new File(path));
                }
            }
        }
    }

    public final ArrayList<DownloadItem> getOriginItems() {
        // Returns null before onAttach. setItems then keeps the list it already has.
        return context != null ? DownloadDatabase.getInstance(context).getOriginItems() : null;
    }

    /**
     * Called first by reloadItems, so both table reads happen one after another on the reload
     * thread. It is null before onAttach, like getOriginItems.
     */
    public final ArrayList<DownloadItem> getSecondaryItems() {
        return context != null ? DownloadDatabase.getInstance(context).getSecondaryItems() : null;
    }

    // endregion

    /** Перечитать список загрузок */
    public void loadItems(boolean calledFromResume) {
        // The adapter is created on first use, even before a view exists, so forwarded callbacks
        // and pending-item calls have a list to write to.
        if (adapter == null) {
            adapter = new RingtoneAdapter();
        }

        // Reloads only when the list is empty or a resume requested it, so a non-empty list keeps
        // its rows when calledFromResume is false. The database read runs on a new thread, and
        // setItems moves the list change back to the main thread.
        if (adapter.getItemCount() == 0 || calledFromResume) {
            Thread thread = new Thread(() -> {
                reloadItems(calledFromResume);
            });
            thread.start();
        }
    }

    // region В списке

    public void updateProgress(DownloadItem item) {
        // This and the forwarders below pass the call to the adapter. They do nothing while the
        // adapter is null, so such calls made before onCreate are dropped.
        if (adapter != null) {
            adapter.updateProgress(item);
        }
    }

    public void removeItem(DownloadItem item) {
        if (adapter != null) {
            adapter.removeItem(item);
        }
    }

    public void addOrUpdateItem(DownloadItem item) {
        if (adapter != null) {
            adapter.addOrUpdateItem(item);
        }
    }

    /** Отметить загрузку основного списка завершённой; возвращает число завершённых записей выше неё */
    public int markCompleted(DownloadItem item, Context context) {
        // Returns zero when there is no adapter. Otherwise it returns the count from the adapter's
        // scan.
        int done = 0;
        if (adapter != null) {
            done = adapter.markCompleted(item, context);
        }
        return done;
    }

    public void setDownloadState(String title, String id, int downloadId, int progress, String status, Context context) {
        if (adapter != null) {
            adapter.setDownloadState(title, id, downloadId, progress, status, context);
        }
    }

    public void addPendingItem(DownloadItem item, Context context) {
        // Unlike the other forwarders, this one creates the adapter before forwarding, so the
        // pending entry is always inserted.
        if (adapter == null) {
            loadItems(false);
        }
        adapter.addPendingItem(item, context);
    }

    public void setStatus(DownloadItem item, Context context) {
        if (adapter != null) {
            adapter.setStatus(item, context);
        }
    }

    public void removeCompletedItem(DownloadItem item) {
        if (adapter != null) {
            adapter.removeCompletedItem(item);
        }
    }

    public void addOrUpdateSecondary(DownloadItem item) {
        if (adapter != null) {
            adapter.addOrUpdateSecondary(item);
        }
    }

    /** Отметить загрузку вторичного списка завершённой; возвращает число завершённых записей выше неё */
    public int markCompletedSecondary(DownloadItem item, Context context) {
        int done = 0;
        if (adapter != null) {
            done = adapter.markCompletedSecondary(item, context);
        }
        return done;
    }

    public void setSecondaryDownloadState(String title, String id, int downloadId, int progress, String status, Context context) {
        if (adapter != null) {
            adapter.setSecondaryDownloadState(title, id, downloadId, progress, status, context);
        }
    }

    public void addPendingSecondary(DownloadItem item, Context context) {
        // Same as addPendingItem, for secondary rows.
        if (adapter == null) {
            loadItems(false);
        }
        adapter.addPendingSecondary(item, context);
    }

    public void setSecondaryStatus(DownloadItem item, Context context) {
        if (adapter != null) {
            adapter.setSecondaryStatus(item, context);
        }
    }

    public void setItemFlag(DownloadItem item, boolean notSkipped, String errorMessage) {
        if (adapter != null) {
            adapter.setItemFlag(item, notSkipped, errorMessage);
        }
    }

    public void setSecondaryItemFlag(DownloadItem item, boolean notSkipped, String errorMessage) {
        if (adapter != null) {
            adapter.setSecondaryItemFlag(item, notSkipped, errorMessage);
        }
    }

    // endregion

    /** Если в preferences установлен флаг перечитывания — перечитать список и сбросить флаг */
    public final void checkPendingReload() {
        // The flag is stored in the default SharedPreferences under a key from string resources,
        // so another part of the app can request a reload by setting it.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences.getBoolean(
                StringResources.getString(context, R.string.pref_key_reload_list), false
        )) {
            // Forces a reload even when rows are already shown. The key is removed afterwards with
            // apply(), which writes asynchronously, so each setting of the flag leads to one
            // reload.
            loadItems(true);
            preferences.edit().remove(
                    StringResources.getString(context, R.string.pref_key_reload_list)
            ).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Falls back to the application context when the fragment is detached, so the permission
        // steps below can still run.
        Context context = getActivity();
        if (context == null) {
            context = NeededBeginningsDictionarycom.getAppContext();
        }
        // The picker result is checked for both RESULT_OK and non-null data, since a cancelled
        // picker returns no URI.
        if (requestCode == 199 && resultCode == Activity.RESULT_OK && data != null) {
            data.getData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only URIs that start with the content prefix from string resources are accepted.
                if (data.getData() != null && data.getData().toString().startsWith(StringResources.getString(context, R.string.content_uri_prefix))) {
                    Uri treeUri = data.getData();
                    if (treeUri != null) {
                        DocumentFile.fromTreeUri(context, treeUri);
                        context.grantUriPermission(context.getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        ContentResolver contentResolver = context.getContentResolver();
                        // takePersistableUriPermission keeps read and write access to the chosen
                        // tree after the app restarts. It works because openDocumentTree requests
                        // persistable grants.
                        contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume checks for a requested reload, so a flag set while the fragment was hidden
        // takes effect when it returns.
        checkPendingReload();
    }

    // region Adapter

    public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ItemHolder> {

        /**
         * The single list behind every row, holding primary and secondary entries together. An
         * entry is identified by downloadId together with its secondary flag, so one download can
         * have two rows. setItems may replace this list object. RecyclerView needs changes and
         * their notifications on the main thread, which is why setItems posts its rebuild there.
         */
        public ArrayList<DownloadItem> items = new ArrayList<>();

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same layout. Its root must be a CardView, because ItemHolder
            // casts it.
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_ringtone, parent, false
            );
            return new ItemHolder(view);
        }

        /** Удаление записи основного списка */
        public void removeItem(DownloadItem item) {
            // Removes the first primary row with the same downloadId. The loop breaks right after
            // the removal: continuing a for-each over a changed ArrayList would throw
            // ConcurrentModificationException. index then equals the removed position.
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && !it.secondary) {
                        items.remove(it);
                        notifyItemRemoved(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Добавление/обновление записи основного списка */
        public void addOrUpdateItem(DownloadItem item) {
            // An existing primary row keeps its title and progress and takes only the new status
            // and origin path. originEnabled is set, so while below 100 percent the row shows the
            // remove and secondary buttons.
            try {
                boolean isUpdated = false;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && !it.secondary) {
                        it.originEnabled = true;
                        it.status = item.status;
                        it.originUrl = item.originUrl;
                        notifyDataSetChanged();

                        isUpdated = true;
                        break;
                    }
                }

                // No match: a new primary row is built from the item's id, title, progress, status
                // and origin path. It goes on top, and the list scrolls there.
                if (!isUpdated) {
                    DownloadItem newItem = new DownloadItem(item.id);
                    newItem.title = item.title;
                    newItem.downloadId = item.downloadId;
                    newItem.secondary = false;
                    newItem.progress = item.progress;
                    newItem.status = item.status;
                    newItem.originUrl = item.originUrl;
                    newItem.originEnabled = true;
                    // New rows go to position 0, so the latest activity is listed first. The full
                    // refresh that follows redraws every row.
                    items.add(0, newItem);
                    notifyItemInserted(0);
                    notifyDataSetChanged();

                    if (RingtoneListFragment.this.recyclerView != null) {
                        RingtoneListFragment.this.recyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Отметить завершение загрузки основного списка; возвращает число завершённых записей выше неё */
        public int markCompleted(DownloadItem item, Context context) {
            // Counts the rows before the match whose progress or secondaryProgress is 100, then
            // marks the match finished. Example: rows with progress 100, 40 and 100 above a match
            // at position 3 give 2. With no match, every finished row in the list is counted. The
            // result is a count of finished rows, not a position.
            int done = 0;
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && !it.secondary) {
                        // Progress 100 makes onBindViewHolder hide the bar and the secondary
                        // button and show the delete or skipped label.
                        it.originComplete = true;
                        it.progress = 100;
                        it.originUrl = item.originUrl;
                        it.status = StringResources.getString(context, R.string.status_completed);
                        // skipped is copied so a skipped file shows a disabled button with the
                        // skipped label.
                        it.skipped = item.skipped;
                        notifyItemChanged(index);
                        break;
                    }

                    if (it.progress == 100 || it.secondaryProgress == 100) {
                        done++;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return done;
        }

        /** Обновление прогресса и статуса загрузки */
        public void setDownloadState(String title, String id, int downloadId, int progress, String status, Context context) {
            // Finds the primary row by download id and writes the progress and a status made of
            // the downloading label, the separator and the given status. When no row exists, one
            // is created on top from title and id, so progress for a download not yet listed also
            // makes it appear.
            try {
                stopWatch.reset();
                stopWatch.start();
                boolean alreadyExists = false;
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == downloadId && !it.secondary) {
                        it.progress = progress;
                        it.status = StringResources.getString(context, R.string.status_downloading) + Constants.separator + status;
                        notifyItemChanged(index);
                        stopWatch.stop();

                        alreadyExists = true;
                        break;
                    }
                    index++;
                }
                if (!alreadyExists) {
                    DownloadItem downloadItem = new DownloadItem(id);
                    downloadItem.title = title;
                    downloadItem.downloadId = downloadId;
                    downloadItem.secondary = false;
                    downloadItem.progress = progress;
                    downloadItem.status = StringResources.getString(context, R.string.status_downloading) + Constants.separator + status;
                    items.add(0, downloadItem);
                    notifyItemInserted(0);
                    notifyDataSetChanged();

                    if (RingtoneListFragment.this.recyclerView != null) {
                        RingtoneListFragment.this.recyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Добавление в список "в ожидании загрузки" */
        public void addPendingItem(DownloadItem pendingItem, Context context) {
            // Checks only rows below 100 percent. A matching unfinished primary row just gets the
            // pending status. A finished row with the same id is skipped, so a new pending row is
            // added above it.
            try {
                boolean isUpdated = false;
                int index = 0;
                for (DownloadItem it : items) {
                    // учитываются только незавершённые записи
                    if (it.progress < 100) {
                        if (it.downloadId == pendingItem.downloadId && !it.secondary) {
                            it.status = StringResources.getString(context, R.string.status_pending);
                            notifyItemChanged(index);
                            notifyDataSetChanged();

                            isUpdated = true;
                            break;
                        }
                        index++;
                    }
                }

                if (!isUpdated) {
                    // The new row is a DownloadItem built from pendingItem, with the secondary
                    // path cleared, the primary flag set and progress 0, so it binds as an
                    // unfinished row.
                    DownloadItem newItem = new DownloadItem(pendingItem);
                    newItem.secondaryUrl = null;
                    newItem.secondary = false;
                    newItem.status = StringResources.getString(context, R.string.status_pending);
                    newItem.progress = 0;
                    items.add(0, newItem);
                    notifyItemInserted(0);
                    notifyDataSetChanged();

                    if (RingtoneListFragment.this.recyclerView != null) {
                        RingtoneListFragment.this.recyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Обновление статуса */
        public void setStatus(DownloadItem item, Context context) {
            // Finds the primary row by download id. The status becomes the downloading label;
            // separator, message, separator and suffix are appended only when item.message is
            // non-empty.
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && !it.secondary) {
                        it.status = StringResources.getString(context, R.string.status_downloading) +
                                (item.message != null && !item.message.isEmpty() ? (Constants.separator + item.message + Constants.separator + StringResources.getString(context, R.string.status_message_suffix)) : Constants.emptyText);
                        // Clearing originEnabled switches the row to the cancel button. The origin
                        // path is replaced even when the item's path is null.
                        it.originEnabled = false;
                        it.originUrl = item.originUrl;

                        notifyItemChanged(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Удаление записи вторичного списка */
        public void removeCompletedItem(DownloadItem item) {
            // Removes the first row that has this downloadId and the secondary flag, whatever its
            // progress. Primary rows with the same id are kept.
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && it.secondary) {
                        items.remove(it);
                        notifyItemRemoved(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Добавление/обновление записи вторичного списка */
        public void addOrUpdateSecondary(DownloadItem item) {
            // Mirror of addOrUpdateItem for secondary rows: a match takes the new status and
            // secondary path, otherwise a secondary row is created on top. Both branches set
            // originEnabled, so an unfinished row offers remove and the secondary button.
            try {
                boolean isUpdated = false;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && it.secondary) {
                        it.originEnabled = true;
                        it.status = item.status;
                        it.secondaryUrl = item.secondaryUrl;
                        notifyDataSetChanged();

                        isUpdated = true;
                        break;
                    }
                }

                if (!isUpdated) {
                    DownloadItem newItem = new DownloadItem(item.id);
                    newItem.title = item.title;
                    newItem.downloadId = item.downloadId;
                    newItem.secondary = true;
                    newItem.progress = item.progress;
                    newItem.status = item.status;
                    newItem.secondaryUrl = item.secondaryUrl;
                    newItem.originEnabled = true;
                    items.add(0, newItem);
                    notifyItemInserted(0);
                    notifyDataSetChanged();

                    if (RingtoneListFragment.this.recyclerView != null) {
                        RingtoneListFragment.this.recyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Отметить завершение загрузки вторичного списка; возвращает число завершённых записей выше неё */
        public int markCompletedSecondary(DownloadItem item, Context context) {
            // Same counting and return value as markCompleted. Here the match must be a secondary
            // row, and the finish is recorded in originComplete2 and the secondary path.
            int done = 0;
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && it.secondary) {
                        it.originComplete2 = true;
                        it.progress = 100;
                        it.secondaryUrl = item.secondaryUrl;
                        it.status = StringResources.getString(context, R.string.status_completed);
                        it.skipped = item.skipped;
                        notifyItemChanged(index);
                        break;
                    }

                    if (it.progress == 100 || it.secondaryProgress == 100) {
                        done++;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return done;
        }

        /** Обновление прогресса и статуса загрузки */
        public void setSecondaryDownloadState(String title, String id, int downloadId, int progress, String status, Context context) {
            // Same as setDownloadState, for secondary rows, without the stopwatch.
            try {
                boolean alreadyExists = false;
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == downloadId && it.secondary) {
                        it.progress = progress;
                        it.status = StringResources.getString(context, R.string.status_downloading) + Constants.separator + status;
                        notifyItemChanged(index);

                        alreadyExists = true;
                        break;
                    }
                    index++;
                }
                if (!alreadyExists) {
                    DownloadItem newItem = new DownloadItem(id);
                    newItem.title = title;
                    newItem.downloadId = downloadId;
                    newItem.secondary = true;
                    newItem.progress = progress;
                    newItem.status = StringResources.getString(context, R.string.status_downloading) + Constants.separator + status;
                    items.add(0, newItem);
                    notifyItemInserted(0);
                    notifyDataSetChanged();

                    if (RingtoneListFragment.this.recyclerView != null) {
                        RingtoneListFragment.this.recyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Добавление в список "в ожидании загрузки" */
        public void addPendingSecondary(DownloadItem pendingItem, Context context) {
            // Mirror of addPendingItem. The new row is built from pendingItem, loses its origin
            // path, and is marked secondary with progress 0.
            try {
                boolean isUpdated = false;
                int index = 0;
                for (DownloadItem it : items) {
                    // учитываются только незавершённые записи
                    if (it.progress < 100) {
                        if (it.downloadId == pendingItem.downloadId && it.secondary) {
                            it.status = StringResources.getString(context, R.string.status_pending);

                            notifyItemChanged(index);
                            notifyDataSetChanged();

                            isUpdated = true;
                            break;
                        }
                        index++;
                    }
                }

                if (!isUpdated) {
                    DownloadItem newItem = new DownloadItem(pendingItem);
                    newItem.secondary = true;
                    newItem.originUrl = null;
                    newItem.status = StringResources.getString(context, R.string.status_pending);
                    newItem.progress = 0;

                    items.add(0, newItem);
                    notifyItemInserted(0);
                    notifyDataSetChanged();

                    if (RingtoneListFragment.this.recyclerView != null) {
                        RingtoneListFragment.this.recyclerView.scrollToPosition(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Обновление статуса */
        public void setSecondaryStatus(DownloadItem item, Context context) {
            // Same status text rule as setStatus. Here the secondary path replaces the row's path.
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && it.secondary) {
                        it.status = StringResources.getString(context, R.string.status_downloading) + (item.message != null && !item.message.isEmpty() ? (Constants.separator + item.message + Constants.separator + StringResources.getString(context, R.string.status_message_suffix)) : Constants.emptyText);
                        it.originEnabled = false;
                        it.secondaryUrl = item.secondaryUrl;
                        notifyItemChanged(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Устанавливает признак пропуска записи основного списка */
        public void setItemFlag(DownloadItem needle, boolean notSkipped, String status) {
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == needle.downloadId && !it.secondary) {
                        // The stored flag is the inverse of the argument: passing true clears
                        // skipped, and passing false marks the entry as skipped. The origin path
                        // is taken from the argument only when notSkipped is true.
                        it.skipped = !notSkipped;
                        // A null status keeps the current text, so a caller can change only the
                        // flag.
                        if (status != null) {
                            it.status = status;
                        }
                        if (notSkipped) {
                            it.originUrl = needle.originUrl;
                        }
                        notifyItemChanged(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Устанавливает признак пропуска записи вторичного списка */
        public void setSecondaryItemFlag(DownloadItem needle, boolean notSkipped, String status) {
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == needle.downloadId && it.secondary) {
                        // Inverse as well: notSkipped true clears skipped and copies the secondary path,
                        // while notSkipped false marks the entry as skipped.
                        it.skipped = !notSkipped;
                        // As in setItemFlag, a null status leaves the text unchanged.
                        if (status != null) {
                            it.status = status;
                        }
                        if (notSkipped) {
                            it.secondaryUrl = needle.secondaryUrl;
                        }
                        notifyItemChanged(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the position as the id. This class never enables stable ids, so RecyclerView
         * does not rely on these values.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // Each branch below sets every visible property, because holders are recycled between
            // rows and would otherwise keep values from an earlier row.
            DownloadItem item = items.get(position);

            holder.titleView.setText(item.title);
            holder.progressBar.setProgress(item.progress);
            holder.statusView.setText(item.status);
            holder.cardView.setCardBackgroundColor(backgroundColor);

            // A positive identifyProgress replaces the status text. For example, 42 gives the
            // identify title, the identify progress label, the separator and then 42.
            if (item.identifyProgress > 0) {
                holder.statusView.setText(
                        StringResources.getString(context, R.string.identify_title) + StringResources.getString(context, R.string.identify_progress) + Constants.separator + item.identifyProgress
                );
            }

            // завершение загрузки
            if (item.progress >= 100) {
                // Finished rows hide the progress bar and the secondary button. The action button
                // is disabled with the skipped label for skipped rows and enabled as delete
                // otherwise.
                holder.progressBar.setVisibility(View.GONE);
                holder.secondaryButton.setVisibility(View.GONE);

                if (item.skipped) {
                    holder.actionButton.setEnabled(false);
                    holder.actionButton.setText(StringResources.getString(context, R.string.button_skipped));
                } else {
                    holder.actionButton.setEnabled(true);
                    holder.actionButton.setText(StringResources.getString(context, R.string.button_delete));
                }
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.actionButton.setEnabled(true);

                // Unfinished rows show remove plus the secondary button when originEnabled is set,
                // and cancel alone when it is clear. onClick uses the same flag to choose between
                // cancelling and deleting.
                if (item.originEnabled) {
                    holder.actionButton.setText(StringResources.getString(context, R.string.button_remove));

                    holder.secondaryButton.setVisibility(View.VISIBLE);
                    holder.secondaryButton.setText(StringResources.getString(context, R.string.secondary_button_title) + Constants.separator + StringResources.getString(context, R.string.secondary_button_detail));
                } else {
                    holder.actionButton.setText(StringResources.getString(context, R.string.button_cancel));
                    holder.secondaryButton.setVisibility(View.GONE);
                }
            }

            // основной / вторичный?
            if (item.secondary) {
                holder.subtitleView.setText(StringResources.getString(context, R.string.label_secondary));
            } else {
                holder.subtitleView.setText(StringResources.getString(context, R.string.label_origin));
            }
        }

        /** Обновить значение identifyProgress записи основного списка */
        public void updateProgress(DownloadItem item) {
            // Zero or negative values are ignored, so this method cannot clear identifyProgress.
            // Once it is positive, onBindViewHolder shows the identify text instead of the status.
            if (item.identifyProgress <= 0) {
                return;
            }
            try {
                int index = 0;
                for (DownloadItem it : items) {
                    if (it.downloadId == item.downloadId && !it.secondary) {
                        it.identifyProgress = item.identifyProgress;
                        notifyItemChanged(index);
                        break;
                    }
                    index++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /** получить запись по position */
        public DownloadItem getItem(int position) {
            // Returns null for an index outside the list, such as NO_POSITION (-1) from
            // getLayoutPosition after a row is gone. The click handlers stop on null.
            try {
                return items.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /** Удаление записи основного списка по ID */
        public void removeItemById(int id) {
            // Removes the first primary row with this id, and calls notifyAdapterChanged after the
            // removal notification. It breaks at once for the same reason as removeItem, and has
            // no try block.
            int index = 0;
            for (DownloadItem it : items) {
                if (it.downloadId == id && !it.secondary) {
                    items.remove(it);
                    notifyItemRemoved(index);

                    NeededBeginningsDictionarycom.notifyAdapterChanged(this);
                    break;
                }
                index++;
            }
        }

        /** Удаление записи (вторичный список) по ID */
        public void removeSecondaryItemById(int id) {
            int index = 0;
            for (DownloadItem it : items) {
                // A row matches on the id plus either the secondary flag or a non-null secondary
                // path. So a primary row that holds a secondary path is removed if it comes first.
                if (it.downloadId == id && (it.secondaryUrl != null || it.secondary)) {
                    items.remove(it);
                    notifyItemRemoved(index);

                    NeededBeginningsDictionarycom.notifyAdapterChanged(this);
                    break;
                }
                index++;
            }
        }

        /**
         * One holder per row view. onClick handles taps on the card, the action button and the
         * secondary button, and onLongClick handles long presses on the card. The fields keep
         * views looked up once at creation.
         */
        public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            public final CardView cardView;
            public final TextView titleView;

            public final TextView statusView;
            public final ProgressBar progressBar;
            public final Button actionButton;
            public final AppCompatButton secondaryButton;
            public final TextView subtitleView;

            public ItemHolder(View itemView) {
                super(itemView);
                // The cast works only because the item_ringtone layout root is a CardView.
                cardView = (CardView) itemView;
                titleView = itemView.findViewById(R.id.title_view);
                statusView = itemView.findViewById(R.id.status_view);
                progressBar = itemView.findViewById(R.id.progress_bar);
                // Each holder gets its own progress drawable, built for the current theme mode.
                progressBar.setProgressDrawable(NeededBeginningsDictionarycom.createProgressDrawable(context, Constants.themeMode));
                actionButton = itemView.findViewById(R.id.action_button);
                secondaryButton = itemView.findViewById(R.id.secondary_button);
                subtitleView = itemView.findViewById(R.id.subtitle_view);

                subtitleView.setTypeface(Constants.typeface);
                // setTextSize with one argument uses scaled pixels, so 30 means 30sp.
                subtitleView.setTextSize(30);
                actionButton.setTypeface(Constants.typeface);
                secondaryButton.setTypeface(Constants.typeface);

                // Reads the colors resolved in onAttach. Holders created before attachment would
                // use the gray and black defaults.
                ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(deleteColor));
                actionButton.setTextColor(deleteTextColor);
                ViewCompat.setBackgroundTintList(secondaryButton, ColorStateList.valueOf(normalColor));
                secondaryButton.setTextColor(deleteTextColor);
                actionButton.setOnClickListener(this);
                actionButton.setClickable(true);
                secondaryButton.setOnClickListener(this);
                secondaryButton.setClickable(true);

                // The card uses this holder for both click and long click. onClick tells the three
                // click sources apart by comparing v with the two buttons.
                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            /**
             * Confirm action for an entry with neither path. The row leaves the list at once on
             * the main thread, and the database delete runs on a new thread. primary chooses the
             * origin table and removeItemById, otherwise the secondary table and
             * removeSecondaryItemById.
             */
            private void deleteRecord(boolean primary, DownloadItem localRecord, DownloadItem pairRecord, DialogInterface dialog, int which) {
                if (adapter != null) {
                    if (primary) {
                        adapter.removeItemById(localRecord.downloadId);
                    } else {
                        adapter.removeSecondaryItemById(localRecord.downloadId);
                    }
                    NeededBeginningsDictionarycom.notifyAdapterChanged(adapter);
                }
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // удаление записи из БД
                        if (primary) {
                            DownloadDatabase.getInstance(context).deleteOrigin(localRecord.id);
                        } else {
                            DownloadDatabase.getInstance(context).deleteSecondary(localRecord.id);
                        }
                        // If pairRecord still has originEnabled, it is saved back after the
                        // delete.
                        if (pairRecord.originEnabled) {
                            DownloadDatabase.getInstance(context).saveItem(pairRecord);
                        }
                    }
                };
                thread.start();
            }

            /**
             * Deletes a file together with its record. A path with the content prefix also becomes
             * a DocumentFile; every path also becomes a File, which deleteFile and the breakpoint
             * lookup use. The player reset and row removal run on the main thread; a worker thread
             * then deletes the file, the database row, the media store entry and the OkDownload
             * breakpoint.
             */
            private void deleteFileAndRecord(boolean primary, DownloadItem localRecord, DownloadItem pairRecord, DialogInterface dialog, int which) {
                File savedFile;
                DocumentFile documentFile = null;

                if (primary) {
                    // When onClick reaches this with primary true, originUrl is non-empty. The
                    // case where both paths are empty goes to deleteRecord instead.
                    if (localRecord.originUrl.startsWith(StringResources.getString(context, R.string.content_uri_prefix))) {
                        documentFile = DocumentFile.fromSingleUri(context, Uri.parse(localRecord.originUrl));
                    }
                    savedFile = new File(localRecord.originUrl);

                    // The cast expects a HomeActivity host. Any failure is printed, and the
                    // removal still continues.
                    try {
                        ((HomeActivity) context).getPlayerFragment().onDownloadReset(localRecord.id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (adapter != null) {
                        adapter.removeItemById(localRecord.downloadId);
                    }
                } else {
                    if (localRecord.secondaryUrl.startsWith(StringResources.getString(context, R.string.content_uri_prefix))) {
                        documentFile = DocumentFile.fromSingleUri(context, Uri.parse(localRecord.secondaryUrl));
                    }
                    savedFile = new File(localRecord.secondaryUrl);
                    try {
                        ((HomeActivity) context).getPlayerFragment().onConvertReset(localRecord.id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (adapter != null) {
                        adapter.removeSecondaryItemById(localRecord.downloadId);
                    }
                }
                NeededBeginningsDictionarycom.notifyAdapterChanged(adapter);

                // Effectively final copies, so the worker thread below can capture them.
                final DocumentFile localDocumentFile = documentFile;
                final File localSavedFile = savedFile;

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        if (localDocumentFile != null) {
                            // When DocumentFile.delete fails, the content resolver is asked to
                            // delete the same URI as a second try.
                            if (!localDocumentFile.delete()) {
                                try {
                                    context.getContentResolver().delete(localDocumentFile.getUri(), null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try {
                                // A plain file is deleted directly. The boolean result is not
                                // checked, and an exception is printed.
                                localSavedFile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (primary) {
                            DownloadDatabase.getInstance(context).deleteOrigin(localRecord.id);
                        } else {
                            DownloadDatabase.getInstance(context).deleteSecondary(localRecord.id);
                        }

                        // After the direct delete, the media store entry for the same path is
                        // removed, and MediaScanner receives the file when that fails.
                        deleteFile(context, localSavedFile.getAbsolutePath(), localDocumentFile, primary);

                        if (pairRecord.originEnabled) {
                            DownloadDatabase.getInstance(context).saveItem(pairRecord);
                        }

                        // удалить соответствующую запись из списка OkDownload
                        if ((pairRecord.secondary ? pairRecord.alternateUrl : pairRecord.resolvedUrl) != null) try {
                            com.liulishuo.okdownload.DownloadTask task;
                            if (localDocumentFile != null) {
                                task = new com.liulishuo.okdownload.DownloadTask.Builder(pairRecord.secondary ? pairRecord.alternateUrl : pairRecord.resolvedUrl, localDocumentFile.getUri()).build();
                            } else {
                                task = new com.liulishuo.okdownload.DownloadTask.Builder(pairRecord.secondary ? pairRecord.alternateUrl : pairRecord.resolvedUrl, localSavedFile).build();
                            }
                            int taskId = OkDownload.with().breakpointStore().findOrCreateId(task);
                            OkDownload.with().breakpointStore().remove(taskId);
                        } catch (Exception ignored) {
                        }
                    }
                };
                thread.start();
            }


            /**
             * Runs on the main thread from the missing-file dialog. The player reset and row
             * removal happen only when the database reports the record as deleted, so a failed
             * delete leaves the list unchanged.
             */
            private void removeMissingItem(boolean primary, DownloadItem localRecord, DialogInterface dialog, int which) {
                if (primary) {
                    if (DownloadDatabase.getInstance(context).deleteOrigin(localRecord.id)) {
                        ((HomeActivity) context).getPlayerFragment().onDownloadReset(localRecord.id);
                        adapter.removeItemById(localRecord.downloadId);
                    }
                } else {
                    if (DownloadDatabase.getInstance(context).deleteSecondary(localRecord.id)) {
                        ((HomeActivity) context).getPlayerFragment().onConvertReset(localRecord.id);
                        adapter.removeSecondaryItemById(localRecord.downloadId);
                    }
                }
            }

            /**
             * Opens the system folder picker with local-only storage and read, write and
             * persistable grant flags. The result returns to onActivityResult with request code
             * 199.
             */
            private void openDocumentTree(Uri treeUri, DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // EXTRA_INITIAL_URI exists from API 26 (O). Older systems open the picker at its
                // default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri);
                }

                try {
                    // If no app can handle the picker intent, the exception message is shown in a
                    // toast.
                    startActivityForResult(intent, 199);
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            /**
             * which is the index of the chosen entry in the long-press dialog's items array, so
             * the case numbers follow that array's order.
             */
            private void onOptionSelected(DownloadItem localRecord, DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        Uri fileUri = null;
                        // Sharing prefers the origin path. Content URIs are used as they are, and
                        // plain paths are converted through NeededBeginningsDictionarycom.getFileUri. When neither path
                        // exists, the list is reloaded and a message is shown instead.
                        if (localRecord.originUrl != null) {
                            // getFileUri runs first and is then overridden when the path is
                            // already a content URI, so content paths are shared unchanged.
                            fileUri = NeededBeginningsDictionarycom.getFileUri(context, new File(localRecord.originUrl));
                            if (localRecord.originUrl.startsWith(
                                    StringResources.getString(context, R.string.content_uri_prefix))) {
                                fileUri = Uri.parse(localRecord.originUrl);
                            }
                            intent.setType(StringResources.getString(context, R.string.mime_type_origin));
                        } else if (localRecord.secondaryUrl != null) {
                            fileUri = NeededBeginningsDictionarycom.getFileUri(context, new File(localRecord.secondaryUrl));
                            if (localRecord.secondaryUrl.startsWith(
                                    StringResources.getString(context, R.string.content_uri_prefix))) {
                                fileUri = Uri.parse(localRecord.secondaryUrl);
                            }
                            intent.setType(StringResources.getString(context, R.string.mime_type_secondary));
                        } else {
                            loadItems(true);
                            NeededBeginningsDictionarycom.showSnackbar(recyclerView,
                                    StringResources.getString(context, R.string.message_file_missing), Snackbar.LENGTH_LONG,
                                    StringResources.getString(context, android.R.string.ok), null);
                            return;
                        }
                        // A null URI ends the share with no message.
                        if (fileUri == null) return;
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        // The read grant lets the receiving app open the EXTRA_STREAM URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        context.startActivity(Intent.createChooser(intent, StringResources.getString(context, R.string.share_chooser_title)));
                        break;
                    case 1:
                        try {
                            String path = localRecord.originUrl;
                            if (path != null) {
                                path.isEmpty();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Passes the download folder to MediaScanner.
                    case 2:
                        new MediaScanner(context, new File(NeededBeginningsDictionarycom.getDownloadFolder(getContext())));
                        break;
                    // Asks NeededBeginningsDictionarycom.notifyAdapterChanged to refresh the
                    // adapter.
                    case 3:
                        NeededBeginningsDictionarycom.notifyAdapterChanged(adapter);
                        break;
                }
            }

            @Override
            public void onClick(View v) {
                // getLayoutPosition can be stale or -1 while the list changes. getItem turns an
                // out-of-range position into null, which ends the click.
                DownloadItem localRecord = adapter.getItem(this.getLayoutPosition());
                if (localRecord == null) return;

                // вторичная дорожка
                if (v == secondaryButton) {
                    // The service gets a DownloadItem built from the entry, with command 1 for
                    // primary rows and 2 for secondary rows, under keys from string resources.
                    Intent intent = new Intent(v.getContext(), DownloadQueueService.class);
                    DownloadItem clone = new DownloadItem(localRecord);
                    if (!localRecord.secondary) {
                        // из основного списка
                        intent.putExtra(StringResources.getString(context, R.string.extra_command), 1);
                    } else {
                        clone.secondary = true;
                        intent.putExtra(StringResources.getString(context, R.string.extra_command), 2);
                    }
                    intent.putExtra(StringResources.getString(context, R.string.extra_item), clone);
                    v.getContext().startService(intent);

                    // интерфейс
                    localRecord.originEnabled = false;
                    // With originEnabled cleared above, the row shows the cancel button and no
                    // secondary button. The redraw is scheduled through notifyItemChangedLater.
                    NeededBeginningsDictionarycom.notifyItemChangedLater(adapter, getLayoutPosition());
                    return;
                }

                // отмена или удаление
                if (v == actionButton) {
                    // в работе?
                    if (localRecord.progress < 100 && !localRecord.originEnabled) {
                        // An unfinished row with originEnabled clear shows the cancel button. The
                        // tap sends command 9 for primary rows and 10 for secondary rows to
                        // DownloadQueueService.
                        DownloadItem clone = new DownloadItem(localRecord);
                        Intent intent = new Intent(context, DownloadQueueService.class);
                        intent.putExtra(StringResources.getString(context, R.string.extra_command), !clone.secondary ? 9 : 10);
                        intent.putExtra(StringResources.getString(context, R.string.extra_item), clone);
                        context.startService(intent);
                    } else {
                        // Otherwise the row is finished or still offers remove, and deletion needs
                        // confirmation. The entry is looked up again by id and flag, and a row
                        // removed in the meantime gives a toast instead.
                        DownloadItem entry = adapter.findItem(localRecord.downloadId, localRecord.secondary);
                        if (entry == null) {
                            Toast.makeText(context, StringResources.getString(context, R.string.message_item_not_found), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // true for primary entries, unless only their secondary path is set. It
                        // selects the origin path, the origin table and the primary removal.
                        // Otherwise the secondary ones are used.
                        boolean primary = !entry.secondary && (!StringUtils.isEmpty(entry.originUrl) || StringUtils.isEmpty(entry.secondaryUrl));
                        // For example, a primary entry with an empty origin path and a set
                        // secondary path gives primary false, and one with both paths empty gives
                        // true. The check after it avoids showing a dialog on a finishing
                        // HomeActivity.
                        if (context instanceof HomeActivity && ((HomeActivity) context).isFinishing()) {
                            return;
                        }
                        // With no path at all, only the record can be removed, so the dialog names
                        // the title instead of a path.
                        if (StringUtils.isEmpty(entry.originUrl) && StringUtils.isEmpty(entry.secondaryUrl)) {
                            new AlertDialog.Builder(context).setTitle(StringResources.getString(context, R.string.action_delete))
                                    .setMessage(StringResources.getString(context, R.string.dialog_delete_record_message) + Constants.messageSeparator + entry.title)
                                    .setNegativeButton(StringResources.getString(context, R.string.action_cancel), null)
                                    .setPositiveButton(StringResources.getString(context, R.string.action_confirm), (dialog, which) -> deleteRecord(primary, entry, localRecord, dialog, which))
                                    .create()
                                    .show();
                            return;
                        }

                        // The message shows the path that deleteFileAndRecord will remove, chosen
                        // by primary.
                        new AlertDialog.Builder(context).setTitle(StringResources.getString(context, R.string.action_delete))
                                .setMessage(StringResources.getString(context, R.string.dialog_delete_file_message) + Constants.messageSeparator + (primary ? entry.originUrl : entry.secondaryUrl))
                                .setNegativeButton(StringResources.getString(context, R.string.action_cancel), null)
                                .setPositiveButton(StringResources.getString(context, R.string.action_confirm), (dialog, which) -> deleteFileAndRecord(primary, entry, localRecord, dialog, which))
                                .create()
                                .show();
                    }
                } else {
                    // Card taps: only a finished, non-skipped row, with the context set, opens its
                    // file.
                    if (localRecord == null) return;

                    // неудачная попытка или в процессе
                    if (localRecord.progress < 100) return;

                    // такой файл был пропущен
                    if (localRecord.skipped) return;

                    // контекст возможно ещё не записан
                    if (context == null) return;

                    // поиск локального файла
                    DocumentFile localDocumentFile = null;

                    File savedFile = null;

                    boolean primary = true;
                    try {
                        // The origin path is used only for primary rows. Secondary rows, and
                        // primary rows without an origin path, fall back to the secondary path.
                        // When neither path exists, primary stays true and both file references stay
                        // null.
                        if (localRecord.originUrl != null && !localRecord.secondary) {
                            if (localRecord.originUrl.startsWith(StringResources.getString(context, R.string.content_uri_prefix))) {
                                localDocumentFile = DocumentFile.fromSingleUri(context, Uri.parse(localRecord.originUrl));
                            } else {
                                savedFile = new File(localRecord.originUrl);
                            }
                            primary = true;
                        } else if (localRecord.secondaryUrl != null) {
                            if (localRecord.secondaryUrl.startsWith(StringResources.getString(context, R.string.content_uri_prefix))) {
                                localDocumentFile = DocumentFile.fromSingleUri(context, Uri.parse(localRecord.secondaryUrl));
                            } else {
                                savedFile = new File(localRecord.secondaryUrl);
                            }
                            primary = false;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // файл существует — воспроизвести
                    if ((savedFile != null && savedFile.exists()) || (localDocumentFile != null && localDocumentFile.exists())) {
                        // встроенный плеер
                        if (Constants.useInternalPlayer) {
                            // With the internal player, playItem builds the playlist and starts
                            // PlaybackService.
                            RingtoneAdapter.this.playItem(localRecord);
                        }
                        // сторонний плеер
                        else {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from any context, and
                            // the read grant lets the player open the URI.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (primary) {
                                try {
                                    if (localDocumentFile != null) {
                                        intent.setDataAndType(localDocumentFile.getUri(), StringResources.getString(context, R.string.mime_type_origin));
                                    } else {
                                        intent.setDataAndType(NeededBeginningsDictionarycom.getFileUri(context, savedFile), StringResources.getString(context, R.string.mime_type_origin));
                                    }
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    // If no app handles the origin MIME type, only a toast is
                                    // shown.
                                    Toast.makeText(context, StringResources.getString(context, R.string.message_no_player_origin), Toast.LENGTH_SHORT).show();
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    if (localDocumentFile != null) {
                                        intent.setDataAndType(localDocumentFile.getUri(), StringResources.getString(context, R.string.mime_type_secondary));
                                    } else {
                                        intent.setDataAndType(NeededBeginningsDictionarycom.getFileUri(context, savedFile), StringResources.getString(context, R.string.mime_type_secondary));
                                    }
                                    context.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(context, StringResources.getString(context, R.string.message_no_player_secondary), Toast.LENGTH_SHORT).show();
                                    // If no app handles the secondary MIME type, the internal
                                    // player is used instead.
                                    RingtoneAdapter.this.playItem(localRecord);
                                }
                            }
                        }
                    } else {
                        // The lambda needs an effectively final copy of primary.
                        boolean finalPrimary = primary;
                        // Positive removes the record through removeMissingItem, negative closes.
                        // On Android Q or later the message gets an extra hint.
                        AlertDialog.Builder adb = new AlertDialog.Builder(context);
                        adb.setCancelable(true)
                                .setTitle(StringResources.getString(context, R.string.dialog_file_missing_title))
                                .setMessage(StringResources.getString(context, R.string.dialog_file_missing_message) + (NeededBeginningsDictionarycom.isAndroidQOrLater() ? Constants.messageSeparator + Constants.messageSeparator + StringResources.getString(context, R.string.dialog_file_missing_hint) : Constants.emptyText))
                                .setNegativeButton(StringResources.getString(context, R.string.action_cancel), null)
                                .setPositiveButton(StringResources.getString(context, R.string.action_delete), (dialog, which) -> removeMissingItem(finalPrimary, localRecord, dialog, which));

                        // доступ к файлу можно выдать через OpenDocumentTree
                        if (localDocumentFile != null && NeededBeginningsDictionarycom.isAndroidQOrLater()) {
                            // The folder picker opens at the file's own URI. It is offered only
                            // for content URIs on Android Q or later.
                            Uri finalTreeUri = localDocumentFile.getUri();
                            adb.setNeutralButton(StringResources.getString(context, R.string.action_grant_access), (dialog, which) -> openDocumentTree(finalTreeUri, dialog, which));
                        }
                        // The dialog is shown only while an Activity host is not finishing.
                        if (context instanceof Activity && !((Activity) context).isFinishing()) {
                            adb.show();
                        }
                    }
                }
            }

            @Override
            public boolean onLongClick(View v) {
                // A missing or unfinished row returns false, so the long press is not consumed.
                // Returning true below consumes it, so the card's click does not also run.
                DownloadItem localRecord = adapter.getItem(this.getLayoutPosition());
                if (localRecord == null) return false;
                if (localRecord.progress < 100) return false;

                // если активность в процессе завершения
                if (context instanceof HomeActivity) {
                    if (((HomeActivity) context).isFinishing()) {
                        return false;
                    }
                }

                // The array order fixes the which values passed to onOptionSelected. Share is
                // index 0.
                final String[] items = new String[]{
                        StringResources.getString(context, R.string.menu_share),
                };

                // The ContextThemeWrapper themes the dialog for the current theme mode.
                Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, NeededBeginningsDictionarycom.getThemeResId(Constants.themeMode)))
                        .setTitle(localRecord.title)
                        .setItems(
                                items, (dialogInterface, which) -> onOptionSelected(localRecord, dialogInterface, which)
                        )
                        .create();

                // показываем, только если активность не завершается
                if (context instanceof Activity && !((Activity) context).isFinishing()) {
                    // Either way the long press is reported as handled.
                    dialog.show();
                }

                return true;
            }
        }

        /** Поиск записи по ID и признаку вторичного списка */
        public DownloadItem findItem(int id, boolean secondary) {
            // Returns the first row that matches both the id and the flag, or null. Unlike
            // removeSecondaryItemById, a primary row with a secondary path never matches a
            // secondary search.
            DownloadItem item = null;
            for(DownloadItem it:this.items) {
                if (it.downloadId == id && it.secondary == secondary) {
                    item = it;
                    break;
                }
            }


            return item;
        }

        /** перечитать списки загрузок */
        public void setItems(ArrayList<DownloadItem> secondaryItems, ArrayList<DownloadItem> originItems, boolean calledFromResume) {
            // Rebuilds the list as: every entry of originItems first, in its own order, followed by the
            // entries of secondaryItems. For example, secondaryItems [A, B] and originItems [X, Y] give [X, Y, A, B].
            // When secondaryItems is null, the current list is kept and originItems is inserted at its front.
            // This means a reload that returns null for the first list but not the second
            // duplicates the entries of originItems that are already shown.
            // вызывается из фонового потока — список меняется и уведомляется в главном
            Handler handler = new Handler(Looper.getMainLooper());
            // The rebuild runs later on the main thread, so RecyclerView sees the list change and
            // the notification together.
            handler.post(() -> {
                if (secondaryItems != null) {
                    this.items = secondaryItems;
                }
                if (originItems != null) {
                    // чтобы они пришли в начале
                    int pos = 0;
                    for (DownloadItem it : originItems) {
                        this.items.add(pos++, it);
                    }
                }
                notifyDataSetChanged();
            });
        }

        /**
         * The static track list in PlaybackService is replaced on every call before the service is
         * started.
         */
        public final void playItem(DownloadItem localRecord) {
            PlaybackService.streaming = false;
            PlaybackService.tracks = new ArrayList<>();

            // With an origin path, the playlist holds every finished row that has one, in list
            // order. currentPosition is the clicked row's index in that playlist. Example: rows A
            // finished, B at 50, C finished; clicking C gives tracks A and C and position 1. If
            // the clicked row is not included, the position stays -1.
            if (localRecord.originUrl != null) {
                // навигация только по полностью загруженным трекам
                int currentPosition = -1;
                int counter = -1;
                for (DownloadItem it : items) {
                    // только полностью скачанное
                    if (it.progress >= 100 && it.originUrl != null) {
                        counter++;
                        if (it.downloadId == localRecord.downloadId) {
                            currentPosition = counter;
                            PlaybackService.broadcastTitle(context, it.title);
                        }
                        // Each track entry carries only the id, title and origin path.
                        DownloadItem clone = new DownloadItem(it.id);
                        clone.title = it.title;
                        clone.originUrl = it.originUrl; // для воспроизведения
                        PlaybackService.tracks.add(clone);
                    }
                }
                PlaybackService.currentIndex = currentPosition;

                Intent intentService = new Intent(context, PlaybackService.class);
                intentService.putExtra(StringResources.getString(context, R.string.extra_command), PlaybackService.playAction);
                intentService.putExtra(StringResources.getString(context, R.string.extra_position), currentPosition);
                context.startService(intentService);
            } else {
                // одиночный трек из вторичного списка
                DownloadItem clone = new DownloadItem(localRecord.id);
                clone.title = localRecord.title;
                clone.secondaryUrl = localRecord.secondaryUrl;  // для воспроизведения

                // The secondary path plays alone, at index 0, with the video play action instead
                // of the position extra.
                PlaybackService.streaming = false;
                PlaybackService.tracks = new ArrayList<>();
                PlaybackService.tracks.add(clone);
                PlaybackService.currentIndex = 0;
                PlaybackService.broadcastTitle(context, clone.title);
                Intent intentService = new Intent(context, PlaybackService.class);
                intentService.putExtra(StringResources.getString(context, R.string.extra_command), PlaybackService.playVideoAction);
                context.startService(intentService);
            }
        }
    }

    // endregion
}
