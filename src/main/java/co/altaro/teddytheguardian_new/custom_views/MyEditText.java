/*
 * Extends AppCompatEditText and registers itself as its own focus listener, so the soft keyboard
 * opens when the field gains focus and closes when it loses it. Each constructor stores the
 * context and calls init, so the listener is set however the view is created. A focus listener set
 * later by other code replaces this one, and the keyboard handling stops.
 */
package co.altaro.teddytheguardian_new.custom_views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MyEditText extends AppCompatEditText implements View.OnFocusChangeListener {

    /**
     * Used only to look up the InputMethodManager.
     */
    Context context;

    public MyEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void actionKeyboard(String action)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any action other than "hide" shows the keyboard, also when it is already open.
        if ( action.equals("hide"))
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        else imm.showSoftInput(this, 0);
    }

    private void init()
    {
        setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            actionKeyboard("hide");
        }
        else {
            actionKeyboard("show");
        }
    }
}
