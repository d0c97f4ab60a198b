/*
 * Pops up a message over an activity's decor view, using either an OK layout or an OK/Cancel
 * layout. Each button dismisses the popup and then passes a result constant to an optional
 * listener. The shorter overloads use EsyUtils.app as the host activity, and the one-argument form
 * also uses MODE_OK with no listener.
 */
package com.synonix.glueanalyzercc;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synonix.lib.EsyUtils;

public class MessageBox {

    /**
     * Result codes handed to OnResultListener.onResult along with the clicked view.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    /**
     * Only MODE_OKCANEL selects the two-button layout; any other mode value gets the one-button
     * layout.
     */
    public static final int MODE_OKCANEL = 0;
    public static final int MODE_OK = 1;

    public interface OnResultListener {
        public void onResult(View view, int result);
    }

    public static void show(String content) {
        show(content, MODE_OK, null);
    }

    public static void show(String content, int mode, final OnResultListener onResultListener) {
        show(EsyUtils.app, content, mode, onResultListener);
    }

    public static void show(Activity activity, String content, int mode, final OnResultListener onResultListener) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the PopupWindow hosts the view.
        View contentView = layoutInflater.inflate(mode == MODE_OKCANEL ? R.layout.messagebox_okcancel : R.layout.messagebox_ok, null);
        // 创建窗口对象的时候需要将View对象和窗口大小传入
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // 焦点
        popupWindow.setFocusable(true);
        // 点击窗口外边窗口不消失
        popupWindow.setOutsideTouchable(false);
        TextView textViewContent = contentView.findViewById(R.id.messageBoxContent);
        textViewContent.setText(content);
        Button buttonOk = contentView.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is already dismissed when onResult runs.
                popupWindow.dismiss();
                if (onResultListener != null) {
                    onResultListener.onResult(v, RESULT_OK);
                }
            }
        });
        // The cancel button is looked up and wired only in OK/Cancel mode.
        if (mode == MODE_OKCANEL) {
            Button buttonCancel = contentView.findViewById(R.id.buttonCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    if (onResultListener != null) {
                        onResultListener.onResult(v, RESULT_CANCEL);
                    }
                }
            });
        }
        // 根据父窗口位置设置子窗口位置
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
