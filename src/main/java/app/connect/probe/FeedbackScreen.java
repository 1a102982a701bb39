/*
 * Building the screen shows the dialog at once, and its positive button starts a
 * ConnectionCheckTask with this screen as the callback. The typed text is read only later, in
 * onSuccess; onError just shows a network-error toast.
 */
package app.connect.probe;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.obravel.sounds.R;

import org.acra.ACRA;

/**
 * Feedback dialog of the settings screen. The text typed in is sent as a silent crash report,
 * after the connection check has reached the report server.
 */
public class FeedbackScreen implements ConnectionCheckTask.ConnectionCallback {

    public final Activity activity;
    public final EditText input;

    public FeedbackScreen(Activity activity) {
        this.activity = activity;
        // The field is kept so that onSuccess can still read the text after the dialog has closed.
        input = new EditText(activity);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(StringResources.getString(activity, R.string.AndTappingDeviceComparisonChip))
                .setView(input)
                .setNegativeButton(StringResources.getString(activity, R.string.LibraryAudibleDetectConcert), null)
                .setPositiveButton(StringResources.getString(activity, R.string.HelpedSimilarIndicates),
                        (dialog, which) -> new ConnectionCheckTask(this).execute());
        // A finishing activity has no window left to attach a dialog to, so the dialog is skipped
        // and nothing can be sent.
        if (!activity.isFinishing()) {
            builder.show();
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess() {
        // The typed text becomes the exception message, and it is sent even when the field is
        // empty.
        ACRA.getErrorReporter().handleSilentException(new Exception(input.getText().toString()));
        Toast.makeText(activity, StringResources.getString(activity, R.string.DeclineAroundDeliverCategoryVac), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError() {
        Toast.makeText(activity, StringResources.getString(activity, R.string.error_network), Toast.LENGTH_SHORT).show();
    }
}
