/*
 * Treats the keyboard's GO action, or an Enter key-down, on the enrollment ID field as a submit.
 * It hides the soft keyboard using the field's window token, then calls performClick on the enroll
 * button, so the button's own click handler does the enrolling.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * The keyboard's GO (or Enter) on the enrollment ID field closes the keyboard and presses the
 * enroll button.
 */
public class EnrollmentIdInputActionListener implements TextView.OnEditorActionListener {
    private final Activity parent;
    private final Button enrollButton;

    public EnrollmentIdInputActionListener(final Activity parent, final Button enrollButton) {
        this.parent = parent;
        this.enrollButton = enrollButton;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // The event is null for plain keyboard actions, hence the null check. Only key-down
        // counts, so the matching key-up does not click a second time.
        final boolean enterPressed = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId == EditorInfo.IME_ACTION_GO || enterPressed) {
            InputMethodManager inputMethodManager = (InputMethodManager) parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            enrollButton.performClick();
            // Returning true consumes the action, so the editor does not also handle it.
            return true;
        }
        // Any other action is passed on to the editor's default handling.
        return false;
    }
}
