package com.oblerix.djaktakbsaloans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** A 1000 px wide grid on a screen 400 px wide, attached laid out or not yet laid out. */
    private static ColumnGridLayoutManager attachGrid(String qualifiers, boolean laidOut) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(manager);
        if (laidOut) {
            view.layout(0, 0, 1000, 100);
        }
        activity.setContentView(view, new FrameLayout.LayoutParams(1000, 100));
        return manager;
    }

    @Test
    public void picksTheColumnsWhoseCellIsNearestTheScreenWidthPerStartingColumn() {
        // Target 400 / 2 = 200 px: 1000 / 5 is exactly that.
        assertEquals(5, attachGrid("w400dp-h800dp-port-mdpi", true).getSpanCount());

        // Landscape keeps the count it has.
        assertEquals(2, attachGrid("w800dp-h400dp-land-mdpi", true).getSpanCount());

        // With no width yet, the count is set on the first layout.
        ColumnGridLayoutManager waiting = attachGrid("w400dp-h800dp-port-mdpi", false);
        assertEquals(2, waiting.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, waiting.getSpanCount());
    }
}
