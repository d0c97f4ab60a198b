/*
 * Rescales the radio button's text size against the EsyUtils design screen once per construction,
 * after any XML attributes have set the starting size. The width ratio is used when
 * EsyUtils.designWidth is nonzero, otherwise the height ratio.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.synonix.lib.EsyUtils;

public class EsyRadioButton extends AppCompatRadioButton {
    public EsyRadioButton(Context context) {
        super(context);
        init();
    }

    public EsyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EsyRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * With designWidth 0, 16 sp at scaledDensity 2, heightPixels 1920, designHeight 1280 and
     * designDensity 2 gives 32/2×1920/1280×2/2 = 24 sp, which is 48 px.
     */
    private void init() { //本初始化在XML初始化(Inflate)后执行.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (EsyUtils.designWidth == 0) {
            setTextSize(getTextSize() / displayMetrics.scaledDensity * displayMetrics.heightPixels / EsyUtils.designHeight *
                    EsyUtils.designDensity / displayMetrics.scaledDensity);
        } else
            setTextSize(getTextSize() / displayMetrics.scaledDensity * displayMetrics.widthPixels / EsyUtils.designWidth *
                    EsyUtils.designDensity / displayMetrics.scaledDensity);
    }
}
