/*
 * Tests that ColumnGridLayoutManager gives a wide landscape tablet more columns than the 2 asked
 * for and keeps 2 on a default configuration. The count is checked for a manager set before the
 * list has a width, one set after layout, and that one after the list is detached and shown again.
 */
package com.wellebex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    /**
     * The span count of a list of 2 default columns set on a RecyclerView that is shown in an
     * Activity's window before it has a width, of one set on it once it is laid out, and of that
     * one once the list is shown again.
     */
    private static int[] columns()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager beforeLayout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(beforeLayout);
        activity.setContentView(list);
        shadowOf(getMainLooper()).idle();
        // Read after the looper has run, so the window has laid out the list and given it a width.
        int first = beforeLayout.getSpanCount();

        ColumnGridLayoutManager afterLayout = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(afterLayout);
        int second = afterLayout.getSpanCount();

        // Swapping in a plain View detaches the list; setting it back attaches it again and lays
        // it out afresh.
        activity.setContentView(new View(activity));
        activity.setContentView(list);
        shadowOf(getMainLooper()).idle();
        return new int[]{first, second, afterLayout.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "sw600dp-w1920dp-h1200dp-land-mdpi")
    public void landscapeTabletGainsColumns()
    {
        int[] columns = columns();
        // With a 1920dp landscape width and a 600dp smallest width, the 2 asked for becomes 3 at
        // every stage.
        assertEquals(3, columns[0]);
        assertEquals(3, columns[1]);
        assertEquals(3, columns[2]);
    }

    @Test
    public void phoneKeepsTheDefault()
    {
        // Robolectric's default qualifiers give a smallest width under 600dp, so all three counts
        // stay at the constructor's 2.
        int[] columns = columns();
        assertEquals(2, columns[0]);
        assertEquals(2, columns[1]);
        assertEquals(2, columns[2]);
    }
}
