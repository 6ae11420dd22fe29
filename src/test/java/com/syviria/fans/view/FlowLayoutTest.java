/*
 * Lays out five 40x30 ImageViews in a FlowLayout of exact width and unspecified height, then
 * checks the measured height and each child's left and top. The helper measures before it lays
 * out, because layout uses the measured size.
 */
package com.syviria.fans.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /** Lays out five 40x30 icons, added without LayoutParams as the callers do, in the given width. */
    private FlowLayout layoutIcons(int width) {
        Context context = RuntimeEnvironment.getApplication();
        FlowLayout flow = new FlowLayout(context, null);
        for (int i = 0; i < 5; i++) {
            ImageView icon = new ImageView(context);
            icon.setMinimumWidth(40);
            icon.setMinimumHeight(30);
            flow.addView(icon);
        }
        // EXACTLY fixes the width at which rows wrap, and UNSPECIFIED lets the layout report
        // whatever height its rows need.
        flow.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, flow.getMeasuredWidth(), flow.getMeasuredHeight());
        return flow;
    }

    private void assertAt(View child, int left, int top) {
        assertEquals(left, child.getLeft());
        assertEquals(top, child.getTop());
    }

    @Test
    public void wrapsIconsThatDoNotFitOntoNewRows() {
        // At width 100, two icons fill 80 and a third would reach 120, so the five icons take rows
        // of 2, 2 and 1, giving 3 x 30 = 90.
        FlowLayout flow = layoutIcons(100);
        assertEquals(90, flow.getMeasuredHeight());
        assertAt(flow.getChildAt(0), 0, 0);
        assertAt(flow.getChildAt(1), 40, 0);
        assertAt(flow.getChildAt(2), 0, 30);
        assertAt(flow.getChildAt(3), 40, 30);
        assertAt(flow.getChildAt(4), 0, 60);
    }

    @Test
    public void keepsOneRowWhenTheIconsFitExactly() {
        // At width 200, the five icons end exactly at 200, so they keep one row 30 high, and the
        // fifth starts at 4 x 40 = 160.
        FlowLayout flow = layoutIcons(200);
        assertEquals(30, flow.getMeasuredHeight());
        assertAt(flow.getChildAt(4), 160, 0);
    }
}
