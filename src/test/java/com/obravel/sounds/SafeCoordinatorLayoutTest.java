/*
 * Robolectric tests that SafeCoordinatorLayout carries a child behaviour's saved Bundle through
 * saveHierarchyState into a freshly built layout, and that the home screen's root view is given an
 * id so its state is stored. A third test puts a bare Bundle under the layout's id and expects it
 * not to reach the behaviour. The Remembering behaviour records what it receives on restore so
 * that each test can inspect it.
 */
package com.obravel.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The layout restores its children's behaviour state and survives a foreign state. */
@RunWith(RobolectricTestRunner.class)
public class SafeCoordinatorLayoutTest {

    /** A behaviour that saves an offset and keeps what it is given back. */
    static class Remembering extends CoordinatorLayout.Behavior<View> {
        /**
         * Stays null until onRestoreInstanceState runs, which is what the foreign-state test
         * relies on.
         */
        Bundle restored;

        @Override
        public Parcelable onSaveInstanceState(CoordinatorLayout parent, View child) {
            Bundle state = new Bundle();
            // 42 is the value the round-trip test expects to read back.
            state.putInt("offset", 42);
            return state;
        }

        @Override
        public void onRestoreInstanceState(CoordinatorLayout parent, View child, Parcelable state) {
            restored = (Bundle) state;
        }
    }

    /**
     * Gives the layout id 1 and its single full-size child id 2, because hierarchy state is keyed
     * by view id. A second layout built the same way therefore reads the entries the first one
     * wrote.
     */
    private static SafeCoordinatorLayout layout(Remembering behaviour) {
        SafeCoordinatorLayout layout = new SafeCoordinatorLayout(RuntimeEnvironment.getApplication(), null);
        layout.setId(1);
        View child = new View(RuntimeEnvironment.getApplication());
        child.setId(2);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-1, -1);
        params.setBehavior(behaviour);
        layout.addView(child, params);
        return layout;
    }

    @Test
    public void restoresTheChildBehaviourState() {
        SparseArray<Parcelable> saved = new SparseArray<>();
        layout(new Remembering()).saveHierarchyState(saved);
        Remembering restored = new Remembering();
        // The state goes into a different layout and behaviour instance, so the 42 can only arrive
        // through the saved SparseArray.
        layout(restored).restoreHierarchyState(saved);
        assertEquals(42, restored.restored.getInt("offset"));
    }

    /** The home screen's layout has an id, so Android saves its state. */
    @Test
    public void homeScreenLayoutSavesItsState() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View root = ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        SparseArray<Parcelable> saved = new SparseArray<>();
        root.saveHierarchyState(saved);
        // The entry under the root's id is non-null only if the root has an id and saves
        // something.
        assertNotNull(saved.get(root.getId()));
    }

    @Test
    public void aForeignStateIsDropped() {
        SparseArray<Parcelable> saved = new SparseArray<>();
        // Id 1 is the layout's own key, so this plain Bundle takes the place of the layout's real
        // state. Restoring must leave the behaviour untouched, with restored still null.
        saved.put(1, new Bundle());
        Remembering restored = new Remembering();
        layout(restored).restoreHierarchyState(saved);
        assertNull(restored.restored);
    }
}
