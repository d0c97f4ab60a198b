/*
 * Rescales the text view's text size against the EsyUtils design screen once per construction,
 * after any XML attributes have set the starting size. The width ratio is used when
 * EsyUtils.designWidth is nonzero, otherwise the height ratio.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.synonix.lib.EsyUtils;

public class EsyTextView extends AppCompatTextView {
    public EsyTextView(Context context) {
        super(context);
        init();
    }

    public EsyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EsyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Pixels come out as sp × screen/design ratio × designDensity: 12 sp at scaledDensity 4, 720
     * px wide, designWidth 360, designDensity 3 gives 48/4×720/360×3/4 = 18 sp, which is 72 px.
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
