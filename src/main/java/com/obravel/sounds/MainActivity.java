/*
 * Passes the launch straight to HomeActivity and closes itself. It applies the theme before
 * super.onCreate and copies the incoming extras, or a new Bundle if there are none. It adds the
 * current time in milliseconds, keeps the original action, and finishes.
 */
package com.obravel.sounds;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.connect.probe.StringResources;

public class MainActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NeededBeginningsDictionarycom.applyThemeToActivity(this);
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        extras.putLong(StringResources.getString(this, R.string.GreetingBookFilenamesSoundsRegistered), System.currentTimeMillis());

        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtras(extras);
        intent.setAction(getIntent().getAction());
        // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and gives it this
        // intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }
}
