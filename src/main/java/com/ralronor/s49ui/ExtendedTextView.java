package com.ralronor.s49ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * This extension of TextView passes the back key to itself before the
 *  input method can consume it.
 */

public class ExtendedTextView extends TextView {

	public ExtendedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ExtendedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedTextView(Context context) {
		super(context);
	}
	
	/**
	 * The back key, down and up alike, is dispatched to this view first. Returning false still
	 * lets the input method handle it afterwards. Other keys follow the default path.
	 */
	@Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Dispatch the back key to this view instead of leaving it to the input method
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	dispatchKeyEvent(event);
        	return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
