package app.connect.probe;

/**
 * Receives the outcome of a {@link SongLookupTask}, on the main thread.
 */
public interface ResultCallback {

    void onStart();

    /** ok tells whether the stage found a link; done is always true. */
    void onResult(boolean ok, boolean done);
}
