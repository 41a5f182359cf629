package net.quaritor.mobicontrol.ui.enrollment;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Clears the status line as soon as the user edits the enrollment ID, so an old message does not
 * stay next to new input.
 */
public class EnrollmentIdInputTextWatcher implements TextWatcher {
    private final TextView status;

    public EnrollmentIdInputTextWatcher(final TextView status) {
        this.status = status;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        status.setText("");
    }
}
