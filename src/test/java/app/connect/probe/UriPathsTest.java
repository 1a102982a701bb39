/*
 * Checks UriPaths.getPath on file, content and document URIs inside Robolectric. setUp installs
 * MediaProvider under the authority "media", so content queries return a path built from the row
 * asked for. It also registers three document authorities with the package manager for
 * DocumentsContract.PROVIDER_INTERFACE, which is where the platform's document-URI check looks
 * providers up. The expected strings in the tests follow MediaProvider's "/sdcard/Music/<id>.mp3"
 * format or Environment's external storage directory.
 */
package app.connect.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Paths of file, content and document URIs. */
@RunWith(RobolectricTestRunner.class)
public class UriPathsTest {

    /** Answers a _data query like the media store: a path named after the row asked for. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"/sdcard/Music/" + (args != null ? args[0] : uri.getLastPathSegment()) + ".mp3"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The Robolectric application; setUp shadows this same context's package manager, so the
     * providers it adds are visible to getPath.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Each authority gets its own ResolveInfo, all added for the one intent, so a lookup for
        // that intent lists all three.
        for (String authority : new String[]{"com.android.externalstorage.documents", "com.android.providers.media.documents", "com.android.providers.downloads.documents"}) {
            ResolveInfo info = new ResolveInfo();
            info.providerInfo = new ProviderInfo();
            info.providerInfo.authority = authority;
            shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), info);
        }
    }

    @Test
    public void fileAndContentUris() {
        assertEquals("/sdcard/a.mp3", UriPaths.getPath(ctx, Uri.parse("file:///sdcard/a.mp3")));
        assertEquals("/sdcard/Music/7.mp3", UriPaths.getPath(ctx, Uri.parse("content://media/external/audio/media/7")));
    }

    @Test
    public void documentUris() {
        // The expected path is built from Environment rather than written out, so it follows the
        // external storage directory Robolectric reports; "primary:Music/a.mp3" maps to that
        // directory plus "/Music/a.mp3".
        assertEquals(Environment.getExternalStorageDirectory() + "/Music/a.mp3", UriPaths.getPath(ctx,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Music/a.mp3")));
        // The id "audio:42" goes through MediaProvider, which is why the expected path has the
        // same "/sdcard/Music/" form as the content URI case.
        assertEquals("/sdcard/Music/42.mp3", UriPaths.getPath(ctx,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "audio:42")));
    }

    /** A prefixed downloads id (newer systems) has no path. */
    @Test
    public void prefixedDownloadsIdGivesNull() {
        assertNull(UriPaths.getPath(ctx, DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:42")));
    }
}
