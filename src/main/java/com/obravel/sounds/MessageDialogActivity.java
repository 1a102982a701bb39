/*
 * Shows one alert and closes the activity once the alert is dismissed. The title is a fixed
 * string, and the message is the intent's string extra stored under that same string as its key.
 */
package com.obravel.sounds;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.connect.probe.StringResources;

public class MessageDialogActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(StringResources.getString(this, R.string.ManhattanbasedCentralTruetones));
        builder.setMessage(getIntent().getStringExtra(StringResources.getString(this, R.string.ManhattanbasedCentralTruetones)));
        // A null listener still dismisses the dialog. That fires the dismiss listener below, which
        // calls finish.
        builder.setPositiveButton(StringResources.getString(this, R.string.HelpedSimilarIndicates), null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        if (!isFinishing()) {
            builder.create().show();
        }
    }
}
