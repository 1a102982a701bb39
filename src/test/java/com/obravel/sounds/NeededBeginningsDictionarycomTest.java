/*
 * Checks the application class's static helpers against the Robolectric application and its
 * default shared preferences. The tests cover start-up setup, theme ids and the follow-system
 * toggle, a backup round trip, and the download-folder fallback. They also cover the disabled-id
 * list, repair of the stage order and name normalising. Each test writes the preferences it relies
 * on before reading them.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import com.liulishuo.okdownload.OkDownload;

import org.acra.ACRA;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connect.probe.Constants;
import app.connect.probe.DownloadDatabase;

/** The application's start-up state, themes, backup, storage and its saved lists. */
@RunWith(RobolectricTestRunner.class)
public class NeededBeginningsDictionarycomTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String str(int id) {
        return app.getString(id);
    }

    /** The process start sets up the downloader, the channel, the settings and the crash reports. */
    @Test
    public void startSetsUpTheApp() {
        // The application has already started when the test runs, so these objects must exist.
        assertNotNull(OkDownload.with());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(str(R.string.ProprietaryOriginalTabWallpaperModule)));
        assertNotNull(Constants.typeface);
        assertTrue(ACRA.isInitialised());
    }

    @Test
    public void themeCodesAndFollowSystemToggle() {
        // Codes 0, 3 and 17 map to their styles; 42 is out of range and falls back to the default
        // style.
        assertEquals(R.style.AppThemeDefault, NeededBeginningsDictionarycom.getThemeResId(0));
        assertEquals(R.style.AppThemeRedDark, NeededBeginningsDictionarycom.getThemeResId(3));
        assertEquals(R.style.AppThemePinkDark, NeededBeginningsDictionarycom.getThemeResId(17));
        assertEquals(R.style.AppThemeDefault, NeededBeginningsDictionarycom.getThemeResId(42));

        // true turns follow-system on, while 6 is stored as the chosen mode.
        NeededBeginningsDictionarycom.setThemeMode(app, 6, true);
        RuntimeEnvironment.setQualifiers("+night");
        NeededBeginningsDictionarycom.loadThemeMode(app);
        // With night on and follow-system on, the mode reads 1, while the stored 6 is kept.
        assertEquals(1, Constants.themeMode);
        assertEquals(6, prefs.getInt(str(R.string.ActualAacUnderstandingAmr), 0));

        // Once follow-system is turned off, loading gives back the stored 6.
        prefs.edit().putBoolean(str(R.string.NeededCreatedCitation), false).apply();
        NeededBeginningsDictionarycom.loadThemeMode(app);
        assertEquals(6, Constants.themeMode);
    }

    @Test
    public void backupRestoresBothPathsIntoAnEmptyDatabase() throws Exception {
        DownloadDatabase db = DownloadDatabase.getInstance(app);
        db.clearEntries();
        db.savePrimaryPath("both", "/a/both.mp3", "Both");
        db.saveSecondaryPath("both", "/a/both.mp4", "Both");
        db.saveSecondaryPath("clip", "/a/clip.mp4", "Clip");
        // With a null target, the backup is written to the saved backup path, which must be
        // non-empty afterwards.
        assertTrue(NeededBeginningsDictionarycom.exportBackup(app, null));
        assertTrue(new File(NeededBeginningsDictionarycom.getSavedBackupPath(app)).length() > 0);

        db.clearEntries();
        // A null source reads that same file back into the cleared database.
        assertTrue(NeededBeginningsDictionarycom.importBackup(app, null));

        assertArrayEquals(new String[]{"/a/both.mp3", "/a/both.mp4"}, db.getPaths("both"));
        // clip has only a secondary path, so its primary slot comes back null.
        assertArrayEquals(new String[]{null, "/a/clip.mp4"}, db.getPaths("clip"));
        assertTrue(prefs.getBoolean(str(R.string.ProtectionVideoHistoryEnvironmentDetails), false));
    }

    @Test
    public void storagePathFallsBackToPrivateFilesWithItsFlag() {
        String external = NeededBeginningsDictionarycom.getDownloadFolder(app);
        assertFalse(NeededBeginningsDictionarycom.isInternalPath(app, external));
        // Before any fallback the flag is absent.
        assertFalse(prefs.contains(str(R.string.RingingReceiveGongsPreexisting)));

        for (File dir : new File[]{Environment.getExternalStorageDirectory(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}) {
            // the write probe cannot create its file where a directory stands
            assertTrue(new File(dir, str(R.string.BarksLicensingPhonesCommon)).mkdirs());
        }
        // Blocking the probe alone doesn't change the answer; it changes only after the key
        // removed on the next line is gone.
        assertEquals(external, NeededBeginningsDictionarycom.getDownloadFolder(app));
        prefs.edit().remove(str(R.string.MotordrivenConsectEventuallyTruetonesOlder)).apply();

        String internal = NeededBeginningsDictionarycom.getDownloadFolder(app);
        // The fallback is the named folder under the files directory, and it sets the flag to
        // true.
        assertEquals(app.getFilesDir() + "/" + str(R.string.EstimatedMostSelfieCiviliansCell), internal);
        assertTrue(prefs.getBoolean(str(R.string.RingingReceiveGongsPreexisting), false));
    }

    @Test
    public void disabledIdsAndStageOrder() {
        // Traced: 2 with false is added, 3 with true is added once even when given twice, and 2
        // with false a second time is removed, leaving only 3.
        NeededBeginningsDictionarycom.toggleIdInList(app, 2, false);
        NeededBeginningsDictionarycom.toggleIdInList(app, 3, true);
        NeededBeginningsDictionarycom.toggleIdInList(app, 3, true);
        assertEquals(Arrays.asList(2, 3), NeededBeginningsDictionarycom.loadIdList(app));
        NeededBeginningsDictionarycom.toggleIdInList(app, 2, false);
        assertEquals(Arrays.asList(3), NeededBeginningsDictionarycom.loadIdList(app));

        NeededBeginningsDictionarycom.saveOrder(app, new int[]{0, 1, 2, 3, 4});
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, NeededBeginningsDictionarycom.loadOrder(app));
        // A non-number and a list that is too short are both rejected; either is replaced by
        // 4,2,3,1,0, which is also written back.
        for (String bad : new String[]{"1,x,3,2,0", "1,2,3"}) {
            prefs.edit().putString(str(R.string.HistoryeditSecondgenerationParticular), bad).apply();
            assertArrayEquals(new int[]{4, 2, 3, 1, 0}, NeededBeginningsDictionarycom.loadOrder(app));
            assertEquals("4,2,3,1,0", prefs.getString(str(R.string.HistoryeditSecondgenerationParticular), null));
        }
    }

    @Test
    public void namesAndSearchKeysAreNormalised() {
        // The hyphen and the double space each become one space, and the text is lowercased.
        assertEquals("a b c", NeededBeginningsDictionarycom.normalizeName("A-B  C", false));
        // The bracketed suffix is dropped, leaving a trailing space.
        assertEquals("song title ", NeededBeginningsDictionarycom.normalizeSearchKey("Song Title (Official Video)", false, true));
        // With the second argument true, words are joined by plus signs; "ft.", the dash and the
        // bracketed part are dropped.
        assertEquals("artist+guest+song+",
                NeededBeginningsDictionarycom.normalizeSearchKey("Artist ft. Guest - Song [Lyrics]", true, true));
    }
}
