package app.connect.probe;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One video of the site and what the app knows about it: its search row, its downloads
 * ("origin" = audio, "secondary" = video), the resolved links and the playback queue entry. It
 * travels between the screens and the services as an intent extra.
 */
public class DownloadItem implements Serializable {

    /** Video id; the key of the database rows and downloads. */
    public String id;
    /** Row and notification id, taken from the video id so it stays the same for the item. */
    public int downloadId;

    /** Local audio file: a path or a content URI. */
    public String originUrl;
    /** Local video file: a path or a content URI. */
    public String secondaryUrl;
    /** Remote audio link found by the lookup stages. */
    public String resolvedUrl;
    /** Remote video link found by the lookup stages. */
    public String alternateUrl;
    /** Watch page of the video. */
    public String sourceUrl;
    /** Link the m4a stage found when asked to leave resolvedUrl as it was. */
    public String previousUrl;
    /** Extra header value (cookies) that a lookup stage needs for the file request. */
    public String customHeader;
    public String encodedHeaderValue;
    public boolean skipEncodedHeader;
    public boolean flagHeaderOn;

    /** Lookup stage (download server) the link came from (4 = m4a), -1 before any. */
    public int format = -1;
    /** Stage picked by the user, -1 for none. */
    public int forcedFormat = -1;
    /** Video height picked by the user (1080, 720, or 1 for the lowest). */
    public int quality;
    /**
     * This list is separate from ConnectionAttempt.tried; the attempt does not fill it.
     */
    public ArrayList<Integer> triedFormats = new ArrayList<>();
    public boolean found;
    public boolean redirectFound;
    public long resolvedAtMillis;

    public String title;
    public String subtitle;
    public String artist;
    public String thumbnailUrl;
    public String artworkUrl;
    /** Duration text and view-count text of the search row. */
    public String duration;
    public String size;
    public String note;
    /** Row position in the search results. */
    public int position;
    /** A song of the device rather than of the site. */
    public boolean isLocal;

    /** Search row states of the audio download, the video download ("convert") and playback. */
    public int progress;
    public int downloadProgress;
    public int convertProgress;
    public boolean downloaded, downloadPending, downloading;
    public boolean converted, convertPending, converting;
    public boolean ready;
    public boolean loading, playing;
    public long playPosition, bufferPosition;
    public String formatLabel;
    public ArrayList<String> audioStreams = new ArrayList<>();
    public ArrayList<String> videoStreams = new ArrayList<>();
    public String mimeType;
    public String fileName;

    /** Downloads list row: kind, state and texts. */
    public boolean secondary;
    public String status;
    public String message;
    public boolean originEnabled;
    public boolean originComplete, originComplete2;
    public boolean skipped;
    public int secondaryProgress;
    public int identifyProgress;

    /** Download task results. */
    public long fileSize;
    public long downloadedBytes;
    public String sizeText;
    public int bitrate;
    public float rating;
    public boolean completed;
    public boolean secondaryInMediaStore;
    public Exception error;
    public String errorMessage;
    public StringBuilder diagnostics = new StringBuilder();

    public DownloadItem(String id) {
        this.id = id;
        // The same id always gives the same number, e.g. id "a" gives 97. Two ids can share a
        // number, and a null id gives 0.
        this.downloadId = id != null ? id.hashCode() : 0;
    }

    /**
     * A search result. The first argument (the result kind) and the fifth are not kept.
     */
    public DownloadItem(int kind, String id, String subtitle, String title, String unused, String sourceUrl,
                        String thumbnailUrl, int progress, String size, String duration, boolean downloaded,
                        boolean converted) {
        // The first and fifth arguments are dropped here; the fields they could fill keep their
        // defaults.
        this(id);
        this.subtitle = subtitle;
        this.title = title;
        this.sourceUrl = sourceUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.progress = progress;
        this.size = size;
        this.duration = duration;
        this.downloaded = downloaded;
        this.converted = converted;
    }

    /**
     * Field-by-field copy. Lists and diagnostics get new containers so the copy can change them
     * without touching the original.
     */
    public DownloadItem(DownloadItem other) {
        id = other.id;
        downloadId = other.downloadId;
        originUrl = other.originUrl;
        secondaryUrl = other.secondaryUrl;
        resolvedUrl = other.resolvedUrl;
        alternateUrl = other.alternateUrl;
        sourceUrl = other.sourceUrl;
        previousUrl = other.previousUrl;
        customHeader = other.customHeader;
        encodedHeaderValue = other.encodedHeaderValue;
        skipEncodedHeader = other.skipEncodedHeader;
        flagHeaderOn = other.flagHeaderOn;
        format = other.format;
        forcedFormat = other.forcedFormat;
        quality = other.quality;
        // The copied lists share their elements; only the containers are new.
        triedFormats = new ArrayList<>(other.triedFormats);
        found = other.found;
        redirectFound = other.redirectFound;
        resolvedAtMillis = other.resolvedAtMillis;
        title = other.title;
        subtitle = other.subtitle;
        artist = other.artist;
        thumbnailUrl = other.thumbnailUrl;
        artworkUrl = other.artworkUrl;
        duration = other.duration;
        size = other.size;
        note = other.note;
        position = other.position;
        isLocal = other.isLocal;
        progress = other.progress;
        downloadProgress = other.downloadProgress;
        convertProgress = other.convertProgress;
        downloaded = other.downloaded;
        downloadPending = other.downloadPending;
        downloading = other.downloading;
        converted = other.converted;
        convertPending = other.convertPending;
        converting = other.converting;
        ready = other.ready;
        loading = other.loading;
        playing = other.playing;
        playPosition = other.playPosition;
        bufferPosition = other.bufferPosition;
        formatLabel = other.formatLabel;
        audioStreams = new ArrayList<>(other.audioStreams);
        videoStreams = new ArrayList<>(other.videoStreams);
        mimeType = other.mimeType;
        fileName = other.fileName;
        secondary = other.secondary;
        status = other.status;
        message = other.message;
        originEnabled = other.originEnabled;
        originComplete = other.originComplete;
        originComplete2 = other.originComplete2;
        skipped = other.skipped;
        secondaryProgress = other.secondaryProgress;
        identifyProgress = other.identifyProgress;
        fileSize = other.fileSize;
        downloadedBytes = other.downloadedBytes;
        sizeText = other.sizeText;
        bitrate = other.bitrate;
        rating = other.rating;
        completed = other.completed;
        secondaryInMediaStore = other.secondaryInMediaStore;
        // The exception object is shared with the original, not copied.
        error = other.error;
        errorMessage = other.errorMessage;
        diagnostics = new StringBuilder(other.diagnostics);
    }

    /** Stores the item's row (paths, title) in the downloads database. */
    public void save(Context context) {
        // Writes only the id, the title and the two file paths. A null path keeps the stored one,
        // and a null title clears it.
        DownloadDatabase.getInstance(context).saveItem(this);
    }
}
