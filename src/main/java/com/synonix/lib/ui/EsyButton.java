/*
 * Rescales the button's text size against a design screen described by EsyUtils, once per
 * construction, after any XML attributes have set the starting size. The width ratio is used when
 * EsyUtils.designWidth is nonzero, otherwise the height ratio.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.synonix.lib.EsyUtils;

public class EsyButton extends AppCompatButton {
    public EsyButton(Context context) {
        super(context);
        init();
    }

    public EsyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EsyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();


    }

    /**
     * The pixel result is sp × screen/design ratio × designDensity: 14 sp at scaledDensity 3, 1080
     * px wide, designWidth 360, designDensity 2 gives 42/3×1080/360×2/3 = 28 sp, or 84 px.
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
