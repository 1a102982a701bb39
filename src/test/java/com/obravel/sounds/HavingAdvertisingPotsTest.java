/*
 * Drives the settings activity through Robolectric by clicking each preference by its shown title,
 * then checks the stored setting, dialog, started intent or side effect that the click produces. A
 * fresh activity is built before each test. pref finds a preference in the root adapter by its
 * title, and click performs it and then drains the main looper, so dialogs and posted work exist
 * before any assertion. Some tests reach the SiteServer on port 8765, the job scheduler, the
 * download database or the suggestions provider. Where that work finishes off the main thread,
 * they poll with short sleeps.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.Preference;
import android.provider.SearchRecentSuggestions;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.util.List;

import app.connect.probe.Constants;
import app.connect.probe.DownloadDatabase;
import app.connect.probe.DownloadItem;
import app.connect.probe.OnlineTestSupport;
import org.acra.config.CoreConfiguration;
import org.acra.sender.SendingConductor;
import org.acra.util.BundleWrapper;
import org.acra.util.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.SiteServer;

/** Every preference of the settings screen, clicked the way the list clicks it. */
@RunWith(RobolectricTestRunner.class)
public class HavingAdvertisingPotsTest {

    /**
     * The activity under test; open rebuilds it before every test, and tests that restart it
     * replace it.
     */
    private HavingAdvertisingPots hap;

    @Before
    public void open() {
        // setup runs the activity through create, start, resume and visible, so the preference
        // screen is inflated before any lookup.
        hap = Robolectric.buildActivity(HavingAdvertisingPots.class).setup().get();
    }

    /**
     * Walks every row of the screen's root adapter and returns the first whose title text equals
     * the resource string; getTitle gives a CharSequence, so both sides are compared as strings. A
     * title that is not found fails the test with the expected text as the message, never
     * returning null.
     */
    private Preference pref(int title) {
        ListAdapter list = hap.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            Preference p = (Preference) list.getItem(i);
            if (hap.getString(title).equals(String.valueOf(p.getTitle()))) return p;
        }
        throw new AssertionError(hap.getString(title));
    }

    private void click(int title) {
        // performClick with the screen as parent takes the same path as a tap on the list, so
        // click listeners, dialogs and started intents all run.
        pref(title).performClick(hap.getPreferenceScreen());
        idle();
    }

    private static void idle() {
        // The main looper is paused under Robolectric; idling it runs queued work, without which
        // dialogs, toasts and posted callbacks would not exist yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // The most recently shown dialog; the cast assumes the settings screen shows appcompat
        // dialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pressOk(AlertDialog dialog) {
        // Idling after the click lets the button's listener and the dismissal run before the
        // caller asserts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void checkboxesSetTheirMirrors() {
        // Each of these preferences is clicked exactly once from its starting state, so the
        // assertions below check the values after a single toggle each.
        for (int title : new int[]{R.string.ReferSymbianCombiningExternalSignaling, R.string.DangerFourAdvertisingRegisteredKyocera,
                R.string.TodayNewPlacedEntitledSeveral, R.string.MillionExpandedMadeStuffGaming, R.string.KnownTypeAnsweredMld,
                R.string.AroundWasMeaning}) {
            click(title);
        }
        assertFalse(NeededBeginningsDictionarycom.isHdOnWifiEnabled(hap));
        assertTrue(NeededBeginningsDictionarycom.isHdOnMobileEnabled(hap));
        assertFalse(NeededBeginningsDictionarycom.isArtworkEnabled(hap));
        // These settings are read back from static fields of Constants, which the clicks update as
        // well as the stored preferences.
        assertFalse(Constants.suggestionsEnabled);
        assertTrue(Constants.forceEnglish);
        assertTrue(Constants.adsPersonalized);
        // After its click the last preference shows a fixed summary string.
        assertEquals(hap.getString(R.string.OlderThemselvesHandspringHyper), pref(R.string.AroundWasMeaning).getSummary());
    }

    @Test
    public void folderPickerKeepsOnlyAWritableFolder() {
        // The folder preference starts the system document-tree picker for a result, checked by
        // the action of the next started activity.
        click(R.string.SenseSolidstateLookSaidTerm);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(hap).getNextStartedActivityForResult().intent.getAction());
        // A folder under the app's own external files directory, which the settings accept as
        // writable.
        String folder = new File(hap.getExternalFilesDir(null), "Tones").getPath();
        // The picker's answer is fed back by hand as a file uri with request code 0.
        hap.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder))));
        assertEquals(folder, pref(R.string.SenseSolidstateLookSaidTerm).getSummary());
        assertEquals(folder, NeededBeginningsDictionarycom.getDownloadFolder(hap));

        // A folder under /proc cannot be written, so an error dialog is shown with the checked
        // title, and the folder accepted earlier stays stored.
        hap.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/proc/none"))));
        assertEquals(hap.getString(R.string.BelievedHarperThanRegionSilence),
                ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(folder, NeededBeginningsDictionarycom.getDownloadFolder(hap));
    }

    @Test
    public void feedbackIsSentAsASilentCrashReport() throws Exception {
        // The SiteServer on port 8765 receives the crash reports that carry the feedback text.
        SiteServer.start(8765);
        click(R.string.AndTappingDeviceComparisonChip);
        // The dialog's custom frame holds the feedback text field as its first child.
        AlertDialog dialog = dialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText("Love the presets");
        pressOk(dialog);
        // the system's job scheduler runs the report job
        List<JobInfo> jobs = hap.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Up to 500 rounds of 10 ms, about five seconds, because the report is scheduled from
        // another thread.
        for (int i = 0; i < 500 && jobs.isEmpty(); i++) {
            idle();
            Thread.sleep(10);
            jobs = hap.getSystemService(JobScheduler.class).getAllPendingJobs();
        }
        // The pending job's extras hold the serialized ACRA configuration and the report bundle,
        // so the test runs the sender itself with them rather than waiting for the job.
        PersistableBundle extras = jobs.get(0).getExtras();
        new SendingConductor(hap, IOUtils.deserialize(CoreConfiguration.class, extras.getString("acraConfig")))
                .sendReports(false, BundleWrapper.wrap(extras));
        // The newest report the server received must contain the typed feedback.
        List<String> reports = SiteServer.crashReports();
        assertTrue(reports.get(reports.size() - 1).contains("Love the presets"));
    }

    @Test
    public void feedbackWaitsForTheReportServer() throws Exception {
        // With the server stopped, sending the feedback fails.
        SiteServer.stop();
        click(R.string.AndTappingDeviceComparisonChip);
        pressOk(dialog());
        // Waits up to about five seconds for the toast that reports the failure.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(hap.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // The failed send leaves no report job pending.
        assertTrue(hap.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void backupSurvivesADatabaseReset() throws Exception {
        // Set up before getFileUri builds the document uri for the backup file.
        OnlineTestSupport.fileProvider();
        // The same document is both the export target and the import source.
        Uri document = NeededBeginningsDictionarycom.getFileUri(hap, new File(hap.getFilesDir(), "backup.json"));
        DownloadDatabase db = DownloadDatabase.getInstance(hap);
        // One id holds both a primary and a secondary path, so both columns must survive the round
        // trip.
        db.savePrimaryPath("abcdefghijk", "/music/a.mp3", "A song");
        db.saveSecondaryPath("abcdefghijk", "/music/a.mp4", "A song");

        click(R.string.CitationSupportedFormatWarbling);
        // Export asks for a document with request code 2, which the test answers directly.
        assertEquals(2, shadowOf(hap).getNextStartedActivityForResult().requestCode);
        hap.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(document));

        // The database reset is confirmed in a dialog; after OK no entries remain.
        click(R.string.NearbyMmlPurchased);
        pressOk(dialog());
        assertTrue(db.getAllEntries().isEmpty());

        click(R.string.WillingRecyclingCalledSoftware);
        // Import asks with request code 3 and reads the same document back.
        assertEquals(3, shadowOf(hap).getNextStartedActivityForResult().requestCode);
        hap.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(document));
        DownloadItem item = db.getAllEntries().get(0);
        assertEquals("/music/a.mp3", item.originUrl);
        assertEquals("/music/a.mp4", item.secondaryUrl);
        // The restore sets this preference to true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(hap)
                .getBoolean(hap.getString(R.string.ProtectionVideoHistoryEnvironmentDetails), false));
    }

    @Test
    public void clearSearchHistoryEmptiesTheSuggestions() throws Exception {
        // Authority under which the suggestions provider is registered for this test.
        String authority = "com.obravel.sounds.SignalingProblemFlint";
        Robolectric.setupContentProvider(SignalingProblemFlint.class, authority);
        // saveRecentQuery writes on a background thread, so the loop below polls the table until
        // the row shows up.
        new SearchRecentSuggestions(hap, authority, 1).saveRecentQuery("old tune", null);
        Uri table = Uri.parse("content://" + authority + "/suggestions");
        String[] query = {"old tune"};
        // Up to 500 polls, 10 ms apart.
        for (int i = 0; i < 500 && hap.getContentResolver().query(table, null, "query = ?", query, null).getCount() == 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, hap.getContentResolver().query(table, null, "query = ?", query, null).getCount());
        // No wait follows the click, so clearing the history must have removed the row by the time
        // click returns.
        click(R.string.BellsOveruseFaithDoorbellCloning);
        Cursor rows = hap.getContentResolver().query(table, null, "query = ?", query, null);
        assertEquals(0, rows.getCount());
    }

    @Test
    @Config(qualifiers = "night")
    public void followSystemThemeCanBeTurnedOff() {
        // Under the night qualifier, with follow-system on, the theme mode reads 1.
        assertEquals(1, Constants.themeMode);
        click(R.string.TooYourApplies);
        // Turning follow-system off finishes this activity and starts a new one; the started
        // intent is used to rebuild it, so the new mode is loaded.
        assertTrue(hap.isFinishing());
        hap = Robolectric.buildActivity(HavingAdvertisingPots.class, shadowOf(hap).getNextStartedActivity()).setup().get();
        assertEquals(0, Constants.themeMode);
    }

    @Test
    public void themeListRestartsWithTheChosenTheme() {
        click(R.string.FebruaryIncomingSystemMusicdjShare);
        // getDialog returns the theme chooser; the first child of its custom frame is the list of
        // themes.
        ListView list = (ListView) ((ViewGroup) HavingAdvertisingPots.getDialog(hap).findViewById(R.id.custom)).getChildAt(0);
        // The chooser lists 18 themes.
        assertEquals(18, list.getAdapter().getCount());
        // Tapping row 5 restarts the activity the same way the follow-system toggle does, and the
        // rebuilt activity reports mode 5.
        list.getAdapter().getView(5, null, list).performClick();
        hap = Robolectric.buildActivity(HavingAdvertisingPots.class, shadowOf(hap).getNextStartedActivity()).setup().get();
        assertEquals(5, Constants.themeMode);
        // The summary starts with a fixed string, followed by text that is not checked.
        assertTrue(pref(R.string.FebruaryIncomingSystemMusicdjShare).getSummary().toString().startsWith(hap.getString(R.string.BarksOldArchived)));
    }

    @Test
    public void adsConsentChoiceIsStored() {
        click(R.string.CarrTruetonesButSipuraEdition);
        // Item position 1 is the second consent option.
        dialog().getListView().performItemClick(null, 1, 1);
        idle();
        // The stored consent status becomes NON_PERSONALIZED, and the preference summary changes
        // to match.
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.e(hap).b());
        assertEquals(hap.getString(R.string.BecameJuneBefore), pref(R.string.CarrTruetonesButSipuraEdition).getSummary());
    }
}
