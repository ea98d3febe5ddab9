/*
 * Adds an EditText hook that tells a listener when the back key is released. The listener runs
 * before the input method handles the key, and the key is still passed to the normal handling
 * afterwards.
 */
package com.quavovik.pocketvideo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextEx extends EditText {

    public interface OnKeyBackListener {
        void onKeyBack();
    }

    private OnKeyBackListener keyBackListener = null;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Reacts only to ACTION_UP, so one press calls the listener once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyBackListener != null) {
                keyBackListener.onKeyBack();
            }
        }
        // The event still goes to the default handling, so a listener cannot stop the input method
        // from acting on back.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyBackListener(OnKeyBackListener listener) {
        keyBackListener = listener;
    }
}
