package com.ralmetec.dailycuriosity.search.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * Needed to extend EditText to have onKeyPreIme. Needed to add onKeyPreIme callback to close keyboard on back press.
 */
public class OverlaySearchTextView extends AppCompatEditText{
    public static final String TAG = OverlaySearchTextView.class.getSimpleName();
    /**
     * Kept so onKeyPreIme can look up the input method service.
     */
    private final Context context;

    public OverlaySearchTextView(Context context) {
        super(context);
        this.context = context;
    }

    public OverlaySearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public OverlaySearchTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Override the onKeyPreIme handler to catch the back key before the input method
     * handles it, so the soft keyboard is hidden on release.
     * @param keyCode the key event code
     * @param event the key event being caught
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back is handled, so the press still reaches the system normally.
        // Returning false leaves the event unconsumed, so the back action still continues after
        // the keyboard is hidden.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            try {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            } catch (Exception ex) {
                // Ignore
            }
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
