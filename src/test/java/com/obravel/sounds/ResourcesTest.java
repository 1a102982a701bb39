/*
 * Checks under Robolectric that the red and blue app themes resolve to different primary colours,
 * and that the app name string resolves to "Sounds".
 */
package com.obravel.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    private static int colorPrimary(Context ctx, int theme) {
        // Wrapping the context in the given theme makes obtainStyledAttributes read colorPrimary
        // as that theme defines it. Index 0 is the one attribute requested.
        TypedArray a = new ContextThemeWrapper(ctx, theme).obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // Falls back to 0 when the theme sets no colour, so two themes that both lack it would
        // compare equal and fail the test.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    @Test
    public void themesAndStringsResolve() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNotEquals(colorPrimary(ctx, R.style.AppThemeRed), colorPrimary(ctx, R.style.AppThemeBlue));
        assertEquals("Sounds", ctx.getString(R.string.app_name));
    }
}
