package com.elbelix.myreader.common;

import android.view.KeyEvent;
import android.view.View;

/**
 * Every key event goes to View unchanged, so key handling matches a plain View.
 */
public class BasePopupView extends View {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
