package app.connect.probe;

import android.content.Context;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import m.g.a.a.n.e;

/**
 * Finds the download link of one item with the lookup stages of {@link MediaUrlResolver}. Audio
 * stages 0-4 run in the saved order (NeededBeginningsDictionarycom.loadOrder) without the disabled
 * ones, or only the stage the user forced; video stages 5-8 run in a fixed order. Each call goes on
 * after the stages this attempt already tried, so a retry takes the next one, and throws
 * {@link ServiceException} when none is left. Audio outcomes feed {@link UsageStats}.
 */
public class ConnectionAttempt {

    public final DownloadItem item;
    public final Context context;
    public final boolean primary;
    /**
     * Stages already run by this attempt, whatever their outcome. A stage that failed is still
     * skipped on the next call.
     */
    public final ArrayList<Integer> tried = new ArrayList<>();
    /** A stage of this attempt found the link now in the item. */
    public boolean finished = false;

    public ConnectionAttempt(DownloadItem item, Context context, boolean primary) {
        this.item = item;
        this.context = context;
        this.primary = primary;
    }

    /** The unfinished earlier download of this item and kind, to be resumed, or null. */
    public DownloadItem getResult() {
        return DownloadDatabase.getInstance(context).findHistoryEntry(item.id, primary);
    }

    /** Puts an audio link in item.resolvedUrl and the stage in item.format. */
    public void connect(boolean keepResolvedUrl) throws e, InterruptedException, IOException {
        ArrayList<Integer> disabled = NeededBeginningsDictionarycom.loadIdList(context);
        for (int stage : NeededBeginningsDictionarycom.loadOrder(context)) {
            // A forced stage overrides the disabled list: it runs even when disabled, and every
            // other stage is skipped.
            boolean skip = item.forcedFormat >= 0 ? stage != item.forcedFormat : disabled.contains(stage);
            // Interruptions and e thrown by attempt() end the loop and reach the caller without
            // trying further stages.
            if (!skip && !tried.contains(stage) && attempt(stage, keepResolvedUrl, false, false)) return;
        }
        // Also reached when the saved order is empty, or when every stage is skipped or already
        // tried.
        throw new ServiceException(StringResources.getString(context, R.string.error_no_link));
    }

    /**
     * Puts a video link in item.alternateUrl. Quality 1 asks for the lowest height, so only the
     * others may take the 720p stream, on the networks where the settings allow it.
     */
    public boolean tryStages(int quality, boolean wifi, boolean mobile) throws e, InterruptedException, IOException {
        // Video stages ignore the saved order, the disabled list and forcedFormat.
        for (int stage = 5; stage <= 8; stage++) {
            if (!tried.contains(stage) && attempt(stage, false, quality != 1 && wifi, quality != 1 && mobile)) return true;
        }
        // So this method never returns false; it returns true or throws.
        throw new ServiceException(StringResources.getString(context, R.string.error_no_link));
    }

    /** Resolves the audio link with exactly this stage; any failure gives false. */
    public boolean run(int stage) {
        try {
            // Runs even if the stage is already in tried, and adds it a second time.
            return attempt(stage, false, false, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** Counts a finished download of this stage with its speed in KB/s. */
    public void recordResult(int format, int kbps) {
        // Always counted as a success for the given format; the attempt's own stage is not
        // consulted.
        UsageStats.getInstance().recordResult(format, true, kbps);
        UsageStats.getInstance().save();
    }

    /**
     * Runs one stage. A stage that fails on the network or on a reply is noted in the item's
     * diagnostics and gives false; interruptions and extractor errors go to the caller.
     */
    public boolean attempt(int stage, boolean keepResolvedUrl, boolean wifi, boolean mobile) throws e, InterruptedException, InterruptedIOException {
        // Added before running, so a stage that throws still counts as tried.
        tried.add(stage);
        long start = System.currentTimeMillis();
        boolean ok = false;
        try {
            switch (stage) {
                case 0: ok = MediaUrlResolver.tryPrimaryLookup(context, item); break;
                case 1: ok = MediaUrlResolver.trySecondaryLookup(context, item); break;
                case 2: ok = MediaUrlResolver.tryTertiaryLookup(context, item); break;
                case 3: ok = MediaUrlResolver.tryFormattedLookup(context, item); break;
                case 4: ok = MediaUrlResolver.tryFindMatchingLink(context, item, keepResolvedUrl); break;
                case 5: ok = MediaUrlResolver.tryFindTrackLink(context, item, wifi, mobile); break;
                case 6: ok = MediaUrlResolver.tryParameterLookup(context, item); break;
                case 7: ok = MediaUrlResolver.tryAlternateLookup(context, item); break;
                default: ok = MediaUrlResolver.pollForRedirectUrl(context, item, false, false);
            }
        } catch (e | InterruptedException | InterruptedIOException ex) {
            throw ex;
        } catch (Exception ex) {
            // One line per failed stage, the stage number and the exception text, e.g. "2
            // java.io.IOException: ...".
            item.diagnostics.append(stage).append(Constants.SPACE).append(ex).append(Constants.NEWLINE);
        }
        // Only audio stages 0-4 feed the stats: a success records its time in seconds, a failure
        // counts a miss.
        if (stage <= 4) {
            if (ok) UsageStats.getInstance().recordTiming(stage, NeededBeginningsDictionarycom.elapsedSecondsSince(start));
            else UsageStats.getInstance().recordResult(stage, false, 0);
            UsageStats.getInstance().save();
        }
        // This follows the last stage run, so a later failed stage sets it back to false.
        finished = ok;
        return ok;
    }
}
