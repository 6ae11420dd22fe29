package com.syviria.fans.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup used as a segmented switch; its RadioButton segments and their look come from the
 * layout.
 */
public class SegmentedGroup extends RadioGroup {

    /**
     * Only the XML constructor exists, so this view can be inflated but not created in code.
     */
    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
