/*
 * Builds and runs a settings screen: onCreate loads categories from an XML resource, adds
 * preferences built in code to the first three, and wires each one's click or change listener.
 * Checkbox values are saved to the default SharedPreferences, and onSharedPreferenceChanged copies
 * them into Constants fields or NeededBeginningsDictionarycom setters. The download folder picker
 * and the backup export and import requests are started with request codes 0, 2 and 3, and
 * onActivityResult routes each result by that code. rebuildWithListState hands the list scroll
 * state to restartActivity, and onCreate looks for it under the same key in its intent extras.
 */
package com.obravel.sounds;

import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;
import com.nononsenseapps.filepicker.FilePickerActivity;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import app.connect.probe.ItemAdapter;
import app.connect.probe.StringResources;
import app.connect.probe.FeedbackScreen;
import app.connect.probe.Constants;
import app.connect.probe.DownloadDatabase;

public class HavingAdvertisingPots extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate, where this activity registers itself as its change listener; onDestroy
     * unregisters through this same field.
     */
    public SharedPreferences preferences;

    /**
     * Built in onCreate; setFolderSummary and updateFolderPreference both write to it, so they
     * rely on onCreate having run first.
     */
    public Preference folderPreference;
    /**
     * Replaced on each click of the theme preference through setDialog; onDestroy dismisses it and
     * sets it back to null.
     */
    public AlertDialog dialog; // dialog showing the list of items

    public HavingAdvertisingPots() {
        new ArrayList<>();
        int requestCode = Constants.requestCode;
    }

    /**
     * Static helpers used from the anonymous listeners below; each one only forwards to the given
     * activity's own method or dialog field.
     */
    public static void openFolderPickerFrom(HavingAdvertisingPots activity) {
        activity.openFolderPicker();
    }

    public static AlertDialog getDialog(HavingAdvertisingPots activity) {
        return activity.dialog;
    }

    /**
     * Returns the dialog it has just stored, so a caller can chain on the new value.
     */
    public static AlertDialog setDialog(HavingAdvertisingPots activity, AlertDialog newDialog) {
        activity.dialog = newDialog;
        return activity.dialog;
    }

    /**
     * Called when the follow-system dark mode preference changes
     *
     * @param preference the {@link Preference} which changed
     * @param newValue   the new value of the {@link Preference}
     * @return true to set set the new state else false
     */
    private boolean onFollowSystemChange(final Preference preference, final Object newValue) {
        // newValue is not read: every change restarts the screen with theme mode 1 and save false.
        // Returning true tells the checkbox to keep the new value.
        rebuildWithListState(1, false);
        return true;
    }

    /**
     * Called when the download folder was chosen
     *
     * @param path the full path to the target folder
     */
    public final void onFolderPathChosen(String path) {
        // Only a path that passes canWriteToPath is saved. The summary is then redrawn and
        // updateFolderPreference runs again, so the warning icon is set or cleared for the new
        // folder.
        if (NeededBeginningsDictionarycom.canWriteToPath(this, path)) {
            NeededBeginningsDictionarycom.setDownloadFolder(this, path);
            setFolderSummary(path);
            updateFolderPreference();
        } else {

            // A rejected path leaves the stored folder unchanged and shows a dialog whose only
            // button, OK, has no listener and just closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(StringResources.getString(this, R.string.BelievedHarperThanRegionSilence))
                    .setMessage(StringResources.getString(this, R.string.LogicLawLegality))
                    .setPositiveButton(StringResources.getString(this, android.R.string.ok), null);
            // Showing a dialog on a finishing activity can fail with a bad window token, so the
            // dialog is skipped in that case; the same check guards every show in this class.
            if (!isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * Rebuild this same view to make changes visible
     */
    public void rebuildWithListState(int themeMode, boolean save) {
        // The theme mode and save flag go straight to setThemeMode before the restart. The list's
        // scroll state is captured first and stored under the DateExtTelevisionApplicationSampled
        // key, the same key onCreate reads from its intent extras to restore the position.
        NeededBeginningsDictionarycom.setThemeMode(this, themeMode, save);
        Bundle state = new Bundle();
        final Parcelable listState = getListView().onSaveInstanceState();
        state.putParcelable(StringResources.getString(this, R.string.DateExtTelevisionApplicationSampled), listState);
        NeededBeginningsDictionarycom.restartActivity(this, state);// call to show the requested ui
    }

    /**
     * Sets the summary of the folder preference depending on the path
     *
     * @param path The current folder path or uri
     */
    public final void setFolderSummary(String path) {
        // The prefix is the same resource onActivityResult checks on the Uri returned by the tree
        // picker, so stored Uri strings take this branch and plain file paths take the else
        // branch.
        if (path.startsWith(StringResources.getString(this, R.string.VoltsLiftedPatternAroundWorks))) {
            // It's a URI, which only the SAF file picker can generate
            try {
                // split treats the resource string as a regular expression and drops trailing
                // empty parts. If the Uri path has no match, split has one element and the
                // InstantBuiltinChannelAlerted text is shown. With parts [a, b, c], only b, the
                // text between the first and second match, becomes the summary.
                String[] split = Uri.parse(path).getPath().split(StringResources.getString(this, R.string.InstrumentJulyUponMultiplexerOnly));
                if (split.length < 2) {
                    folderPreference.setSummary(StringResources.getString(this, R.string.InstantBuiltinChannelAlerted));
                } else {
                    folderPreference.setSummary(split[1]);
                }
            } catch (Exception e) {
                // Any failure while parsing, including a null path from getPath, falls back to
                // showing the raw string as the summary.
                e.printStackTrace();
                folderPreference.setSummary(path);
            }
        } else {
            // Show the actual file path
            folderPreference.setSummary(path);
        }
    }

    /**
     * Opens the folder picker depending on the SDK version
     */
    public final void openFolderPicker() {
        // Both pickers use request code 0. onActivityResult tells their results apart by the
        // returned Uri's prefix, not by the request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The tree request asks for a single local folder. The grant flags go on the request,
            // but the lasting permission itself is taken in onActivityResult.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

            i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); // persistable permission
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Without an activity that can handle the tree intent, no download folder can be chosen,
            // so the error is shown as a toast instead of crashing.
            try {
                // if this doesn't work, we can't choose a download folder
                startActivityForResult(i, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Below Lollipop, FilePickerActivity is used in directory mode. It may create folders
            // and opens at the current download folder.
            Intent intent = new Intent(this, FilePickerActivity.class);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
            intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
            intent.putExtra("nononsense.intent.START_PATH", NeededBeginningsDictionarycom.getDownloadFolder(this));

            startActivityForResult(intent, 0);
        }
    }

    public final void updateFolderPreference() {
        // needsMigration holds only below Android Q, when the current download folder path
        // contains com.obravel.sounds. In that case the preference gets a warning icon, and a
        // click shows a confirm dialog before the picker opens.
        boolean needsMigration = !NeededBeginningsDictionarycom.isAndroidQOrLater() &&
                NeededBeginningsDictionarycom.getDownloadFolder(this).contains("com.obravel.sounds");
        if (needsMigration) {
            folderPreference.setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, getTheme()));
            folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The neutral button has no listener and only closes the dialog; only the
                    // positive button goes on to the folder picker.
                    Dialog confirmDialog = new AlertDialog.Builder(HavingAdvertisingPots.this)
                            .setTitle(StringResources.getString(HavingAdvertisingPots.this, R.string.FourthOttNokiadevelopedBreaking))
                            .setMessage(StringResources.getString(HavingAdvertisingPots.this, R.string.VariationCategoryFourthIndicates))
                            .setNeutralButton(StringResources.getString(HavingAdvertisingPots.this, R.string.FoundEventuallyElectricHadToo), null)
                            .setPositiveButton(StringResources.getString(HavingAdvertisingPots.this, R.string.BellsSamsungsVideoPots), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    openFolderPickerFrom(HavingAdvertisingPots.this);
                                }
                            })
                            .create();
                    if (!isFinishing()) {
                        confirmDialog.show();
                    }
                    return true;
                }
            });
        } else {
            // Clearing the icon matters when this method runs again after a new folder is
            // accepted, since a warning set earlier would otherwise stay. A click here opens the
            // picker directly.
            folderPreference.setIcon(null);
            folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openFolderPickerFrom(HavingAdvertisingPots.this);
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 comes from openFolderPicker, 2 from the export document request and 3
        // from the import document request. A result other than RESULT_OK is ignored for all
        // three.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // A Uri starting with the tree picker prefix is saved as its full Uri string after a
            // persistable read/write permission is taken, so the folder stays reachable after the
            // app restarts. Any other result is treated as file picker output and saved as a plain
            // file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    data.getData() != null &&
                    data.getData().toString().startsWith(StringResources.getString(this, R.string.VoltsLiftedPatternAroundWorks))) {
                Uri uri = data.getData();
                if (uri != null) {
                    DocumentFile.fromTreeUri(this, uri);
                    grantUriPermission(getPackageName(), uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    onFolderPathChosen(uri.toString());
                }
            } else {
                // When the result carries EXTRA_ALLOW_MULTIPLE as true, each returned item goes
                // through onFolderPathChosen in turn. Items come from ClipData on Jelly Bean and
                // later, or from the PATHS string list before that.
                if (data.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        ClipData clip = data.getClipData();
                        if (clip != null) {
                            for (int i = 0; i < clip.getItemCount(); i++) {
                                onFolderPathChosen(clip.getItemAt(i).getUri().getPath());
                            }
                        }
                    } else {
                        ArrayList<String> filePaths = data.getStringArrayListExtra("nononsense.intent.PATHS");
                        if (filePaths != null) {
                            for (String filePath : filePaths) {
                                onFolderPathChosen(Uri.parse(filePath).getPath());
                            }
                        }
                    }
                } else {
                    // Add only the folder
                    onFolderPathChosen(data.getData().getPath());
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            // export backup to chosen destination
            Uri uri = data.getData();
            // Export and import show a success snackbar only when the helper returns true; a false
            // result shows nothing here.
            if (uri != null) {
                if (NeededBeginningsDictionarycom.exportBackup(this, uri)) {
                    NeededBeginningsDictionarycom.showSnackbar(getListView(), StringResources.getString(this, R.string.DeclineAroundDeliverCategoryVac), Snackbar.LENGTH_SHORT, null, null);
                }
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK && data != null) {
            // import backup from chosen destination
            Uri uri = data.getData();
            if (uri != null) {
                if (NeededBeginningsDictionarycom.importBackup(this, uri)) {
                    NeededBeginningsDictionarycom.showSnackbar(getListView(), StringResources.getString(this, R.string.DeclineAroundDeliverCategoryVac), Snackbar.LENGTH_SHORT, null, null);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
        // Applies resid with force true, so its values replace attributes already set on the
        // theme; super is not called.
        theme.applyStyle(resid, true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Called before super.onCreate, so whatever it sets on the activity is in place before the
        // preference list views are built.
        NeededBeginningsDictionarycom.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.mobilejapanoscillators); // Load the preferences from an XML resource
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the unregister call in onDestroy; from here on, each saved change to any key
        // in these preferences reaches onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Find preferences by resource
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The XML resource must have at least three top-level items, and each of the first three
        // must be a PreferenceCategory. They are bound to generalCategory, settingsCategory and
        // othersCategory in that order; otherwise getItem or the cast fails.
        final PreferenceCategory generalCategory = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(0);
        generalCategory.setTitle(StringResources.getString(this, R.string.MagneticConductorsRecognitionMultifrequency));
        final PreferenceCategory settingsCategory = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(1);
        settingsCategory.setTitle(StringResources.getString(this, R.string.StuffRoyaltiesWroteExternalNote));
        final PreferenceCategory othersCategory = (PreferenceCategory) getPreferenceScreen().getRootAdapter().getItem(2);
        othersCategory.setTitle(StringResources.getString(this, R.string.GeneralNewsCustomizable));

        // The key set on each checkbox is the one onSharedPreferenceChanged compares against, so a
        // changed key resource affects both places.
        CheckBoxPreference prefSuggestions = new CheckBoxPreference(this);
        prefSuggestions.setTitle(StringResources.getString(this, R.string.MillionExpandedMadeStuffGaming));
        prefSuggestions.setSummary(StringResources.getString(this, R.string.CarrRecordedSignificantLifted));
        prefSuggestions.setKey(StringResources.getString(this, R.string.VibratingWaybackBarksNovelty));
        prefSuggestions.setDefaultValue(true);


        CheckBoxPreference prefHdOnWifi = new CheckBoxPreference(this);
        prefHdOnWifi.setTitle(StringResources.getString(this, R.string.ReferSymbianCombiningExternalSignaling));
        prefHdOnWifi.setSummary(StringResources.getString(this, R.string.SecondsDatabaseApplesRingerSumanth));
        prefHdOnWifi.setKey(StringResources.getString(this, R.string.ControlHenceAppsCreated));
        prefHdOnWifi.setDefaultValue(true);


        CheckBoxPreference prefHdOnMobile = new CheckBoxPreference(this);
        prefHdOnMobile.setTitle(StringResources.getString(this, R.string.DangerFourAdvertisingRegisteredKyocera));
        prefHdOnMobile.setSummary(StringResources.getString(this, R.string.InformationStationsBeingEvents));
        prefHdOnMobile.setKey(StringResources.getString(this, R.string.MusicalUcanService));
        prefHdOnMobile.setDefaultValue(false);

        CheckBoxPreference prefArtwork = new CheckBoxPreference(this);
        prefArtwork.setTitle(StringResources.getString(this, R.string.TodayNewPlacedEntitledSeveral));
        prefArtwork.setSummary(StringResources.getString(this, R.string.TicketingBellsWas));
        prefArtwork.setKey(StringResources.getString(this, R.string.CallerTruetonesRecordingsArticle));
        prefArtwork.setDefaultValue(true);


        // The whole feedback action is constructing FeedbackScreen with this activity; the new
        // object is not kept.
        Preference prefSubmitFeedback = new Preference(this);
        prefSubmitFeedback.setTitle(StringResources.getString(this, R.string.AndTappingDeviceComparisonChip));
        prefSubmitFeedback.setKey(StringResources.getString(this, R.string.CadenceOlderCarr));
        prefSubmitFeedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                new FeedbackScreen(HavingAdvertisingPots.this);
                return true;
            }
        });


        // On Android Q or later, an internal download folder shows the fixed
        // SystemsDisconnectCharms text instead of its path. Any other folder shows its path or Uri
        // through setFolderSummary.
        folderPreference = new Preference(this);
        folderPreference.setTitle(StringResources.getString(this, R.string.SenseSolidstateLookSaidTerm));
        if (NeededBeginningsDictionarycom.isAndroidQOrLater() && NeededBeginningsDictionarycom.isInternalPath(this, NeededBeginningsDictionarycom.getDownloadFolder(this))) {
            setFolderSummary(StringResources.getString(this, R.string.SystemsDisconnectCharms));
        } else {
            setFolderSummary(NeededBeginningsDictionarycom.getDownloadFolder(this));
        }
        // Sets the icon and click behaviour once at start; onFolderPathChosen calls it again after
        // each accepted folder.
        updateFolderPreference();

        CheckBoxPreference prefForceEnglish = new CheckBoxPreference(this);
        prefForceEnglish.setTitle(StringResources.getString(this, R.string.KnownTypeAnsweredMld));
        prefForceEnglish.setSummary(StringResources.getString(this, R.string.ShorterFactorsSwitchhook));
        prefForceEnglish.setKey(StringResources.getString(this, R.string.NoveltyBackingIphoneHave));
        // This listener sets Constants.forceEnglish before the value is saved, and
        // onSharedPreferenceChanged sets it again from the stored value. A non-Boolean value
        // leaves the field alone but is still accepted.
        prefForceEnglish.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean)
                    Constants.forceEnglish = (boolean) newValue;
                return true;
            }
        });


        Preference prefResetHistory = new Preference(this);
        prefResetHistory.setTitle(StringResources.getString(this, R.string.BellsOveruseFaithDoorbellCloning));
        prefResetHistory.setKey(StringResources.getString(this, R.string.DecemberSweetOscillators));
        prefResetHistory.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // SearchRecentSuggestions works on the provider with this authority string, so
                // clearHistory only reaches that provider's table. The snackbar call is wrapped in
                // try, so a failure to show it does not stop the click from returning true.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(HavingAdvertisingPots.this,
                        "com.obravel.sounds.SignalingProblemFlint", 1);
                suggestions.clearHistory();
                try {
                    NeededBeginningsDictionarycom.showSnackbar(getListView(), StringResources.getString(HavingAdvertisingPots.this, R.string.EntertainmentEmailDouglasNovelty), Snackbar.LENGTH_SHORT, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        Preference prefResetDatabase = new Preference(this);
        prefResetDatabase.setTitle(StringResources.getString(this, R.string.NearbyMmlPurchased));
        prefResetDatabase.setSummary(StringResources.getString(this, R.string.LullabiesCarrWhatHenceThis));
        prefResetDatabase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(HavingAdvertisingPots.this)
                        .setTitle(StringResources.getString(HavingAdvertisingPots.this, R.string.NearbyMmlPurchased))
                        .setMessage(StringResources.getString(HavingAdvertisingPots.this, R.string.LullabiesCarrWhatHenceThis))
                        .setPositiveButton(StringResources.getString(HavingAdvertisingPots.this, R.string.CloningKeyBarks), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // These steps run only after the user confirms: the download
                                // database is cleared and true is stored under
                                // ProtectionVideoHistoryEnvironmentDetails. The negative button
                                // has no listener and only closes the dialog.
                                DownloadDatabase db = DownloadDatabase.getInstance(HavingAdvertisingPots.this);
                                db.clearEntries();
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(HavingAdvertisingPots.this);
                                preferences.edit().putBoolean(StringResources.getString(HavingAdvertisingPots.this, R.string.ProtectionVideoHistoryEnvironmentDetails), true).apply();
                            }
                        })
                        .setNegativeButton(StringResources.getString(HavingAdvertisingPots.this, R.string.LibraryAudibleDetectConcert), null);
                if (!isFinishing()) {
                    builder.show();
                }
                return true;
            }
        });

        Preference exportBackup = new Preference(this);
        exportBackup.setTitle(StringResources.getString(this, R.string.CitationSupportedFormatWarbling));
        exportBackup.setSummary(StringResources.getString(this, R.string.ActualIosMorningSumanth));
        exportBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // On Lollipop and later, the user picks where to create the backup document. Its
                // type comes from StuffCommunicateArchivedDuringEntertainment and its suggested
                // name from ProtectionVideoHistoryEnvironmentDetails. Request code 2 sends the
                // result to the export branch of onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                        i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                        i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); // persistable permission
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        i.setType(StringResources.getString(HavingAdvertisingPots.this, R.string.StuffCommunicateArchivedDuringEntertainment));
                        i.putExtra(Intent.EXTRA_TITLE, StringResources.getString(HavingAdvertisingPots.this, R.string.ProtectionVideoHistoryEnvironmentDetails));
                        startActivityForResult(i, 2);
                } else {
                    // Below Lollipop, the backup goes to getSavedBackupPath with a null Uri. If a
                    // file is already there, the user confirms first; otherwise the export runs at
                    // once. Both paths show the same snackbar on success.
                    File backupFile = new File(NeededBeginningsDictionarycom.getSavedBackupPath(HavingAdvertisingPots.this));
                    if (backupFile.exists()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(HavingAdvertisingPots.this);
                        builder.setTitle(StringResources.getString(HavingAdvertisingPots.this, R.string.ThemselvesAreSearchPlaybackDate));
                        builder.setMessage(StringResources.getString(HavingAdvertisingPots.this, R.string.PdaDeclinedAwardFaqNumbers));
                        builder.setNegativeButton(StringResources.getString(HavingAdvertisingPots.this, R.string.PressHowLinesMayDouglas), null);
                        builder.setPositiveButton(StringResources.getString(HavingAdvertisingPots.this, R.string.CloningKeyBarks), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int i) {
                                if (NeededBeginningsDictionarycom.exportBackup(HavingAdvertisingPots.this, null)) {
                                    NeededBeginningsDictionarycom.showSnackbar(getListView(), StringResources.getString(HavingAdvertisingPots.this, R.string.DeclineAroundDeliverCategoryVac), Snackbar.LENGTH_SHORT, null, null);
                                }
                            }
                        });
                        if (!isFinishing()) {
                            builder.show();
                        }
                    } else {
                        if (NeededBeginningsDictionarycom.exportBackup(HavingAdvertisingPots.this, null)) {
                            NeededBeginningsDictionarycom.showSnackbar(getListView(), StringResources.getString(HavingAdvertisingPots.this, R.string.DeclineAroundDeliverCategoryVac), Snackbar.LENGTH_SHORT, null, null);
                        }
                    }
                }
                return true;
            }
        });

        Preference importBackup = new Preference(this);
        importBackup.setTitle(StringResources.getString(this, R.string.WillingRecyclingCalledSoftware));
        importBackup.setSummary(StringResources.getString(this, R.string.AboutMarketTicketingDetect));
        importBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Import follows export, using ACTION_OPEN_DOCUMENT and request code 3. Below
                // Lollipop it imports from getSavedBackupPath with a null Uri, or shows a toast
                // when no file exists there. This path shows no success snackbar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    i.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION); // persistable permission
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    i.setType(StringResources.getString(HavingAdvertisingPots.this, R.string.StuffCommunicateArchivedDuringEntertainment));
                    i.putExtra(Intent.EXTRA_TITLE, StringResources.getString(HavingAdvertisingPots.this, R.string.ProtectionVideoHistoryEnvironmentDetails));
                    startActivityForResult(i, 3);
                } else {
                    File backupFile = new File(NeededBeginningsDictionarycom.getSavedBackupPath(HavingAdvertisingPots.this));
                    if (backupFile.exists()) {
                        NeededBeginningsDictionarycom.importBackup(HavingAdvertisingPots.this, null);
                    } else {
                        Toast.makeText(HavingAdvertisingPots.this, StringResources.getString(HavingAdvertisingPots.this, R.string.HyperWapMidiProved), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // Each change switches the summary between two texts and copies the new value into
        // Constants.adsPersonalized. A non-Boolean value changes nothing but is still accepted.
        final CheckBoxPreference adsPersonalizedPreference = new CheckBoxPreference(this);
        adsPersonalizedPreference.setTitle(StringResources.getString(this, R.string.AroundWasMeaning));
        adsPersonalizedPreference.setKey(StringResources.getString(this, R.string.ReleaseLinesTuneTelephonesReferences));
        adsPersonalizedPreference.setDefaultValue(false);
        adsPersonalizedPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean) {
                    Boolean val = (Boolean) newValue;
                    if (val) {
                        adsPersonalizedPreference.setSummary(StringResources.getString(HavingAdvertisingPots.this, R.string.OlderThemselvesHandspringHyper));
                    } else {
                        adsPersonalizedPreference.setSummary(StringResources.getString(HavingAdvertisingPots.this, R.string.MountedInventedSoftbank));

                    }
                    Constants.adsPersonalized = val;
                }
                return true;
            }
        });

        // The initial summary follows Constants.adsPersonalized, not the value stored under this
        // checkbox's key.
        if (Constants.adsPersonalized) {
            adsPersonalizedPreference.setSummary(StringResources.getString(this, R.string.OlderThemselvesHandspringHyper));
        } else {
            adsPersonalizedPreference.setSummary(StringResources.getString(this, R.string.MountedInventedSoftbank));
        }

        // Add preferences to specific categories
        generalCategory.addPreference(prefSuggestions);
        // Within each category, items appear in the order they are added. The follow-system, theme
        // and ads entries are appended to othersCategory further below, after the reset entries.
        settingsCategory.addPreference(folderPreference);
        settingsCategory.addPreference(prefForceEnglish);
        settingsCategory.addPreference(adsPersonalizedPreference);
        settingsCategory.addPreference(prefHdOnWifi);
        settingsCategory.addPreference(prefHdOnMobile);
        settingsCategory.addPreference(prefArtwork);
        settingsCategory.addPreference(prefSubmitFeedback);

        othersCategory.addPreference(exportBackup);
        othersCategory.addPreference(importBackup);
        othersCategory.addPreference(prefResetHistory);
        othersCategory.addPreference(prefResetDatabase);

        // configure follow-system preference
        final CheckBoxPreference followSystemPreference = new CheckBoxPreference(this);
        // Its default of true matches the fallback used when the theme summary below reads this
        // key.
        followSystemPreference.setTitle(StringResources.getString(this, R.string.TooYourApplies));
        followSystemPreference.setKey(StringResources.getString(this, R.string.NeededCreatedCitation));
        followSystemPreference.setDefaultValue(true);
        followSystemPreference.setSummary(StringResources.getString(this, R.string.RedSelectiveIdentify));
        // Any change to this checkbox restarts the activity so the theme preference below
        // is rebuilt with the new state.
        followSystemPreference.setOnPreferenceChangeListener((preference, newValue) -> onFollowSystemChange(preference, newValue));

        // configure theme preference
        final Preference themePreference = new Preference(this);
        themePreference.setTitle(StringResources.getString(this, R.string.FebruaryIncomingSystemMusicdjShare));
        // The summary text is made once here from the theme name plus a follow-system note. It only
        // changes after a rebuild.
        final String themeName = NeededBeginningsDictionarycom.getThemeName(this, preferences.getInt(StringResources.getString(this, R.string.ActualAacUnderstandingAmr), 0));
        final StringBuilder sb = new StringBuilder().append(themeName);
        // When follow-system is on or was never stored, the summary is the theme name plus
        // Constants.followSystemPrefix plus the NrtAlreadyNec text. Otherwise it is the theme name
        // plus Constants.fixedThemeSuffix. With no int stored under ActualAacUnderstandingAmr,
        // getThemeName receives 0.
        if (preferences.getBoolean(StringResources.getString(this, R.string.NeededCreatedCitation), true)) {
            sb.append(Constants.followSystemPrefix).append(StringResources.getString(this, R.string.NrtAlreadyNec));
        } else {
            sb.append(Constants.fixedThemeSuffix);
        }
        themePreference.setSummary(sb.toString());

        themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference pref) {

                // The dialog which shows listview items
                final LinearLayout container = new LinearLayout(HavingAdvertisingPots.this);
                container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                final ListView listView = new ListView(HavingAdvertisingPots.this);
                listView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                // Each click builds a new list dialog backed by ItemAdapter and stores it through
                // setDialog, replacing the earlier reference, so onDestroy dismisses only the most
                // recent one. The click returns false.
                ItemAdapter adapter = new ItemAdapter(HavingAdvertisingPots.this);
                listView.setAdapter(adapter);
                AlertDialog.Builder builder = new AlertDialog.Builder(HavingAdvertisingPots.this);
                setDialog(HavingAdvertisingPots.this, builder.create());
                getDialog(HavingAdvertisingPots.this).setView(listView);
                if (!isFinishing()) {
                    getDialog(HavingAdvertisingPots.this).show();
                }
                return false;
            }
        });

        // add follow-system and theme preferences
        othersCategory.addPreference(followSystemPreference);
        othersCategory.addPreference(themePreference);

        final Preference adsPreference = new Preference(this);
        adsPreference.setTitle(StringResources.getString(this, R.string.CarrTruetonesButSipuraEdition));
        // The summary depends on whether b() equals PERSONALIZED, the same test
        // AdsConsentChoiceListener repeats after a choice to refresh it.
        adsPreference.setSummary(NeededBeginningsDictionarycom.getConsentLabel(this, ConsentInformation.e(this)
                .b().equals(ConsentStatus.PERSONALIZED)));
        // The listener keeps this activity and adsPreference, so the choice dialog can update this
        // same summary.
        adsPreference.setOnPreferenceClickListener(new AdsConsentClickListener(this, adsPreference));
        othersCategory.addPreference(adsPreference);

        // Apply the root screen to expose the settings
        setPreferenceScreen(preferenceScreen);

        // Only one attribute is requested, so only color[0] is read; it colours the list
        // background.
        final int[] color = NeededBeginningsDictionarycom.getThemeColors(this, new int[]{R.attr.customAttrColorBackgrounds}, new int[]{android.R.color.white});
        getListView().setBackgroundColor(color[0]);
        // restore listview position
        final Bundle extras = getIntent().getExtras();
        // The key matches the one rebuildWithListState writes. With no extras, or no entry under
        // that key, the list keeps its default position.
        if (extras != null) {
            final Parcelable listState = extras.getParcelable(StringResources.getString(this, R.string.DateExtTelevisionApplicationSampled));
            if (listState != null) {
                // Posted so the restore runs after onCreate returns and the list has been filled
                // from the preference screen, rather than while it is still empty.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        getListView().onRestoreInstanceState(listState);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering stops preference callbacks to this destroyed activity. Dismissing any
        // theme dialog still open keeps its window from leaking.
        super.onDestroy();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, including when a picker or document activity is started from here.
        HomeActivity.adShown = true;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Keys are compared one by one in order, and a key that matches none of them is ignored.
        // Each branch rereads the stored value; its fallback applies only when the key is absent.
        if (key.equals(StringResources.getString(this, R.string.VibratingWaybackBarksNovelty))) {
            Constants.suggestionsEnabled = sharedPreferences.getBoolean(key, true);

        } else if (key.equals(StringResources.getString(this, R.string.ControlHenceAppsCreated))) {
            // The HD on Wi-Fi, HD on mobile and artwork values go to NeededBeginningsDictionarycom
            // setters, while the other branches write static Constants fields.
            boolean hdOnWifi = sharedPreferences.getBoolean(key, true);
            NeededBeginningsDictionarycom.setHdOnWifiEnabled(this, hdOnWifi);

        } else if (key.equals(StringResources.getString(this, R.string.MusicalUcanService))) {
            boolean hdOnMobile = sharedPreferences.getBoolean(key, true);
            NeededBeginningsDictionarycom.setHdOnMobileEnabled(this, hdOnMobile);

        } else if (key.equals(StringResources.getString(this, R.string.CallerTruetonesRecordingsArticle))) {
            boolean artwork = sharedPreferences.getBoolean(key, true);
            NeededBeginningsDictionarycom.setArtworkEnabled(this, artwork);

        } else if (key.equals(StringResources.getString(this, R.string.OttStuffUtilitySecretRingback))) {
            Constants.extraOption = sharedPreferences.getBoolean(key, true);

        } else if (key.equals(StringResources.getString(this, R.string.LateAustraliaPortionKaraokeSumanth))) {
            Constants.alternateMode = sharedPreferences.getBoolean(key, false);
        } else if (key.equals(StringResources.getString(this, R.string.NoveltyBackingIphoneHave))) {
            Constants.forceEnglish = sharedPreferences.getBoolean(key, false);
        }
    }
}
