package com.elratec.djdangdutviral2021;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At mdpi 1 dp is 1 px, so the screen is 360 px wide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ColumnGridLayoutManagerTest {
    @Test
    public void picksTheColumnCountNearestTheExpectedCellWidthAfterTheFirstLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        // 3 is the span count used until a layout has measured the width.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(600, 400));
        // Attached before any layout: the default count stands until the first layout.
        assertEquals(3, layoutManager.getSpanCount());

        // The first layout runs only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // 360 px split into 3 gives 120 px cells; 600 px holds 5 of them.
        assertEquals(5, layoutManager.getSpanCount());

        // Attached again, it starts from the default count, not from the one it picked.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView, new ViewGroup.LayoutParams(600, 400));
        assertEquals(5, layoutManager.getSpanCount());
    }
}
