package com.obravel.sounds;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class SafeCoordinatorLayout extends CoordinatorLayout {
    public SafeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Restore failures are logged and leave the default state instead of crashing. A state that is
     * not a Bundle keeps its own class loader.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // The app class loader lets custom Parcelables inside the Bundle be unmarshalled.
            try {
                if (state instanceof Bundle) ((Bundle)state).setClassLoader(getClass().getClassLoader());
                super.onRestoreInstanceState(state);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
        }
    }
}
