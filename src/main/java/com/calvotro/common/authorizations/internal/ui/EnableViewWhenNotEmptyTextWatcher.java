package com.calvotro.common.authorizations.internal.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Enables a view (such as a dialog button) while the watched text is not empty, and disables it
 * while it is; the view starts in the given state until the text first changes.
 */
public class EnableViewWhenNotEmptyTextWatcher implements TextWatcher {
    private final View view;

    public EnableViewWhenNotEmptyTextWatcher(View view, boolean initiallyEnabled) {
        this.view = view;
        view.setEnabled(initiallyEnabled);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        view.setEnabled(s.toString().trim().length() > 0);
    }
}
