/*
 * Starts MessageDialogActivity with a message extra and checks that its dialog shows that text and
 * that the positive button finishes the activity.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The message dialog shows the text its intent carries and closes with the activity. */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogActivityTest {

    @Test
    public void showsTheMessageOfItsIntent() {
        // The extra's key is taken from a string resource.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDialogActivity.class)
                .putExtra(RuntimeEnvironment.getApplication().getString(R.string.ManhattanbasedCentralTruetones), "Server moved");
        MessageDialogActivity activity = Robolectric.buildActivity(MessageDialogActivity.class, intent).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // android.R.id.message is the text view that holds the AlertDialog's message.
        assertEquals("Server moved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's listener before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
