/*
 * Exercises SlidingPanel's animated and instant show and hide plus its saved state, and
 * ColumnGridLayoutManager's span count, inside a Robolectric activity. The panel helper builds a
 * fresh panel with a 500 ms duration attribute and a 100 by 100 child, makes it the content of a
 * RelativeLayout and idles the looper so layout has happened. The grid helper asks for 2 spans and
 * confirms the width is 1000 px, which the mdpi qualifiers of both grid tests make equal to 1000
 * dp.
 */
package com.selrovik.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private SlidingPanel panel() {
        RelativeLayout parent = new RelativeLayout(activity);
        // The duration attribute of 500 is what the shown animation's getDuration later reports.
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        // A view without an id is skipped by saveHierarchyState, so both panels share id 1 and the
        // saved state can reach the restored panel.
        panel.setId(1);
        panel.addView(new View(activity), new ViewGroup.LayoutParams(100, 100));
        parent.addView(panel);
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        return panel;
    }

    @Test
    public void panelSlidesInAndOut() {
        SlidingPanel panel = panel();
        panel.slide(true, true);
        Animation shown = panel.getAnimation();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, shown.getDuration());
        // Sliding in again while already shown must keep the running animation rather than start a
        // new one.
        panel.slide(true, true);
        assertSame(shown, panel.getAnimation());

        // 600 ms outlasts the 500 ms animation, so the panel is fully shown before it is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        panel.slide(false, true);
        AnimationSet hiding = (AnimationSet) panel.getAnimation();
        assertTrue(hiding.getAnimations().get(0) instanceof AlphaAnimation);
        // The panel stays visible while the hide animation plays and only turns GONE once it has
        // finished.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        // Passing false for the second argument applies each change at once, so showing and then
        // hiding leaves the panel GONE with no wait.
        panel.slide(true, false);
        panel.slide(false, false);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void panelKeepsItsShownStateAcrossSaveAndRestore() {
        SlidingPanel panel = panel();
        panel.slide(true, false);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);

        SlidingPanel restored = panel();
        // Making the panel GONE first means the VISIBLE result can only come from the restored
        // state, and the null animation shows restoring does not animate.
        restored.setVisibility(View.GONE);
        restored.restoreHierarchyState(state);
        assertEquals(View.VISIBLE, restored.getVisibility());
        assertNull(restored.getAnimation());
    }

    private RecyclerView grid() {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, recycler.getWidth());
        return recycler;
    }

    private static int spanCount(RecyclerView recycler) {
        return ((ColumnGridLayoutManager) recycler.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-mdpi")
    public void gridTakesTheSpanCountClosestToTheScreensColumnSpec() {
        RecyclerView recycler = grid();
        // Under w1000dp-h800dp the requested 2 spans become 3.
        assertEquals(3, spanCount(recycler));
        // Attached again, it starts from the requested count once more.
        activity.setContentView(new View(activity));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // The count is 3 again after reattachment.
        assertEquals(3, spanCount(recycler));
    }

    @Test
    @Config(qualifiers = "w1000dp-h500dp-mdpi")
    public void gridKeepsTheRequestedSpanCountWithoutASpec() {
        // Under w1000dp-h500dp the count stays at the 2 passed to the constructor.
        assertEquals(2, spanCount(grid()));
    }
}
