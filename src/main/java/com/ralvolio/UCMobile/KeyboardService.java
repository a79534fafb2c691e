/*
 * Input method service that keeps its input view when that view is a KeyboardView, so that DoClose
 * can call closing() on it. DoClose does nothing when no such view was kept, and any exception
 * from closing is swallowed.
 */
package com.ralvolio.UCMobile;

import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.view.View;

public final class KeyboardService extends InputMethodService {
    private KeyboardView kbd  = null;

    @Override
    public View onCreateInputView() {
        View v = super.onCreateInputView();
        if(v instanceof KeyboardView) kbd = (KeyboardView)v;
        return v;
    }

    public void DoClose() {
        if(kbd!=null) { try { kbd.closing(); } catch (Exception e){} }
    }
}
