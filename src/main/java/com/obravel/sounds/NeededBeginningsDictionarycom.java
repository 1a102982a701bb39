/*
 * Serves both as the app's Application subclass and as a set of static helpers used across the
 * app. At startup, attachBaseContext installs MultiDex and configures ACRA crash reporting.
 * onCreate then records the application context, loads preferences into static fields of
 * Constants, builds indicator drawables, registers a notification channel, sets up the OkDownload
 * singleton and applies the theme. Most helpers read and write the default SharedPreferences under
 * keys taken from string resources through StringResources, and several share state through
 * Constants (themeMode, categories) and the static appContext. Storage helpers choose a writable
 * directory by probing candidates in order, and the backup helpers move DownloadDatabase entries
 * to and from JSON in a file or a content URI.
 */
package com.obravel.sounds;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.download.DownloadStrategy;
import app.connect.probe.DownloadItem;
import app.connect.probe.StringResources;
import app.connect.probe.Constants;
import app.connect.probe.AppBuildConfig;
import app.connect.probe.DownloadDatabase;

import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.apache.commons.lang3.StringUtils;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uygulama genelinde kullanilan bazi statik islemleri ve degiskenleri icerir.
 */
public class NeededBeginningsDictionarycom extends MultiDexApplication {
    /**
     * Assigned in onCreate from getApplicationContext and null before then, including during
     * attachBaseContext, so getAppContext, normalizeSearchKey and the OkDownload setup all depend
     * on onCreate having reached that assignment.
     */
    public static Context appContext;
    public static String pendingName;

    /**
     * Defaults to true while nothing is stored, unlike isHdOnMobileEnabled, which defaults to
     * false; setHdOnWifiEnabled writes the same key.
     */
    public static boolean isHdOnWifiEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                StringResources.getString(context, R.string.ReferSymbianCombiningExternalSignaling),
                true);
    }

    /**
     * Stays false until setHdOnMobileEnabled stores a value under this same key.
     */
    public static boolean isHdOnMobileEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                StringResources.getString(context, R.string.DangerFourAdvertisingRegisteredKyocera),
                false);
    }

    /**
     * Joins the first writable root from findWritableStorage with two resource strings; nothing is
     * stored, so the root is probed again on every call.
     */
    public static String getUpdateFilePath(Context context) {
        return findWritableStorage(context)[0] +
                StringResources.getString(context, R.string.InstantBuiltinChannelAlerted) +
                StringResources.getString(context, R.string.BloggingConnectionConsumers);
    }

    /**
     * Returns the stored folder if there is one; otherwise derives a folder from
     * findWritableStorage, stores it, and records whether the fallback landed on the private
     * location.
     */
    public static String getDownloadFolder(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String storagePath = preferences.getString(
                StringResources.getString(context, R.string.MotordrivenConsectEventuallyTruetonesOlder), null);
        // isEmpty treats a missing key (null) and a stored empty string alike, so either one
        // triggers the derivation below.
        if (StringUtils.isEmpty(storagePath)) {
            Object[] result = findWritableStorage(context);
            storagePath = result[0] +
                    StringResources.getString(context, R.string.InstantBuiltinChannelAlerted) +
                    StringResources.getString(context, R.string.EstimatedMostSelfieCiviliansCell);
            preferences.edit()
                    .putString(StringResources.getString(context, R.string.MotordrivenConsectEventuallyTruetonesOlder), storagePath)
                    .apply();
            // result[1] is 0 when the chosen root is the app's files directory or when nothing was
            // writable, and then the flag key is set to true; a writable Downloads root returns 1,
            // so the flag key is removed instead.
            if (result[1] instanceof Integer && result[1].equals(0)) {
                preferences.edit()
                        .putBoolean(StringResources.getString(context, R.string.RingingReceiveGongsPreexisting), true)
                        .apply();
            } else {
                preferences.edit()
                        .remove(StringResources.getString(context, R.string.RingingReceiveGongsPreexisting))
                        .apply();
            }
        }
        return storagePath;
    }

    /**
     * Unlike getDownloadFolder, the derived fallback is not written back, so it is recomputed on
     * every call until a path is stored; importBackup and exportBackup both use this path when no
     * uri is given.
     */
    public static String getSavedBackupPath(Context context) {
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(
                StringResources.getString(context, R.string.DetectOldSampleloop), null);
        if (StringUtils.isEmpty(path)) {
            path = findWritableStorage(context)[0] +
                    StringResources.getString(context, R.string.InstantBuiltinChannelAlerted) +
                    StringResources.getString(context, R.string.ProtectionVideoHistoryEnvironmentDetails);
        }
        return path;
    }

    // Yazmak icin kullanilabilecek depolama dizinini al
    public static Object[] findWritableStorage(Context context) {
        // Returns a two-element array: the path of the first candidate that passes canWriteToPath
        // and an Integer that is 1 for the two shared-storage candidates or 0 for the files
        // directory. Candidates are tried in order: external storage root, public Downloads, then
        // the app's private files directory.
        String whichDirectory;
        whichDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (canWriteToPath(context, whichDirectory)) {
            return new Object[]{whichDirectory, 1};
        }
        whichDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        if (canWriteToPath(context, whichDirectory)) {
            return new Object[]{whichDirectory, 1};
        }
        whichDirectory = context.getFilesDir().getAbsolutePath();
        if (canWriteToPath(context, whichDirectory)) {
            return new Object[]{whichDirectory, 0};
        }
        // When no candidate is writable, the path slot holds Constants.EMPTY with flag 0, and
        // callers concatenate onto it without checking.
        return new Object[]{Constants.EMPTY, 0};
    }

    // Klavyeyi gizle
    public static void hideKeyboard(Context context) {
        // Only an Activity has a focused view to take the window token from; for any other
        // Context, or when nothing holds focus, nothing happens. HIDE_NOT_ALWAYS leaves the
        // keyboard up if it was shown with SHOW_FORCED.
        if (context instanceof Activity) {
            View view = ((Activity) context).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    }

    public static boolean isDebuggable(Context context) {
        // Masks the FLAG_DEBUGGABLE bit, which comes from the manifest's debuggable setting; any
        // non-zero result means the bit is set.
        return (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public static boolean isMonkeyTest() {
        // Both must hold: Constants.monkeyGuard, loaded in loadSettings with default true, and
        // ActivityManager.isUserAMonkey, which is true while the UI is being driven by the monkey
        // test tool.
        return Constants.monkeyGuard && ActivityManager.isUserAMonkey();
    }

    public static boolean isInternalPath(Context context, String path) {
        // A plain string prefix test against the files directory, so a path returned by
        // findWritableStorage with flag 0 satisfies it; a null path throws.
        return path.startsWith(context.getFilesDir().getAbsolutePath());
    }

    // Dizine yazilabilir mi diye deneme dosyasiyla kontrol et
    public static boolean canWriteToPath(Context context, String path) {
        // Any exception in either branch ends as false. This includes an I/O failure and a null
        // returned from fromTreeUri or createFile, which throws when dereferenced.
        try {
            // A path starting with this resource prefix is handled as a document-tree URI and
            // probed through DocumentFile and the ContentResolver rather than java.io.File.
            if (path.startsWith(StringResources.getString(context, R.string.VoltsLiftedPatternAroundWorks))) {
                DocumentFile f = DocumentFile.fromTreeUri(context, Uri.parse(path))
                        .createFile(StringResources.getString(context, R.string.StuffCommunicateArchivedDuringEntertainment),
                                StringResources.getString(context, R.string.BarksLicensingPhonesCommon));
                OutputStream out = context.getContentResolver().openOutputStream(f.getUri());
                // Writing a single byte proves the stream accepts data; the probe file is deleted
                // afterwards so the check leaves nothing behind.
                out.write(40);
                out.flush();
                out.close();
                f.delete();
                return true;
            } else {
                File dir = new File(path);
                // The return value of mkdirs is ignored because it is also false for a directory
                // that already exists; the isDirectory, canRead and canWrite test below decides
                // instead.
                dir.mkdirs();
                if (!dir.isDirectory() || !dir.canRead() || !dir.canWrite()) {
                    return false;
                }
                // The probe name is the separator resource plus the same file-name resource that
                // the tree branch uses.
                File f = new File(path + StringResources.getString(context, R.string.InstantBuiltinChannelAlerted) +
                        StringResources.getString(context, R.string.BarksLicensingPhonesCommon));
                FileOutputStream out = new FileOutputStream(f);
                out.write(40);
                out.flush();
                out.close();
                f.delete();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses > Q, so this is true from API 30 on.
     */
    public static boolean isAndroidROrLater() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidQOrLater() {
        // This is true from API 29 (Q) on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    // kucuk harfe cevir, noktalama ve bosluklari sadelestir
    public static String normalizeName(String name, boolean unusedFlag) {
        return name.toLowerCase(Locale.ENGLISH).replaceAll("\\p{Punct}", Constants.SPACE).replaceAll("\\p{Blank}+", Constants.SPACE);
    }

    /**
     * Every marker string is read through getAppContext, so this must not run before onCreate has
     * set appContext.
     */
    public static String normalizeSearchKey(String name, boolean isUrl, boolean useEnglishLocale) {
        // The order of steps matters: lowercase first, then cut at two markers, replace two
        // composite markers, turn each run of non-word characters into Constants.SPACE, replace
        // one more marker, and finally URL-encode if requested.
        name = useEnglishLocale ? name.toLowerCase(Locale.ENGLISH) : name.toLowerCase();
        // Everything from the first occurrence of the marker onward is dropped; the second cut
        // then works on the already shortened string.
        if (name.contains(StringResources.getString(getAppContext(), R.string.MovieAgentsOperation))) {
            name = name.substring(0, name.indexOf(StringResources.getString(getAppContext(), R.string.MovieAgentsOperation)));
        }
        if (name.contains(StringResources.getString(getAppContext(), R.string.HealthAgentsApplicationSnlSense))) {
            name = name.substring(0, name.indexOf(StringResources.getString(getAppContext(), R.string.HealthAgentsApplicationSnlSense)));
        }
        name = name
                .replace(StringResources.getString(getAppContext(), R.string.ShorterKoreamadeBellcorePaananenOffer) + StringResources.getString(getAppContext(), R.string.ExtensionProvidersAka), Constants.SPACE)
                .replace(StringResources.getString(getAppContext(), R.string.TechnologyFilenamesSipura) + StringResources.getString(getAppContext(), R.string.ExtensionProvidersAka), Constants.SPACE)
                .replaceAll("\\W+", Constants.SPACE)
                .replace(StringResources.getString(getAppContext(), R.string.GlobalFeaturesEmailGovernmentRequiring), Constants.SPACE);
        // The charset name comes from a resource; if it is unsupported, the exception is printed
        // and the key is returned unencoded.
        if (isUrl) {
            try {
                name = URLEncoder.encode(name, StringResources.getString(getAppContext(), R.string.OnlineDealsSpecial));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return name;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so callers must be on a thread that has
     * one, normally the main thread. Posting defers notifyDataSetChanged until after the current
     * message, which keeps it out of RecyclerView layout and scroll passes, where immediate change
     * notifications are rejected.
     */
    public static void notifyAdapterChanged(final RecyclerView.Adapter adapter) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The null check runs when the posted task executes, so a null adapter makes the
                // task do nothing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Same deferral as notifyAdapterChanged. pos is captured at call time, so if items shift
     * before the task runs, whatever now sits at pos gets rebound.
     */
    public static void notifyItemChangedLater(final RecyclerView.Adapter adapter, final int pos) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyItemChanged(pos);
                }
            }
        });
    }

    // belirtilmis intent verisiyle aktiviteyi yeniden baslat
    public static void restartActivity(Activity activity, Bundle bundle) {
        // finish comes first so the old instance leaves the back stack. The new Intent targets the
        // same class, so the activity comes back with the optional extras and the new activity is
        // not stacked on top of the old one.
        activity.finish();
        Intent intent = new Intent(activity, activity.getClass());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
        // Must follow startActivity to replace the default transition with a fade in and fade out.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // yedegi dosyadan ya da verilen uri'den yukle
    public static boolean importBackup(final Context context, final Uri uri) {
        // The source is the saved backup path when uri is null, otherwise the document at uri.
        File file = new File(getSavedBackupPath(context));
        final DocumentFile documentFile = (uri != null) ? DocumentFile.fromSingleUri(context, uri) : null;

        // Returns false without reading when the chosen source does not exist. If uri is non-null
        // but fromSingleUri gives null, this check passes and the local file is read.
        if ((uri == null && !file.exists()) || (uri != null && documentFile != null && !documentFile.exists())) {
            return false;
        }

        try {
            InputStream is = null;
            if (documentFile == null) {
                is = new FileInputStream(file);
            } else {
                is = context.getContentResolver().openInputStream(uri);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line breaks and the lines are joined without them; the JSON parse
            // does not need them between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            if (is != null) {
                is.close();
            }
            JSONObject jsonObject = new JSONObject(sb.toString());

            int count = 0;
            // getJSONArray throws when the entries key is absent, which lands in the catch and
            // returns false.
            JSONArray entries = jsonObject.getJSONArray(StringResources.getString(context, R.string.AreGroupeBluetoothRadiolinja));
            // count is incremented once per entry whether or not a path was saved, so it ends
            // equal to entries.length().
            for (int i = 0; i < entries.length(); i++, count++) {
                // An entry saves a primary path only when that key exists with a non-empty value,
                // and a secondary path under the same rule independently, so one entry can save
                // both, one or neither. Each save also needs the id and title keys; a missing one
                // throws mid-loop, and the entries already processed stay saved.
                JSONObject cur = (JSONObject) entries.get(i);

                // birincil degeri bulup ekle
                if (cur.has(StringResources.getString(context, R.string.TunesMovaSampledModuleThemselves)) && !(cur.getString(StringResources.getString(context, R.string.TunesMovaSampledModuleThemselves)).equals(Constants.EMPTY))) {
                    String path = cur.getString(StringResources.getString(context, R.string.TunesMovaSampledModuleThemselves));
                    String key = cur.getString(StringResources.getString(context, R.string.KyoceraEarliestWithNewSamsungs));
                    String label = cur.getString(StringResources.getString(context, R.string.TheirCalledMonophonic));
                    DownloadDatabase.getInstance(context).savePrimaryPath(key, path, label);
                }
                // ikincil degeri bulup ekle
                if (cur.has(StringResources.getString(context, R.string.CallsModernPalm)) && !(cur.getString(StringResources.getString(context, R.string.CallsModernPalm)).equals(Constants.EMPTY))) {
                    String path = cur.getString(StringResources.getString(context, R.string.CallsModernPalm));
                    String key = cur.getString(StringResources.getString(context, R.string.KyoceraEarliestWithNewSamsungs));
                    String label = cur.getString(StringResources.getString(context, R.string.TheirCalledMonophonic));
                    DownloadDatabase.getInstance(context).saveSecondaryPath(key, path, label);
                }
            }

            // The flag is set whenever the backup held at least one entry, even if none of the
            // entries carried a path.
            if (count > 0) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean(StringResources.getString(context, R.string.ProtectionVideoHistoryEnvironmentDetails), true).apply();
            }

            // The success toast needs a thread with a Looper, as Toast requires.
            Toast.makeText(context, StringResources.getString(context, R.string.BankCitationEncountersPots), Toast.LENGTH_SHORT).show();
            return true;

        } catch (Exception | Error e) { e.printStackTrace(); }
        // Every Exception and Error caught above, for example bad JSON or an OutOfMemoryError on a
        // very large file, ends here as false.
        return false;
    }

    // verilen milisaniyeden su ana kadarki gecen sureyi saniye cinsinden al
    public static int elapsedSecondsSince(long timeInMs) {
        // The long division by 1000 drops the remainder before Math.round sees it, so the result
        // counts whole seconds: a timestamp 5999 ms ago gives 5. A timestamp in the future gives a
        // negative number.
        return Math.round((System.currentTimeMillis() - timeInMs) / 1000L);
    }

    // ayrilmis id listesinde verilen id'yi ekle ya da cikar
    public static void toggleIdInList(Context context, int id, boolean addOnly) {
        // Parses the stored list, then either removes id or appends it, and writes the whole list
        // back.
        ArrayList<Integer> ids = new ArrayList<>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as Constants.EMPTY. Blank pieces from the split, such as the
        // one after a trailing separator, are skipped, while a non-numeric piece throws
        // NumberFormatException out of this method.
        String[] idList = prefs.getString(
                StringResources.getString(context, R.string.TriggerMinimoMultiplexerBursts), Constants.EMPTY).split(
                StringResources.getString(context, R.string.WorldsSmartwatchHit));
        for (String s : idList) {
            if (StringUtils.isNotBlank(s)) {
                ids.add(Integer.parseInt(s.trim()));
            }
        }
        boolean exists = false;
        // Every occurrence of id is marked -1, so duplicates are all removed by a single toggle.
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i) == id) {
                // With addOnly, an id that is already present leaves storage untouched, so that
                // mode can only add.
                if (addOnly) {
                    return;
                }
                ids.set(i, -1);
                exists = true;
            }
        }
        // Example: with 3 and 7 stored and addOnly false, toggling 7 writes only 3, and toggling 9
        // writes 3, 7 and 9; each number is followed by the separator.
        if (!exists) {
            ids.add(id);
        }

        String finalStr = Constants.EMPTY;
        for (int integer : ids) {
            // The -1 markers are dropped here, which would also drop any stored negative id.
            if (integer > -1) {
                finalStr += String.valueOf (integer) + StringResources.getString(context, R.string.WorldsSmartwatchHit);
            }
        }
        prefs.edit().putString(StringResources.getString(context, R.string.TriggerMinimoMultiplexerBursts), finalStr).apply();
    }

    public static void setArtworkEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(StringResources.getString(context, R.string.TodayNewPlacedEntitledSeveral), enabled).apply();
    }

    public static void setHdOnWifiEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(StringResources.getString(context, R.string.ReferSymbianCombiningExternalSignaling), enabled).apply();
    }

    public static void setHdOnMobileEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(StringResources.getString(context, R.string.DangerFourAdvertisingRegisteredKyocera), enabled).apply();
    }

    /**
     * setAlpha(30) applies to the whole drawable, so the pressed colour shows at about 12 percent
     * opacity (30 of 255). StateListDrawable takes the first matching state, and the empty state
     * set matches anything, so it has to be added after the pressed state.
     */
    public static StateListDrawable createPressedStateDrawable(int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // On release the colour fades out over 300 ms; on press it fades in over 100 ms.
        stateListDrawable.setExitFadeDuration(300);
        stateListDrawable.setEnterFadeDuration(100);
        stateListDrawable.setAlpha(30);
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        stateListDrawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

        return stateListDrawable;
    }

    /**
     * Writes the key that getDownloadFolder reads, so a non-empty path stops its fallback
     * derivation, and storing null or an empty string makes it derive a folder again.
     */
    public static void setDownloadFolder(Context context, String path) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StringResources.getString(context, R.string.MotordrivenConsectEventuallyTruetonesOlder), path).apply();
    }

    /**
     * Resolves against the global Constants.themeMode, so the result follows the theme last loaded
     * or set, not the theme of the context passed in.
     */
    public static int[] getThemeColors(Context context, int[] attrs, int[] defaults) {
        return resolveColors(context, attrs, defaults, Constants.themeMode);
    }

    /**
     * A null activity is ignored; FLAG_KEEP_SCREEN_ON applies only while this activity's window is
     * showing.
     */
    public static void setKeepScreenOn(Activity activity, boolean enable) {
        if (activity != null) {
            if (enable) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * defaults needs at least attrs.length entries. defaults[i] is a colour resource id, resolved
     * through ContextCompat and used when the theme leaves attrs[i] unset. Each attribute gets its
     * own TypedArray, which is recycled as soon as it has been read.
     */
    public static int[] resolveColors(Context context, final int[] attrs, int[] defaults, int themeCode) {
        int[] colors = new int[attrs.length];
        int theme = getThemeResId(themeCode);

        for (int i = 0; i < attrs.length; i++) {
            TypedArray array = context.obtainStyledAttributes(theme, new int[]{attrs[i]});
            // varsayilan renk yedek olarak kullanilir, eger istenilen tema ozelliginin rengi gosterilmiyorsa
            colors[i] = array.getColor(0, ContextCompat.getColor(context, defaults[i]));
            array.recycle();
        }

        return colors;
    }

    /**
     * Returns false when getInstallerPackageName gives null, which happens when no installer is
     * recorded, or when the installer matches neither of the two accepted names.
     */
    public static boolean isInstalledFromStore(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList(StringResources.getString(context,
                R.string.VideoElectronicallyTelephonePublished),
                StringResources.getString(context, R.string.SatelliteComposerAppsGiven)));

        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        return installer != null && validInstallers.contains(installer);
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28.0, so 28 px.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    public static String getConsentLabel(Context context, boolean personalized) {
        return personalized ? StringResources.getString(context, R.string.DeclineMadeBigelow) :StringResources.getString(context,  R.string.BecameJuneBefore);
    }

    /**
     * Codes 0 to 17 each map to their own style, and any other code falls through to default and
     * gets the default style. Below Lollipop the _Base variants are returned instead.
     */
    public static int getThemeResId(int theme) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            switch (theme) {
                case 0:
                default:
                    return R.style.AppThemeDefault_Base;

                case 1:
                    return R.style.AppThemeDarkMode_Base;

                case 2:
                    return R.style.AppThemeRed_Base;

                case 3:
                    return R.style.AppThemeRedDark_Base;

                case 4:
                    return R.style.AppThemeGreen_Base;

                case 5:
                    return R.style.AppThemeGreenDark_Base;

                case 6:
                    return R.style.AppThemeBlue_Base;

                case 7:
                    return R.style.AppThemeBlueDark_Base;

                case 8:
                    return R.style.AppThemeOrange_Base;

                case 9:
                    return R.style.AppThemeOrangeDark_Base;

                case 10:
                    return R.style.AppThemeYellow_Base;

                case 11:
                    return R.style.AppThemeYellowDark_Base;

                case 12:
                    return R.style.AppThemeTeal_Base;

                case 13:
                    return R.style.AppThemeTealDark_Base;

                case 14:
                    return R.style.AppThemePurple_Base;

                case 15:
                    return R.style.AppThemePurpleDark_Base;

                case 16:
                    return R.style.AppThemePink_Base;

                case 17:
                    return R.style.AppThemePinkDark_Base;
            }
        }
        else {
            switch (theme) {
                case 0:
                default:
                    return R.style.AppThemeDefault;

                case 1:
                    return R.style.AppThemeDarkMode;

                case 2:
                    return R.style.AppThemeRed;

                case 3:
                    return R.style.AppThemeRedDark;

                case 4:
                    return R.style.AppThemeGreen;

                case 5:
                    return R.style.AppThemeGreenDark;

                case 6:
                    return R.style.AppThemeBlue;

                case 7:
                    return R.style.AppThemeBlueDark;

                case 8:
                    return R.style.AppThemeOrange;

                case 9:
                    return R.style.AppThemeOrangeDark;

                case 10:
                    return R.style.AppThemeYellow;

                case 11:
                    return R.style.AppThemeYellowDark;

                case 12:
                    return R.style.AppThemeTeal;

                case 13:
                    return R.style.AppThemeTealDark;

                case 14:
                    return R.style.AppThemePurple;

                case 15:
                    return R.style.AppThemePurpleDark;

                case 16:
                    return R.style.AppThemePink;

                case 17:
                    return R.style.AppThemePinkDark;
            }
        }
    }

    /**
     * Any theme code outside 0 to 17 gets the same name as code 0.
     */
    public static String getThemeName(Context context, int themeCode) {
        switch (themeCode) {
            case 0:
            default:
                return StringResources.getString(context, R.string.ActionHenceRecordedEarliestRefer);

            case 1:
                return StringResources.getString(context, R.string.HighManufacturedJapanese);

            case 2:
                return StringResources.getString(context, R.string.SweetSevenService);

            case 3:
                return StringResources.getString(context, R.string.SpecificallyProvidingFoundOffRingback);

            case 4:
                return StringResources.getString(context, R.string.PdbConnectionsFixedCompression);

            case 5:
                return StringResources.getString(context, R.string.BarksOldArchived);

            case 6:
                return StringResources.getString(context, R.string.GuideProgressDue);

            case 7:
                return StringResources.getString(context, R.string.TheseMethodsMefVariation);

            case 8:
                return StringResources.getString(context, R.string.LearnedOnlineRecordingEditor);

            case 9:
                return StringResources.getString(context, R.string.BillionSignificantSupplyStyle);

            case 10:
                return StringResources.getString(context, R.string.XhtmlmpElectromagnetMagazine);

            case 11:
                return StringResources.getString(context, R.string.MidiDictionaryArrives);

            case 12:
                return StringResources.getString(context, R.string.ReferWidespreadLoadSetBillion);

            case 13:
                return StringResources.getString(context, R.string.TruetoneWidelySilence);

            case 14:
                return StringResources.getString(context, R.string.ContributedMusicalSecurity);

            case 15:
                return StringResources.getString(context, R.string.GeneralNorthFormat);

            case 16:
                return StringResources.getString(context, R.string.SiemensResearchSecondVisual);

            case 17:
                return StringResources.getString(context, R.string.PresetIndicateSameSystem);
        }
    }

    // dosya uri'sini al
    public static Uri getFileUri(Context context, File file) {
        // The FileProvider authority is the literal package name plus two resource strings, and it
        // has to match the provider declared for the app. If getUriForFile throws, for example for
        // a file outside the provider's configured paths, a file URI is returned instead; the
        // result is null only if both attempts fail.
        Uri uri = null;
        try {
            uri = FileProvider.getUriForFile(context, "com.obravel.sounds" +
                    StringResources.getString(context, R.string.ExtensionProvidersAka) +
                    StringResources.getString(context, R.string.IncludingPublishedIndicateAacProduce), file);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                uri = Uri.fromFile(file);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Resets Constants.categories to the seven built-in names on every call, so calling it
     * repeatedly does not pile up user entries.
     */
    public static void loadCategories(Context context) {
        Constants.categories = new String[]{
                StringResources.getString(context, R.string.QuacksCardMmfPresident),
                StringResources.getString(context, R.string.BelllikeBurstsMastertoneRead),
                StringResources.getString(context, R.string.FormatAacManagementFollowingTexting),
                StringResources.getString(context, R.string.XhtmlmpRegisteredThemselvesEtymology),
                StringResources.getString(context, R.string.ComparisonKyocerasYour),
                StringResources.getString(context, R.string.HitIncludingRiseGopinath),
                StringResources.getString(context, R.string.PowerProjectorAmrNot)
        };
        Set<String> set = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(StringResources.getString(context, R.string.EncountersMustAttFour), null);
        if (set != null) {
            // User categories come first, in the Set's iteration order, followed by the seven
            // defaults; two stored names give a nine-element array.
            String[] userCategories = new String[Constants.categories.length + set.size()];
            int i = 0;
            for (String cat : set.toArray(new String[0])) {
                userCategories[i] = cat;
                i++;
            }
            for (int defIndex = 0; defIndex < Constants.categories.length; defIndex++, i++) {
                userCategories[i] = Constants.categories[defIndex];
            }
            Constants.categories = userCategories.clone();
        }
    }

    /**
     * For the default order, Arrays.toString gives "[4, 2, 3, 1, 0]". Constants.SPACE is then
     * removed and substring drops the first and last characters, the brackets, so loadOrder can
     * only read the value back if its split separator matches the commas Arrays.toString writes.
     */
    public static void saveOrder(Context context, int[] order) {
        String orderStr = Arrays.toString(order);
        orderStr = orderStr.replace(Constants.SPACE, Constants.EMPTY);
        orderStr = orderStr.substring(1, orderStr.length() - 1);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StringResources.getString(context, R.string.HistoryeditSecondgenerationParticular), orderStr).apply();
    }

    /**
     * Stores the default order; loadOrder calls this whenever the stored value is missing or
     * invalid.
     */
    public static void resetOrder(Context context) {
        saveOrder(context, getDefaultOrder());
    }

    // tema modunu ayarla ve kaydet
    public static void setThemeMode(Context context, int themeMode, boolean save) {
        // Always updates the in-memory mode and one preference key. The second key, which
        // loadThemeMode reads as the user's chosen theme, is written only with save, so following
        // a dark system mode (save false) does not overwrite the user's choice.
        Constants.themeMode = themeMode;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(StringResources.getString(context, R.string.FreeSwitchhookUpon), themeMode).apply();
        if (save) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(StringResources.getString(context, R.string.ActualAacUnderstandingAmr), themeMode).apply();
        }
    }

    // Snackbar goster
    public static void showSnackbar(View v, String message, int length, final String actionTitle, final View.OnClickListener onAction) {
        // Any exception, such as Snackbar.make finding no suitable parent for v, is printed and no
        // snackbar appears.
        try {
            final Snackbar snackbar = Snackbar.make(v, message, length);
            if (actionTitle != null) {
                // The action dismisses the snackbar before calling onAction, which may be null to
                // give a button that only dismisses.
                snackbar.setAction(actionTitle, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        snackbar.dismiss();
                        if (onAction != null) {
                            onAction.onClick(v);
                        }
                    }
                });
            }
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            // Lets the message wrap to up to five lines.
            tv.setMaxLines(5);
            // Colours follow the global theme mode: colorPrimary becomes the background and
            // textColor the message colour, with the two colour resources as fallbacks.
            int[] themeAttributes = getThemeColors(v.getContext(),
                    new int[]{R.attr.colorPrimary, android.R.attr.textColor},
                    new int[]{R.color.customColorPrimary, R.color.customColorTextPrimaryBlack});

            if (themeAttributes.length == 2) {
                snackbar.getView().setBackgroundColor(themeAttributes[0]);
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(themeAttributes[1]);
            }
            snackbar.show();
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Activity'i uygun tema ile etkinlestir
     * @param activity tema etkinlestirilmesi istenen Activity
     */
    public static void applyThemeToActivity(Activity activity) {
        // setTheme takes effect only for views inflated afterwards, so this must run before the
        // activity sets its content view.
        loadThemeMode(activity);
        activity.setTheme(getThemeResId(Constants.themeMode));
    }

    /**
     * Same steps as applyThemeToActivity for any Context; onCreate calls it on the Application
     * itself.
     */
    public static void applyTheme(Context context) {
        loadThemeMode(context);
        context.setTheme(getThemeResId(Constants.themeMode));
    }

    /**
     * When the follow-system preference is on (default true) and the system is in night mode, the
     * mode becomes 1 without overwriting the saved choice. In every other case the saved choice is
     * read, defaulting to 0.
     */
    public static void loadThemeMode(Context context) {
        // uiMode also packs the UI type bits, so it is masked with UI_MODE_NIGHT_MASK before being
        // compared with UI_MODE_NIGHT_YES.
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(StringResources.getString(context, R.string.NeededCreatedCitation), true)) {
            // Sistem ekran modu karanlik ise karanlik tema
            if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                setThemeMode(context, 1, false);
            } else {
                Constants.themeMode = PreferenceManager.getDefaultSharedPreferences(context).getInt(StringResources.getString(context, R.string.ActualAacUnderstandingAmr), 0);
            }
        } else {
            Constants.themeMode = PreferenceManager.getDefaultSharedPreferences(context).getInt(StringResources.getString(context, R.string.ActualAacUnderstandingAmr), 0);
        }
    }

    // yedegi dosyaya ya da verilen uri'ye yaz
    public static boolean exportBackup(Context context, Uri uri) {
        // Writes every DownloadDatabase entry as JSON, to the saved backup path when uri is null
        // or to uri otherwise. It returns true only after the bytes have been written and flushed.
        try {
            File file = new File(getSavedBackupPath(context));

            // createNewFile throws when the parent directory is missing, which ends in the catch
            // and false.
            if (uri == null && !file.exists()) {
                file.createNewFile();
            }

            JSONObject jsonObject = new JSONObject();

            JSONArray entries = new JSONArray();

            // Uses the same four keys that importBackup reads: id and title, plus the primary and
            // secondary URLs that it restores through savePrimaryPath and saveSecondaryPath.
            for (DownloadItem d : DownloadDatabase.getInstance(context).getAllEntries()) {
                JSONObject current = new JSONObject();
                current.put(StringResources.getString(context, R.string.KyoceraEarliestWithNewSamsungs), d.id);
                current.put(StringResources.getString(context, R.string.TheirCalledMonophonic), d.title);
                current.put(StringResources.getString(context, R.string.TunesMovaSampledModuleThemselves), d.originUrl);
                current.put(StringResources.getString(context, R.string.CallsModernPalm), d.secondaryUrl);
                entries.put(current);
            }
            jsonObject.put(StringResources.getString(context, R.string.AreGroupeBluetoothRadiolinja), entries);

            OutputStream stream = null;
            if (uri == null) {
                // append is false, so an existing backup is overwritten rather than added to.
                stream = new FileOutputStream(file, false);
            } else {
                stream = context.getContentResolver().openOutputStream(uri);
            }
            // openOutputStream can return null when the provider cannot open the uri; then nothing
            // is written and the method returns false.
            if (stream != null) {
                try {
                    stream.write(jsonObject.toString().getBytes(StringResources.getString(context, R.string.OnlineDealsSpecial)));
                    stream.flush();
                } finally {
                    // close runs even when write or flush throws, and the exception still reaches
                    // the outer catch.
                    stream.close();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a rounded track and a rounded fill from the progress colours of the given theme code,
     * rather than from Constants.themeMode.
     */
    public static Drawable createProgressDrawable(Context context, int themeCode) {
        final int[] resolvedColors = resolveColors(context,
                new int[]{R.attr.customAttrProgressBackgroundColor, R.attr.customAttrProgressForegroundColor},
                new int[]{R.color.customColorProgressBackground, R.color.customColorProgressForeground},
                themeCode);

        int backgroundColor = resolvedColors[0];
        int foregroundColor = resolvedColors[1];

        //Create the shape for the background.
        GradientDrawable backgroundDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{backgroundColor, backgroundColor});

        // The radius is 8 pixels for both layers, not dp, so it looks smaller on denser screens.
        float radius = 8;
        backgroundDrawable.setCornerRadius(radius);

        //Create the progress drawable.
        GradientDrawable progressDrawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{foregroundColor, foregroundColor});
        // The fill is wrapped in a ClipDrawable that shows a share of it horizontally from the
        // start edge according to its level, 0 to 10000; level 2500 reveals a quarter. In the
        // LayerDrawable the track sits under the clipped fill.
        progressDrawable.setCornerRadius(radius);

        //Create the clipdrawable.
        ClipDrawable clipProgress = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        // construct the progress bar
        return new LayerDrawable(new Drawable[]{backgroundDrawable, clipProgress});
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the stored order only when it parses to exactly five integers; in any other case
     * storage is reset and the default order is returned.
     */
    public static int[] loadOrder(Context context) {
        try {
            String orderStr = PreferenceManager.getDefaultSharedPreferences(context).getString(StringResources.getString(context, R.string.HistoryeditSecondgenerationParticular), null);
            if (orderStr != null) {
                String[] orderArray = orderStr.split(StringResources.getString(context, R.string.WorldsSmartwatchHit));
                int[] order = new int[orderArray.length];
                for (int i = 0; i < orderArray.length; i++) {
                    order[i] = Integer.parseInt(orderArray[i].trim());
                }
                // A wrong count, such as a list of four, counts as invalid even if every piece
                // parsed.
                if (order.length != 5) {
                    resetOrder(context);
                    order = getDefaultOrder();
                }
                return order;
            } else {
                resetOrder(context);
                return getDefaultOrder();
            }
        } catch (NumberFormatException e) {
            // A non-numeric piece lands here. So does an empty stored string, which splits into
            // one empty piece that fails to parse.
            e.printStackTrace();
            resetOrder(context);
            return getDefaultOrder();
        }
    }

    /**
     * Returns a new array on each call, so callers may modify it.
     */
    public static int[] getDefaultOrder() {
        return new int[]{4, 2, 3, 1, 0};
    }

    /**
     * Parses the same list as toggleIdInList, but a missing preference gives an empty list and
     * nothing is written. A non-numeric piece throws NumberFormatException to the caller.
     */
    public static ArrayList<Integer> loadIdList(Context context) {
        ArrayList<Integer> ids = new ArrayList<>();
        String idListStr = PreferenceManager.getDefaultSharedPreferences(context).getString(StringResources.getString(context, R.string.TriggerMinimoMultiplexerBursts), null);
        if (idListStr != null) {
            for (String s : idListStr.split(StringResources.getString(context, R.string.WorldsSmartwatchHit))) {
                if (StringUtils.isNotBlank(s)) {
                    ids.add(Integer.parseInt(s.trim()));
                }
            }
        }
        return ids;
    }

    /**
     * From Q on, the content URI is requested explicitly for VOLUME_EXTERNAL_PRIMARY; earlier
     * versions use the EXTERNAL_CONTENT_URI constants.
     */
    public static Uri getMediaUri(boolean isAudio) {
        Uri media;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            media = isAudio ? MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) :
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            media = isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        }
        return media;
    }

    public static boolean isArtworkEnabled(Context context) {
        // This defaults to true, so before anything has been stored the artwork lookup after a
        // download is on.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(StringResources.getString(context, R.string.TodayNewPlacedEntitledSeveral), true);
    }

    /**
     * Builds the shared indicator drawables kept in Constants; loadSettings calls it during
     * onCreate.
     */
    public final void initDrawables() {
        GradientDrawable greyShape = new GradientDrawable();
        greyShape.setShape(GradientDrawable.RECTANGLE);
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the two top corners get a 2 px radius.
        greyShape.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        greyShape.setColor(Color.argb(255, 224, 224, 224));
        Constants.greyIndicator = greyShape;

        GradientDrawable redShape = new GradientDrawable();
        redShape.setShape(GradientDrawable.RECTANGLE);
        redShape.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        redShape.setColor(Color.argb(255, 239,83,80));
        Constants.redIndicator = redShape;

        GradientDrawable greenShape = new GradientDrawable();
        greenShape.setShape(GradientDrawable.RECTANGLE);
        greenShape.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        greenShape.setColor(Color.argb(255,102,187,106));
        Constants.greenIndicator = greenShape;

        GradientDrawable amberShape = new GradientDrawable();
        amberShape.setShape(GradientDrawable.RECTANGLE);
        amberShape.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        amberShape.setColor(Color.argb(255, 255, 196, 0));

        GradientDrawable clearShape = new GradientDrawable();
        clearShape.setShape(GradientDrawable.RECTANGLE);
        clearShape.setCornerRadii(new float[] { 2, 2, 2, 2, 0, 0, 0, 0 });
        clearShape.setColor(Color.TRANSPARENT);

        // The blinking indicator alternates the amber and transparent shapes every 200 ms. An
        // AnimationDrawable loops by default and only animates once whoever displays it calls
        // start.
        Constants.blinkIndicator = new AnimationDrawable();
        Constants.blinkIndicator.addFrame(amberShape, 200);
        Constants.blinkIndicator.addFrame(clearShape, 200);
    }

    /**
     * Fills Constants from resources and preferences, then loads the theme mode and the category
     * list; onCreate calls it after appContext has been set.
     */
    public void loadSettings() {
        // kayitli ayarlari yukle
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Constants.openBracket = String.valueOf('<');
        Constants.closeBracket = String.valueOf('>');
        // Typeface.createFromAsset throws when the asset cannot be loaded, which would abort
        // onCreate.
        Constants.typeface = Typeface.createFromAsset(getAssets(), StringResources.getString(this, R.string.TrippedSmafGamesMehtaBelllike));
        Constants.defaultText = StringResources.getString(this, R.string.SampledRoamingMultifrequencyPananen);
        initDrawables();
        Constants.suggestionsEnabled = prefs.getBoolean(StringResources.getString(this, R.string.VibratingWaybackBarksNovelty), true);
        Constants.extraOption = prefs.getBoolean(StringResources.getString(this, R.string.OttStuffUtilitySecretRingback), false);
        Constants.alternateMode = prefs.getBoolean(StringResources.getString(this, R.string.LateAustraliaPortionKaraokeSumanth), false);
        Constants.adsPersonalized = prefs.getBoolean(StringResources.getString(this, R.string.ReleaseLinesTuneTelephonesReferences), false);
        Constants.forceEnglish = prefs.getBoolean(StringResources.getString(this, R.string.NoveltyBackingIphoneHave), false);
        // monkeyGuard defaults to true, so isMonkeyTest stays active until this preference is
        // switched off.
        Constants.monkeyGuard = prefs.getBoolean(StringResources.getString(this, R.string.HelpedCombinesHelpedAllowedRetrieved), true);
        Constants.auxiliaryOption = prefs.getBoolean(StringResources.getString(this, R.string.StationsPananenConductors), false);
        Constants.extendedOption = prefs.getBoolean(StringResources.getString(this, R.string.ExtTunesMoreDisambiguationIncluding), false);

        loadThemeMode(this);
        loadCategories(this);
    }

    /**
     * Configures ACRA to send the listed fields as JSON by HTTP POST. It runs from
     * attachBaseContext, so crashes during onCreate are already reported.
     */
    public void setupErrorReporting() {
        // Crash handling
        CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
        builder.setBuildConfigClass(AppBuildConfig.class);
        builder.setReportFormat(StringFormat.JSON);

        // setDropReportsOnTimeout(true) discards a report whose send times out instead of keeping
        // it for a later attempt.
        builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                .setUri(StringResources.getString(this, R.string.RecipientsCarPaymentsChemistryGeneral) +
                        StringResources.getString(this, R.string.ElectronicPaymentsRingersPeaked))
                .setHttpMethod(HttpSender.Method.POST)
                .setDropReportsOnTimeout(true)
                .setEnabled(true);
        builder.setReportContent(ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.STACK_TRACE,
                ReportField.BRAND,
                ReportField.BUILD,
                ReportField.PHONE_MODEL,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.LOGCAT,
                ReportField.CUSTOM_DATA);
        // Runs only after the builder is fully configured, because ACRA.init applies the
        // configuration at that point.
        ACRA.init(this, builder);

        try {
            // Adds the device's language code as custom data; a failure here is printed and
            // startup goes on.
            ACRA.getErrorReporter().putCustomData(StringResources.getString(this, R.string.EncountersOfficeDonatingSendsAndy), Locale.getDefault().getLanguage());
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void attachBaseContext(Context base) {
        // MultiDex.install needs the base context attached first, and it runs before
        // setupErrorReporting loads the ACRA classes.
        super.attachBaseContext(base);
        MultiDex.install(this);
        setupErrorReporting();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before loadSettings and before the OkDownload builder below, which reads it through
        // getAppContext.
        appContext = getApplicationContext();
        loadSettings();
        createNotificationChannel();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            try {
                // From Android P, WebView cannot share one data directory between processes, so
                // any process other than the main one gets a suffix named after itself; this must
                // happen before that process first uses WebView.
                if (!getPackageName().equals(Application.getProcessName())) {
                    WebView.setDataDirectorySuffix(Application.getProcessName());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        OkDownload.Builder configurationBuilder = new OkDownload.Builder(getAppContext());
        // Returning 1 from determineBlockCount makes each download use a single connection instead
        // of splitting the file into ranges.
        configurationBuilder.downloadStrategy(new DownloadStrategy() {
            @Override
            public int determineBlockCount(com.liulishuo.okdownload.DownloadTask target, long value) {
                return 1;
            }
        });
        // setSingletonInstance works only before the OkDownload instance has first been created,
        // so this has to run early in onCreate.
        OkDownload.setSingletonInstance(configurationBuilder.build());

        // Applied last, after loadSettings has read the preferences it depends on; applyTheme
        // reloads the theme mode itself.
        applyTheme(this);
    }

    /**
     * Notification channels exist only from O on. Creating a channel whose id already exists does
     * not duplicate it and only updates its name and description, so running this on every start
     * is fine.
     */
    public void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = StringResources.getString(this, R.string.FaqCreationFoundCombiningImproperly);
            String description = StringResources.getString(this, R.string.MightPaananenWere);
            // IMPORTANCE_LOW shows notifications without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(StringResources.getString(this,
                    R.string.ProprietaryOriginalTabWallpaperModule), name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // Bildirimleri olusturulan kanalla almaya kaydol.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Uses the same code-to-style mapping as getThemeResId, without a pre-Lollipop branch; codes
     * outside 0 to 17 get the default dialog style.
     */
    public static int getDialogThemeResId(int theme) {
        switch (theme) {
            case 0:
            default:
                return R.style.MyDialogStyleDefault;

            case 1:
                return R.style.MyDialogStyleDefaultDarkMode;

            case 2:
                return R.style.MyDialogStyleRed;

            case 3:
                return R.style.MyDialogStyleRedDark;

            case 4:
                return R.style.MyDialogStyleGreen;

            case 5:
                return R.style.MyDialogStyleGreenDark;

            case 6:
                return R.style.MyDialogStyleBlue;

            case 7:
                return R.style.MyDialogStyleBlueDark;

            case 8:
                return R.style.MyDialogStyleOrange;

            case 9:
                return R.style.MyDialogStyleOrangeDark;

            case 10:
                return R.style.MyDialogStyleYellow;

            case 11:
                return R.style.MyDialogStyleYellowDark;

            case 12:
                return R.style.MyDialogStyleTeal;

            case 13:
                return R.style.MyDialogStyleTealDark;

            case 14:
                return R.style.MyDialogStylePurple;

            case 15:
                return R.style.MyDialogStylePurpleDark;

            case 16:
                return R.style.MyDialogStylePink;

            case 17:
                return R.style.MyDialogStylePinkDark;
        }
    }

}
