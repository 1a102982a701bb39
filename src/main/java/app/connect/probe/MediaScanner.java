package app.connect.probe;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Asks the media scanner to read a file again, so the media store picks up a new or changed file
 * and drops a deleted one. A directory is walked and each file in it is scanned.
 */
public class MediaScanner {

    public MediaScanner(Context context, File file) {
        // listFiles gives null for a plain file, a missing path or a read error, so all three are
        // scanned as one path.
        File[] children = file.listFiles();
        if (children != null) {
            // Recurses into each subdirectory; an empty directory gives an empty array and scans
            // nothing.
            for (File child : children) new MediaScanner(context, child);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        }
    }
}
