package net.quaritor.mobicontrol.ui.enrollment;

import android.view.View;
import android.widget.EditText;

/**
 * Shows the field's name as hint while the field has no focus, and clears the hint while the user
 * types in it.
 */
public class HintUpdaterFocusChangeListener implements View.OnFocusChangeListener {
    private final int hintResource;
    private final EditText field;

    public HintUpdaterFocusChangeListener(final int hintResource, final EditText field) {
        this.hintResource = hintResource;
        this.field = field;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            field.setHint("");
        } else {
            field.setHint(hintResource);
        }
    }
}
