/*
 * Checks with Robolectric that ColumnGridLayoutManager takes its span count from the
 * RecyclerView's laid-out width on a large screen, and keeps the count of 2 given to its
 * constructor on a normal one. Each test puts a bare RecyclerView in an activity and idles the
 * main looper so layout runs, either before or after the manager is attached. Detaching and
 * attaching the same manager again must leave the count unchanged.
 */
package com.belnoRex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * The view has no size until the main looper is idled, because layout only runs then.
     */
    private RecyclerView shown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        activity.setContentView(view);
        return view;
    }

    /** 1200 px wide, 600 px the smaller side: the example of computeSpanCount's comment. */
    @Test
    @Config(qualifiers = "w1200dp-h600dp-large-mdpi")
    public void largeScreenGetsTheColumnCountNearestTheTargetWidth() {
        RecyclerView view = shown();
        // Layout runs here, before the manager is attached, so the view already has its width; at
        // mdpi one dp is one pixel, giving the 1200 checked below.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        assertEquals(1200, view.getWidth());
        assertEquals(4, manager.getSpanCount());
        // Detaching and attaching again must not reset or recompute the count away from 4.
        view.setLayoutManager(null);
        view.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h600dp-large-mdpi")
    public void attachedBeforeLayoutItCountsAfterTheFirstLayout() {
        RecyclerView view = shown();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        // No layout has happened yet, so the count is still the constructor's 2 until the looper
        // is idled.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, manager.getSpanCount());
        view.setLayoutManager(null);
        view.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h600dp-normal-mdpi")
    public void otherScreensKeepTheMinimum() {
        RecyclerView view = shown();
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 2);
        view.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }
}
