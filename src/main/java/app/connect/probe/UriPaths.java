/*
 * Turns a content Uri into a filesystem path string, or null when it cannot. getPath first handles
 * document Uris from three providers, told apart by authority. For other Uris it branches on
 * scheme: one scheme is queried through getDataColumn or read from the last path segment, the
 * other returns the Uri's path. Storage documents are resolved by splitting the document id into a
 * type and a relative path. Download and media documents are looked up through the content
 * resolver. PUBLIC_DIRECTORIES is fixed when the class loads and is read by isPublicDirectory.
 */
package app.connect.probe;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obravel.sounds.NeededBeginningsDictionarycom;
import com.obravel.sounds.R;

import java.io.File;

public final class UriPaths {

    public static String[] PUBLIC_DIRECTORIES;

    static
    {
        // Environment.DIRECTORY_DOCUMENTS only exists from KitKat, so older devices get the first
        // nine names only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            PUBLIC_DIRECTORIES = new String[]{
                    Environment.DIRECTORY_MUSIC,
                    Environment.DIRECTORY_PODCASTS,
                    Environment.DIRECTORY_RINGTONES,
                    Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_NOTIFICATIONS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_DCIM,
                    Environment.DIRECTORY_DOCUMENTS,
            };
        } else {
            PUBLIC_DIRECTORIES = new String[]{
                    Environment.DIRECTORY_MUSIC,
                    Environment.DIRECTORY_PODCASTS,
                    Environment.DIRECTORY_RINGTONES,
                    Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_NOTIFICATIONS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_MOVIES,
                    Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_DCIM,
            };
        }
    }
    /**
     * Queries a single column, named by two joined resource strings, and returns its value from
     * the first row. It gives null when the resolver returns no cursor or no rows. An exception
     * from the query or from a missing column propagates to the caller.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        String column = StringResources.getString(context,R.string.ViaElectronicallyRadiation) + StringResources.getString(context,R.string.LessWroteTrigger);
        String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            // Runs in finally so the cursor is closed on both the return path and the exception
            // path.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPath(final Context context, final Uri uri) {

        // DocumentsContract needs KitKat, so older devices skip straight to the scheme checks.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // The text before the first separator is the volume type, and the rest, if any, is
                // the path relative to that volume.
                final String[] split = docId.split(StringResources.getString(context,R.string.InstrumentJulyUponMultiplexerOnly));
                final String type = split[0];

                if (type != null) {
                    if (StringResources.getString(context,R.string.PredecessorsYourHavingVariedAac).equalsIgnoreCase(type)) {
                        String rootPath = Environment.getExternalStorageDirectory() + StringResources.getString(context,R.string.InstantBuiltinChannelAlerted);
                        // When the id has a part after the separator, that part is appended after
                        // the root and a separator; an id with only a type gives the root plus
                        // separator.
                        return ((split.length > 1) ? (rootPath + split[1]) : rootPath);
                    } else if (StringResources.getString(context,R.string.MagazinePatternsMechanismFromSecond).equalsIgnoreCase(type)) {
                        // Only an exact, case-sensitive match against PUBLIC_DIRECTORIES takes
                        // this branch, and the rest of the id is then dropped. Any other remainder
                        // is placed under the Documents directory.
                        if (split.length > 1 && isPublicDirectory(split[1])) {
                            return Environment.getExternalStoragePublicDirectory(split[1]) + StringResources.getString(context,R.string.InstantBuiltinChannelAlerted);
                        }
                        String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + StringResources.getString(context,R.string.InstantBuiltinChannelAlerted);
                        return ((split.length > 1) ? (rootPath + split[1]) : rootPath);
                    } else {
                        // Any other type is looked up among the app's external files directories
                        // that lie off primary storage, and each such directory's absolute path is
                        // split into parts.
                        String standardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        File[] externalDirs = context.getExternalFilesDirs(null);
                        int length = externalDirs != null ? externalDirs.length : 0;
                        StringBuilder pathBuilder = new StringBuilder();
                        File filesDir = null;
                        for (int i = 0; i < length; i++) {
                            filesDir = externalDirs[i];
                            // Null entries and directories under the primary storage path are
                            // skipped, leaving only other volumes.
                            if (filesDir == null || filesDir.getAbsolutePath().startsWith(standardPath)) {
                                continue;
                            }
                            String dirPath = filesDir != null ? filesDir.getAbsolutePath() : null;
                            if (!TextUtils.isEmpty(dirPath)) {
                                String[] subpaths = dirPath.split(StringResources.getString(context,R.string.InstantBuiltinChannelAlerted));
                                boolean found = false;
                                // A match needs at least three parts, with the second part equal
                                // to one resource string and the third equal to the type. With
                                // parts ['', P, type, Q, M, ...], where M matches the second
                                // resource, the builder ends as separator P, separator type,
                                // separator Q, and found is set. If no part matches M, found stays
                                // false and the next directory is tried.
                                if (subpaths.length > 2) {
                                    if (StringResources.getString(context,R.string.InformedSoftwareCharmsMechanical).equalsIgnoreCase(subpaths[1])
                                            && type.equalsIgnoreCase(subpaths[2])) {
                                        // Clearing here drops a partial prefix built from an
                                        // earlier directory that did not produce a match.
                                        pathBuilder.setLength(0);
                                        pathBuilder.append(StringResources.getString(context,R.string.InstantBuiltinChannelAlerted));
                                        pathBuilder.append(subpaths[1]);
                                        for (int j = 2, tempLen = subpaths.length; j < tempLen; j++) {
                                            if (StringResources.getString(context,R.string.MenMovaApplesNttProtocol).equalsIgnoreCase(subpaths[j])) {
                                                found = true;
                                                break;
                                            }
                                            pathBuilder.append(StringResources.getString(context,R.string.InstantBuiltinChannelAlerted));
                                            pathBuilder.append(subpaths[j]);
                                        }
                                    }
                                }
                                if (found) {
                                    File externalStorage = new File(pathBuilder.toString());
                                    // An id with no path part resolves to the volume root.
                                    return (split.length > 1 ? new File(externalStorage, split[1]) : externalStorage).getAbsolutePath();
                                }
                            }
                        }
                    }
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // The document id is parsed as a number and appended to a base Uri. A non-numeric
                // id, such as a prefixed one of newer systems, gives null.
                if (!TextUtils.isDigitsOnly(id)) return null;
                // An id too long for a long makes Long.valueOf throw NumberFormatException, which
                // getPath does not catch.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse(StringResources.getString(context,R.string.EntrepreneurWithoutSwitchhookClarkeSource)), Long.valueOf(id));
                return getDataColumn(context, contentUri, null, null);
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(StringResources.getString(context,R.string.InstrumentJulyUponMultiplexerOnly));
                final String type = split[0];

                Uri contentUri = null;
                // Matching is exact and case-sensitive. An unrecognised type gives null.
                if (StringResources.getString(context,R.string.PretripPredecessorsDigital).equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (StringResources.getString(context,R.string.AppleSmashthetonesYou).equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if (StringResources.getString(context,R.string.DualMechanicalcopyrightCompanyAustraliaPress).equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                if (contentUri == null) return null;
                // The selection takes one argument, the part of the id after the separator; an id
                // with no separator throws ArrayIndexOutOfBoundsException here.
                final String selection = StringResources.getString(context,R.string.CarrPhotographyHandsetSoftbankProviding);
                final String[] selectionArgs = new String[]{
                        split[1]
                };
                return getDataColumn(context, contentUri, selection, selectionArgs);
            }
        } else if (StringResources.getString(context,R.string.FormBellcoreGlobalPreset).equalsIgnoreCase(uri.getScheme())) {
            // For this authority the last path segment itself is returned as the path, with no
            // query.
            if (isGooglePhotosUri(uri))
                return uri.getLastPathSegment();
            return getDataColumn(context, uri, null, null);
        } else if (StringResources.getString(context,R.string.ConnectionApplicationConnectionsOlderLegal).equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * This check and the three below compare the Uri authority exactly and case-sensitively with a
     * string resource. They read it through the app context, not a caller's context, and a null
     * authority gives false.
     */
    public static boolean isDownloadsDocument(Uri uri) {
        return StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.ReleasedKaraokeDutyPatterns).equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.PhotographyThemWhereBox).equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.KddiLeadCallsBoth).equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return StringResources.getString(NeededBeginningsDictionarycom.getAppContext(),R.string.CharmsMotordrivenHealth).equals(uri.getAuthority());
    }

    /**
     * Exact, case-sensitive membership test. A null argument gives false, and any exception during
     * the scan is swallowed and also gives false.
     */
    public static boolean isPublicDirectory(String directoryType) {
        try {
            for (String item : PUBLIC_DIRECTORIES) {
                if (item.equals(directoryType)) {
                    return true;
                }
            }
        }catch (Exception e){}
        return false;
    }
}
