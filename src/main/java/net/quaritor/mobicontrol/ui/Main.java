/*
 * The activity of an enrolled device. onCreate injects members, builds the view, registers
 * closeListener for AGENT_CLOSE_UI and adds the catalog fragment on first creation; onDestroy
 * unregisters the listener. onResume tells TcStorage the screen is visible and refreshes the
 * details, and onPause clears that flag. Both the unenroll button and a close message end in
 * returnToEnrollment, which opens EnrollmentActivity and finishes this activity.
 */
package net.quaritor.mobicontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.Messages;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageListener;
import net.quaritor.mobicontrol.tnc.TcStorage;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;
import net.quaritor.mobicontrol.ui.models.DeviceConfigurationModel;

/**
 * The screen of an enrolled device: the device details of {@link DeviceConfigurationModel}, the
 * unenroll action and the app catalog.
 */
public class Main extends FragmentActivity {

    /**
     * These extras are read only for the log line in onCreate, with the defaults false and 0.
     */
    public static final String EXTRA_APP_STARTING = "app_starting";
    public static final String EXTRA_STARTED_FROM = "startedFrom";

    @Inject
    private Logger logger;

    @Inject
    private DeviceConfigurationModel model;

    @Inject
    private TcStorage tcStorage;

    @Inject
    private MessageBus messageBus;

    private TextView details;
    private Button unenrollButton;

    /**
     * The service unenrolled the agent (e.g. an agent wipe from the server): the enrollment screen
     * takes over.
     */
    private final MessageListener closeListener = new MessageListener() {
        @Override
        public void receive(Message message) {
            // The message may arrive off the UI thread, so the work is posted there. The
            // isFinishing check keeps enrollment from being started twice when the activity is
            // already closing, for example after unenroll.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        returnToEnrollment();
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected field is used below.
        BaseApplication.getInjector().injectMembers(this);
        setContentView(R.layout.main);
        logger.debug("[Main][onCreate] app_starting=%s, startedFrom=%s",
                getIntent().getBooleanExtra(EXTRA_APP_STARTING, false), getIntent().getIntExtra(EXTRA_STARTED_FROM, 0));

        details = (TextView) findViewById(R.id.main_device_details);
        unenrollButton = (Button) findViewById(R.id.main_unenroll_button);
        unenrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unenroll();
            }
        });

        // Registered in onCreate and removed in onDestroy, so the listener stays active while the
        // activity is paused.
        messageBus.registerListener(Messages.Destinations.AGENT_CLOSE_UI, closeListener);

        // Only on first creation: after recreation the fragment manager restores the existing
        // catalog fragment, and adding another would show two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_app_catalog, new AppCatalogFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so TcStorage sees the screen as visible only while it
        // is in the foreground.
        tcStorage.setMainVisible(true);
        showDetails();
    }

    @Override
    protected void onPause() {
        tcStorage.setMainVisible(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        messageBus.unregisterListener(Messages.Destinations.AGENT_CLOSE_UI, closeListener);
        super.onDestroy();
    }

    private void showDetails() {
        // Read again on every resume, so values such as free storage and enrollment state stay
        // current. formatFileSize turns the byte counts into readable sizes.
        details.setText(getString(R.string.main_details,
                model.getIpAddress(),
                model.getManufacturer(),
                model.getModel(),
                model.getOsVersion(),
                model.getDeviceName(),
                Formatter.formatFileSize(this, model.getInternalStorageFree()),
                Formatter.formatFileSize(this, model.getInternalStorageTotal()),
                yesNo(model.isEnrolled()),
                yesNo(model.isAdminActive()),
                model.getMdmVersion(),
                model.getRcVersion(),
                model.getAgentVersion()));

        final boolean blocked = model.isUnenrollBlocked();
        // Unenroll is only possible when the device is enrolled and unenroll is not blocked; a
        // blocked device also shows a different label.
        unenrollButton.setEnabled(model.isEnrolled() && !blocked);
        unenrollButton.setText(blocked ? R.string.main_unenroll_blocked : R.string.main_unenroll);
    }

    private String yesNo(final boolean value) {
        return getString(value ? R.string.main_yes : R.string.main_no);
    }

    private void unenroll() {
        logger.info("[Main] unenrolling on the user's request");
        // The button is disabled first so that a second tap cannot start another unenroll before
        // the activity finishes.
        unenrollButton.setEnabled(false);
        // Called with false before the screen is left for enrollment.
        model.switchEnrollmentStatus(false);
        returnToEnrollment();
    }

    private void returnToEnrollment() {
        final Intent enrollment = new Intent(this, EnrollmentActivity.class);
        // With CLEAR_TOP, an EnrollmentActivity already in the task is brought forward and the
        // activities above it are closed. finish then removes this activity.
        enrollment.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(enrollment);
        finish();
    }
}
