package app.connect.probe;

import java.util.ArrayList;

/**
 * Receives the events of a {@link SongLoader} load, on the main thread.
 */
public interface SongListener {

    /** A load begins; fromStart is true for a new search and false for a further page. */
    void onLoadStarted(boolean fromStart);

    /** The load gave no list (network failure, no more pages). */
    void onLoadFailed();

    /**
     * source is one of the tags in Constants.sourceIds.
     */
    void onSongsLoaded(ArrayList<DownloadItem> songs, String source);
}
