package app.connect.probe;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

/**
 * App-wide constants and state. Text pieces are fixed; the rest is filled at start
 * (NeededBeginningsDictionarycom.loadSettings, loadThemeMode, loadCategories), by the settings
 * screen when a preference changes, and by the suggestions provider (country fields).
 */
public class Constants {

    /**
     * EMPTY and emptyText, SPACE and separator, NEWLINE and messageSeparator hold the same text.
     * Changing one does not change its twin.
     */
    public static final String EMPTY = "";
    public static final String emptyText = "";
    public static final String SPACE = " ";
    public static final String separator = " ";
    public static final String NEWLINE = "\n";
    public static final String messageSeparator = "\n";
    /** Text between the size and the speed in the download notification. */
    public static final String speedSeparator = " - ";
    /** Put before the follow-system note in the theme summary; the other case gets the suffix. */
    public static final String followSystemPrefix = " (";
    /**
     * Empty, so a fixed theme's summary gets nothing appended.
     */
    public static final String fixedThemeSuffix = "";
    /** Source tags handed to SongListener.onSongsLoaded; the loader always sends entry 0. */
    public static final String[] sourceIds = {"0"};
    /** Appended to an item id to key its audio download (the video key takes "video"). */
    public static final String keySuffix = "audio";
    /** Worker-thread name of the file download service. */
    public static final String serviceName = "FileDownloadService";
    public static final int requestCode = 0;

    /** Marks cut lyric text out of a page: the text between '>' and the next '<'. */
    public static String openBracket = "<";
    /**
     * Despite the names, '>' marks where the cut text starts and '<' where it ends. Both are not
     * final and can be changed at run time.
     */
    public static String closeBracket = ">";

    /** Theme code 0-17, set by NeededBeginningsDictionarycom.setThemeMode and loadThemeMode. */
    public static int themeMode = 0;
    /** Font of the row buttons, loaded from the assets at start. */
    public static Typeface typeface;
    /**
     * These are null until the start-up loading sets them; a read before then sees null.
     */
    public static String defaultText;
    public static String[] categories;
    public static Drawable greyIndicator, redIndicator, greenIndicator;
    public static AnimationDrawable blinkIndicator;

    /** Country of the device (two lower-case letters), its preset title and playlist URL. */
    public static String countryCode;
    /**
     * These are null until the suggestions provider fills them.
     */
    public static String countryTitle;
    public static String countryQuery;

    /** Mirrors of the boolean preferences, with the same defaults as where they are read. */
    public static boolean suggestionsEnabled = true;
    public static boolean extraOption = false;
    public static boolean alternateMode = false;
    public static boolean adsPersonalized = false;
    public static boolean forceEnglish = false;
    public static boolean monkeyGuard = true;
    public static boolean auxiliaryOption = false;
    public static boolean extendedOption = false;

    /** Downloads list: play finished files in the app's own player instead of another app. */
    public static boolean useInternalPlayer = false;
    /** No completion notification when a download ends. */
    public static boolean quietMode = false;
    /** Search rows: show the download buttons; keep the extra row when formats are known. */
    public static boolean downloadsEnabled = true;
    public static boolean formatsEnabled = false;
}
