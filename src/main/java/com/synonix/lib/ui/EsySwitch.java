/*
 * A Switch from the platform widget set rather than the support library; each constructor calls an
 * empty init, so unlike the other views here its text size is not rescaled.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class EsySwitch extends Switch {
    public EsySwitch(Context context) {
        super(context);
        init();
    }

    public EsySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EsySwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public EsySwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {

    }
}
