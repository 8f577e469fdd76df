/*
 * An edit text that tells a registered listener when the back key is released before the input
 * method sees the key, passing the view and its current text. The key event then goes on to the
 * normal handling, so the listener is told of the press but does not consume it.
 */
package com.galrorel.ipdemonstrator.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {
    /**
     * Set through setOnEditTextImeBackListener; while null, back presses are only passed on.
     */
    private EditTextImeBackListener mOnImeBack;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only the release fires the listener, so one press gives one call rather than one for
        // down and one for up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
        }
        // The event is handed to the superclass's dispatchKeyEvent and its result returned, so
        // back behaves as usual after the listener has run.
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    public interface EditTextImeBackListener {
        public void onImeBack(EditTextBackEvent ctrl, String text);
    }
}
