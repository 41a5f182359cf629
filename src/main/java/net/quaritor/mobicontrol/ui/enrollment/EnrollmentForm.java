/*
 * Drives a two-step enrollment screen inside a host Activity. onCreate binds the layout's views
 * and wires their listeners. Each enroll-button click reads the typed text, checks its format,
 * builds and validates an EnrollmentModel and routes the result to the EnrollmentFormListener. A
 * server address first reveals the device-class and site-name fields (the second step); a later
 * click with those filled triggers server enrollment, while an enrollment ID enrolls at once. The
 * active step is not stored in a field but read from the device-class field's visibility. onCreate
 * must run before any other method, and the host forwards back presses and state saving to this
 * class.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import javax.inject.Inject;

import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.EnrollmentUtils;
import net.quaritor.mobicontrol.util.NetworkUtils;

public class EnrollmentForm {
    private final Logger logger;
    private EditText enrollmentIdInput;
    private EditText deviceClassInput;
    private EditText siteNameInput;
    /**
     * Host activity, set in onCreate; used to find views, load strings, reach the input-method
     * service and finish on back.
     */
    private Activity parent;
    private TextView enrollmentStatus;
    private TextView enrollmentHint;
    private Button enrollButton;
    /**
     * Receives validation errors and the two enrollment outcomes; it must be set before
     * initializeControls runs, because that method calls setOnActionListener, which asserts it is
     * non-null.
     */
    private EnrollmentFormListener actionListener;

    @Inject
    public EnrollmentForm(final Logger logger) {
        this.logger = logger;

    }

    public Button getEnrollButton() {
        return enrollButton;
    }

    public TextView getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public EnrollmentFormListener getActionListener() {
        return actionListener;
    }

    /**
     * The listener is stored before initializeControls because that method attaches the button
     * handler and asserts the listener is set; restoring state comes last since it needs the bound
     * views. A null bundle means a fresh start on the first step with an empty field.
     */
    public void onCreate(final Activity parent, final Bundle savedInstanceState, final EnrollmentFormListener actionListener) {
        Assert.notNull(parent, "parent parameter can't be null.");
        this.parent = parent;
        this.actionListener = actionListener;
        initializeControls();
        updateStateFromBundle(savedInstanceState);
    }

    /**
     * Writes the two keys that updateStateFromBundle reads back; the typed ID is saved in both
     * steps but is only restored when the saved step is the first one.
     */
    public void onSaveInstanceState(final Bundle savedInstanceState ) {
        savedInstanceState.putBoolean("isAdditionalInfoVisible", isAdditionalInfoVisible());
        savedInstanceState.putString("EnrollmentInput", enrollmentIdInput.getText().toString());
    }

    /**
     * In the second step, back returns to the first step and rewrites the ID field with its
     * trimmed text passed through extractDebugEnrollmentId; in the first step it closes the host
     * activity.
     */
    public void onBackPressed() {
        if ( isAdditionalInfoVisible() ) {
            toggleAdditionalInfoFieldsVisibility(false);
            enrollmentIdInput.setText(getPinOrServerAddress());
        } else {
            parent.finish();
        }
    }

    /**
     * Each click clears the previous status text before validating, so an old message does not
     * stay when the new attempt reports through the listener or succeeds.
     */
    public void setOnActionListener() {
        Assert.notNull(actionListener, "actionListener parameter can't be null.");
        enrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getEnrollmentStatus().setText("");
                checkEnrollmentAndConnect();
            }
        });
    }

    private void initializeControls() {
        enrollmentIdInput = (EditText)parent.findViewById( R.id.EnrollmentIdField );
        deviceClassInput = (EditText)parent.findViewById( R.id.EnrollmentDeviceClass );
        siteNameInput = (EditText)parent.findViewById( R.id.EnrollmentSiteName );
        enrollmentStatus = (TextView)parent.findViewById( R.id.EnrollmentStatus );
        enrollmentHint = (TextView)parent.findViewById( R.id.EnrollmentHint );
        enrollButton = (Button)parent.findViewById( R.id.EnrollmentBtn );

        enrollmentIdInput.addTextChangedListener(new EnrollmentIdInputTextWatcher(enrollmentStatus));
        // GO becomes the keyboard action, handled by EnrollmentIdInputActionListener, which is
        // given the enroll button.
        enrollmentIdInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        enrollmentIdInput.setOnEditorActionListener(new EnrollmentIdInputActionListener( parent, enrollButton ));
        enrollmentIdInput.requestFocus();

        enrollButton.setVisibility(View.VISIBLE);
        setOnActionListener();

        // Each additional-info field gets its own hint updater tied to its label string.
        siteNameInput.setOnFocusChangeListener(new HintUpdaterFocusChangeListener(R.string.EnrollmentSiteName,siteNameInput));
        deviceClassInput.setOnFocusChangeListener(new HintUpdaterFocusChangeListener(R.string.EnrollmentDeviceClass,deviceClassInput));
    }

    private void updateStateFromBundle( final Bundle savedInstanceState ) {
        // A missing bundle or a missing key both yield false, so the first step is the default.
        final boolean additionalInfoVisible = ( savedInstanceState != null && savedInstanceState.getBoolean("isAdditionalInfoVisible") );
        toggleAdditionalInfoFieldsVisibility(additionalInfoVisible);
        if ( !additionalInfoVisible ) {
            // The saved text is restored only when the first step is active; with no bundle the
            // field is cleared.
            final String enrollmentInput = savedInstanceState == null ? "" : savedInstanceState.getString("EnrollmentInput");
            enrollmentIdInput.setText(enrollmentInput);
        }
    }

    /**
     * Switches steps: true hides the ID field, shows the two extra fields and uses the
     * str_btn_continue label; false does the reverse. Because isAdditionalInfoVisible reads the
     * device-class visibility, this method is what changes the current step. It also clears the
     * status line and swaps the hint text.
     */
    private void toggleAdditionalInfoFieldsVisibility( final boolean visibleFlag ) {
        enrollmentIdInput.setVisibility( visibleFlag ? View.GONE : View.VISIBLE );
        deviceClassInput.setVisibility( visibleFlag ? View.VISIBLE : View.GONE );
        siteNameInput.setVisibility( visibleFlag ? View.VISIBLE : View.GONE );
        enrollButton.setText( visibleFlag ? R.string.str_btn_continue : R.string.EnrollButtonText );
        enrollmentStatus.setText( "" );
        final String hintText = visibleFlag ? parent.getString(R.string.EnrollmentAdditionalInfoHintText) : parent.getString(R.string.EnrollmentHintText);
        enrollmentHint.setText( hintText );
    }

    /**
     * Returns true only for non-empty text that is a server address or passes
     * isEnrollmentIdValidEx. Empty input is reported in the status line, while a bad format is
     * reported through the listener.
     */
    private boolean validatePinFieldInput(String pin) {
        boolean valid = false;

        if (TextUtils.isEmpty(pin)) {
             enrollmentStatus.setText(parent.getString(R.string.str_welcome_pin));
        }   else if (!validateEnrollmentInputFormat(pin)) {
            actionListener.onValidationError(parent.getString(R.string.EnrollmentWrongInput));
        }   else {
            valid = true;
        }
        return valid;
    }

    private void checkEnrollmentAndConnect() {
        // Trimmed so that surrounding spaces do not fail the format check.
        final String pin = enrollmentIdInput.getText().toString().trim();
        if ( !validatePinFieldInput( pin ) ) {
            return;
        }
        // In the first step the extra fields are hidden, so empty strings are passed instead of
        // their contents.
        final String siteName = isAdditionalInfoVisible() ? siteNameInput.getText().toString() : "";
        final String deviceClass = isAdditionalInfoVisible() ? deviceClassInput.getText().toString() : "";

        logger.debug("[EnrollmentForm][checkEnrollmentAndConnect] pin=%s, siteName=%s, deviceClass=%s", pin, siteName, deviceClass );
        final EnrollmentModel model = new EnrollmentModel( pin, siteName, deviceClass );
        // validate must run before onValidationCompleted reads the model's flags; until then every
        // flag is false.
        model.validate();

        onValidationCompleted(model);
    }

    private void onValidationCompleted(EnrollmentModel model ) {
        logger.debug("[EnrollmentForm] Enrolling, the parameters are: %s ", model);

        // The host-name check comes before the enrollment-ID check, so input passing both is
        // treated as a server address. For a server address the first click only opens the second
        // step; later clicks check device class, then site name, report the first that fails, and
        // enroll only when both pass.
        if (model.isHostName()) {

            if ( !isAdditionalInfoVisible() ) {
                logger.debug("[EnrollmentForm] Requesting for the additional parameters");
                toggleAdditionalInfoFieldsVisibility(true);
            } else if ( !model.isDeviceClassValid() ) {
                logger.debug("[EnrollmentForm] Device Class is not valid, abort..");
                actionListener.onValidationError(parent.getString(R.string.EnrollmentMissingDeviceClass));
            } else if ( !model.isSiteNameValid() ) {
                logger.debug("[EnrollmentForm] Site Name is not valid, abort..");

                actionListener.onValidationError(parent.getString(R.string.EnrollmentMissingSiteName));
            } else {
                // The keyboard is hidden only on the server path, just before handing off to the
                // listener.
                hideOnScreenKeyboard();

                logger.debug("[EnrollmentActivity] Enrolling using the IP Address or Host Name: %s", getPinOrServerAddress());
                actionListener.onDeploymentServerEnrollment( model );
            }
        } else if ( model.isEnrollmentId() ) {
            logger.debug("[EnrollmentForm] Enrolling using the Enrollment ID: %s", model.getEnrollmentId() );
            actionListener.onIdEnrollment( model );
        } else {
            // Reached when the text passed validatePinFieldInput but neither model check; the
            // model uses isEnrollmentIdValid, a different check from the isEnrollmentIdValidEx
            // used earlier.
            actionListener.onValidationError(parent.getString(R.string.EnrollmentWrongInput));
        }
    }

    private void hideOnScreenKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) parent.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(parent.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * A visible device-class field means the second step is active.
     */
    private boolean isAdditionalInfoVisible(){
        return ( deviceClassInput.getVisibility() == View.VISIBLE );
    }

    private boolean validateEnrollmentInputFormat(final String textEntered) {
        return NetworkUtils.isServerAddress(textEntered)  || EnrollmentUtils.isEnrollmentIdValidEx(textEntered);
    }

    /**
     * Applies the same extraction the model applies in validate, so the restored text matches the
     * model's enrollmentId for the same input.
     */
    private String getPinOrServerAddress() {
        final String pinOrServerAddress = enrollmentIdInput.getText().toString().trim();
        return EnrollmentUtils.extractDebugEnrollmentId(pinOrServerAddress);
    }
}
