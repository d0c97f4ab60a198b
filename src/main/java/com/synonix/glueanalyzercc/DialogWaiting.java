/*
 * Shows one full-screen waiting popup at a time and removes it again, keeping it in a static field
 * that every caller shares. show returns at once while a popup is already up, and hide returns at
 * once when none is, so repeated calls in either direction change nothing.
 */
package com.synonix.glueanalyzercc;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.synonix.lib.EsyUtils;

public class DialogWaiting {

    private static PopupWindow dialogWaiting = null;

    public static void hide(){
        if (dialogWaiting == null) return;
        dialogWaiting.dismiss();
        dialogWaiting = null;
    }

    public static void show() {
        show(EsyUtils.app);
    }

    public static void show(Activity activity){
        if (dialogWaiting != null) return;
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_wait, null);
        dialogWaiting = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable and not outside-touchable, so the full-screen popup takes touch and key input
        // away from the activity beneath it until hide is called.
        dialogWaiting.setFocusable(true);
        dialogWaiting.setOutsideTouchable(false);
        dialogWaiting.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
