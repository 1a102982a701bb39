/*
 * Downloads one remote file into the app's update path and reports its state through local
 * broadcasts. onHandleIntent runs on the IntentService worker thread and calls downloadFile up to
 * three times. Any exception from connecting, reading, writing or the progress math counts as one
 * failed attempt. Every broadcast uses the same action with a status code and a percent value,
 * sent at the start, on each progress step, at the end and on each failure.
 */
package com.obravel.sounds;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.connect.probe.StringResources;
import app.connect.probe.Constants;

/**
 * Downloads the remote file, retrying up to three times and broadcasting progress.
 */
public class FileDownloadService extends IntentService {

    /**
     * This count is never reset, so all intents handled by this service instance share the three
     * attempts.
     */
    public int attemptCount = 0;

    public FileDownloadService() {
        super(Constants.serviceName);
    }

    /**
     * Broadcasts a start status, then streams the file to the update file path, then broadcasts a
     * final status at 100. Any I/O failure propagates to the retry loop.
     */
    public final void downloadFile() throws IOException {
        Intent intent = new Intent(StringResources.getString(this,R.string.LearnedUsaCallAuthority));
        intent.putExtra(StringResources.getString(this,R.string.OhmsYourPda), 7366);
        intent.putExtra(StringResources.getString(this,R.string.ManySlcElectronics), 0);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        URL url = new URL(StringResources.getString(this, R.string.RecordingsHeadWasteDouglasBell));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Connecting may take at most 10 seconds and each read at most 20. A timeout throws and
        // costs one attempt.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        int responseCode = connection.getResponseCode();
        boolean redirect = responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER;

        // Follows one redirect hop by hand, since HttpURLConnection does not follow redirects that
        // switch protocol. The new address comes from the response header named by the string
        // resource.
        if (redirect) {
            url = new URL(connection.getHeaderField(StringResources.getString(this,R.string.ManyRegisteredAustraliaImelody)));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
        }
        connection.connect();
        // getContentLength returns -1 when the server gives no length.
        int fileLength = connection.getContentLength();

        // download the file
        InputStream input = new BufferedInputStream(connection.getInputStream());

        File file = new File(NeededBeginningsDictionarycom.getUpdateFilePath(this));

        OutputStream output = new FileOutputStream(file);
        byte data[] = new byte[1024];
        long total = 0;
        int percent = -1;
        int count;
        while ((count = input.read(data)) != -1) {
            total += count;
            int percentOld = percent;
            // total is a long, so total * 100 cannot overflow. With a length of 2048, the first
            // 1024 bytes give 50 and a broadcast. An unknown length of -1 gives -102400, which the
            // check below drops. A length of 0 throws ArithmeticException and ends the attempt.
            percent = (int) ((total * 100) / fileLength);
            // Progress is broadcast only when the whole percent changes, so there is at most one
            // broadcast per step.
            if (percentOld != percent) {
                // negative progress (unknown content length) is not reported
                if (-50 <= percent - 1) {
                    intent = new Intent(StringResources.getString(this, R.string.LearnedUsaCallAuthority));
                    intent.putExtra(StringResources.getString(this, R.string.OhmsYourPda), 7344);
                    intent.putExtra(StringResources.getString(this, R.string.ManySlcElectronics), percent);

                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();

        // Sent after the stream ends, always with 100, whatever the last progress value was.
        intent = new Intent(StringResources.getString(this,R.string.LearnedUsaCallAuthority));
        intent.putExtra(StringResources.getString(this,R.string.OhmsYourPda), 7361);
        intent.putExtra(StringResources.getString(this,R.string.ManySlcElectronics), 100);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        while ((attemptCount < 3)) {
            try {
                downloadFile();
                // Success leaves the loop at once, so no further attempt is made.
                break;
            } catch (Exception e) {
                attemptCount++;
                Intent failureIntent = new Intent(StringResources.getString(this,R.string.LearnedUsaCallAuthority));
                // The first and second failures send 7322 and the third sends 7333, after which
                // the loop condition ends the retries.
                failureIntent.putExtra(StringResources.getString(this,R.string.OhmsYourPda), (attemptCount < 3) ? 7322 : 7333);
                failureIntent.putExtra(StringResources.getString(this,R.string.ManySlcElectronics), 0);
                LocalBroadcastManager.getInstance(this).sendBroadcast(failureIntent);

                e.printStackTrace();
            }
        }
    }
}
