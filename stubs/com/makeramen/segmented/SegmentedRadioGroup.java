// Small working replacement for the segmented control: a RadioGroup whose first and last buttons take the left and right segment backgrounds.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the backgrounds of the left and right segments. */
    public void a(int leftRes, int rightRes) {
        int count = getChildCount();
        if (count > 0) {
            getChildAt(0).setBackgroundResource(leftRes);
        }
        if (count > 1) {
            getChildAt(count - 1).setBackgroundResource(rightRes);
        }
    }
}
