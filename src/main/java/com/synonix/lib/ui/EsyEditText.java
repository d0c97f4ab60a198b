/*
 * Edit field bound through its tag to a value that EsyUtils reads and writes by reflection, using
 * a lock object and class name shared by every instance. initStatic sets that shared state and the
 * range table; each constructor then scales the text size, parses the tag into a type and a
 * constraint key, and loads the bound value with refresh. Losing focus, which pressing Done also
 * causes, checks changed text against the table's range, then either writes it back or restores
 * the old text, and then notifies listeners. An empty field stands for its hint throughout.
 */
package com.synonix.lib.ui;

import android.content.Context;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.synonix.lib.EsyUtils;

import java.util.HashMap;

public class EsyEditText extends AppCompatEditText implements TextView.OnEditorActionListener, View.OnFocusChangeListener {
    /**
     * 静态数据
     */
    public static Object lock = null;
    public static String dataStaticClassName = null;
    /**
     * Keyed by contraintKey, each Pair holding the inclusive lower and upper bound; it must be set
     * by initStatic before a tagged field loses focus with changed text.
     */
    public static HashMap<String, Pair> contraintMap = null;

    /**
     * Shared by all instances; when set, it is notified instead of the done listener for
     * out-of-range input.
     */
    public static OnEditTextExceedLimitListener onEditTextExceedLimitListener = null;

    private OnEditTextDoneListener onEditTextDoneListener = null; //事件处理

    /**
     * Text as it stood when focus was gained, with the hint in place of empty text; compared on
     * focus loss to decide whether anything changed.
     */
    public String oldValue = "";

    public String contraintKey = null;
    public String tagType = null;

    /**
     * Until lock is non-null, refresh loads nothing into any field.
     */
    public static void initStatic(Object _lock, String _dataStaticClassName,
                                  HashMap<String, Pair> _contraintMap,
                                  OnEditTextExceedLimitListener onEditTextExceedLimitListener) {
        lock = _lock;
        dataStaticClassName = _dataStaticClassName;
        contraintMap = _contraintMap;
        EsyEditText.onEditTextExceedLimitListener = onEditTextExceedLimitListener;
    }

    public EsyEditText(Context context) {
        super(context);
        initUi();
    }

    public EsyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUi();

    }

    public EsyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUi();
    }

    public void initUi() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (EsyUtils.designWidth == 0) {
            setTextSize(getTextSize() / displayMetrics.scaledDensity * displayMetrics.heightPixels / EsyUtils.designHeight *
                    EsyUtils.designDensity / displayMetrics.scaledDensity);
        } else
            setTextSize(getTextSize() / displayMetrics.scaledDensity * displayMetrics.widthPixels / EsyUtils.designWidth *
                    EsyUtils.designDensity / displayMetrics.scaledDensity);


        // For a tag "I:count|x", tagType is "I" and contraintKey is "I:count"; tagType is the
        // whole first colon segment, so a "|" there stays part of the type.
        if (getTag() != null) {
            // 约束键：每段取“|”之前的部分，再用“:”连接
            StringBuilder sb = new StringBuilder();
            String[] sa = String.valueOf(getTag()).split(":");
            tagType = sa[0];
            for (int i = 0; i < sa.length; i++) {
                String[] saa = sa[i].split("\\|");
                sb.append(saa[0]);
                if (i != sa.length - 1) {
                    sb.append(":");
                }
            }
            contraintKey = sb.toString();
        }

        // Asks the keyboard not to learn from what is typed in this field.
        setImeOptions(getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        refresh();
        setOnEditorActionListener(this);
        setOnFocusChangeListener(this);
    }

    /**
     * Reads the bound value using the full tag, not contraintKey. A value equal to the hint is
     * shown as empty text, so the hint appears and getCurrentText still returns that value.
     */
    public void refresh() {
        if (getTag() != null && lock != null) {
            String valueText = EsyUtils.getValueTextByReflect(lock, dataStaticClassName, (String) getTag());
            if (getHint() != null && getHint().toString().compareTo(valueText) == 0)
                setText("");
            else
                setText(valueText);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done is handled: the keyboard is hidden and focus cleared, which runs onFocusChange
        // and so the check and save. Returning false lets default handling continue.
        InputMethodManager mInputMethodManager = (InputMethodManager) EsyUtils.app.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mInputMethodManager.isActive()) {
                mInputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            clearFocus();
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            oldValue = getCurrentText();
        } else {
            // Unchanged text does nothing, not even the done listener; untagged fields skip the
            // check and write and only notify the done listener.
            if (oldValue.compareTo(getCurrentText()) != 0) {
                if (getTag() != null) {
                    // When the field is empty this is the hint text, which is then checked and
                    // stored.
                    String newValue = getCurrentText();
                    Pair constraint = contraintMap.get(contraintKey);
                    boolean exceedLimit = false;
                    // Bounds are inclusive, and text that is no number is out of them. For "I" and
                    // "S" the Pair must hold Integers, for "F" Floats, or the casts fail. Any other
                    // tag type skips the check.
                    if (constraint != null) {
                        // With the Pair (1, 100), "150" and "abc" are both rejected while "42" is
                        // written back.
                        if (tagType.compareTo("I") == 0) {
                            try {
                                Integer nValue = Integer.parseInt(newValue);
                                if (nValue.intValue() < (int) constraint.first || nValue.intValue() > (int) constraint.second)
                                    exceedLimit = true;
                            } catch (NumberFormatException e) {
                                exceedLimit = true;
                            }
                        } else if (tagType.compareTo("S") == 0) {
                            int len = newValue.length();
                            if (len < (int) constraint.first || len > (int) constraint.second)
                                exceedLimit = true;
                        } else if (tagType.compareTo("F") == 0) {
                            try {
                                Float fValue = Float.parseFloat(newValue);
                                if (fValue < (float) constraint.first || fValue > (float) constraint.second)
                                    exceedLimit = true;
                            } catch (NumberFormatException e) {
                                exceedLimit = true;
                            }
                        }

                    }
                    // With the static listener set, it is told and the method returns before the
                    // done listener; without it, the done listener still fires with the restored
                    // text.
                    if (exceedLimit) { //存在越界，恢复原值
                        if (getHint() != null && getHint().toString().compareTo(oldValue) == 0)
                            setText("");
                        else
                            setText(oldValue);
                        if (onEditTextExceedLimitListener != null) {
                            onEditTextExceedLimitListener.onEditTextExceedLimit(this);
                            return;
                        }
                    } else
                        EsyUtils.setValueByReflect(lock, dataStaticClassName, (String) getTag(), newValue);
                }
                // Receives the text now shown, hint standing in for empty, after any write or
                // restore.
                if (onEditTextDoneListener != null) {
                    onEditTextDoneListener.onEditTextDone(this, getCurrentText());
                }
            }
        }
    }


    /**
     * 返回当前内容值，如内容为空则返回提示信息
     */
    public String getCurrentText() {
        String currentText = getText().toString();
        if (currentText.length() == 0 && getHint() != null) {

            currentText = getHint().toString();
        }
        return currentText;
    }

    /**
     * 当内容与提示信息相同时，我们需要直接赋""。
     */
    public final void setTextEx(CharSequence text) {
        // Same rule as refresh: text equal to the hint becomes empty, so the hint shows instead.
        if (String.valueOf(text).compareTo(String.valueOf(getHint())) == 0)
            super.setText("");
        else
            super.setText(text);
    }


    /**
     * Set per instance; fires on focus loss after the text changed.
     */
    public interface OnEditTextDoneListener {
        void onEditTextDone(EsyEditText esyEditText, String value);
    }

    public interface OnEditTextExceedLimitListener {
        void onEditTextExceedLimit(EsyEditText esyEditText);
    }

    public OnEditTextDoneListener getOnEditTextDoneListener() {
        return onEditTextDoneListener;
    }

    public void setOnEditTextDoneListener(OnEditTextDoneListener onEditTextDoneListener) {
        this.onEditTextDoneListener = onEditTextDoneListener;
    }
}
