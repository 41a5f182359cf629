/*
 * Hosts the enrollment screen. It injects its collaborators, hands form results to the enrollment
 * controller and forwards the activity lifecycle to both. On each resume it runs three checks in
 * turn, and each may open a dialog. The first is compatibility mode, which offers to finish or to
 * uninstall this app. The second fires when the discovery manager reports another generic package
 * and offers to uninstall it. The third is a one-time notice that the device was unenrolled by an
 * administrator. The options menu opens the event log.
 */
package net.quaritor.mobicontrol.ui.enrollment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.appcontrol.ApplicationManager;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.discovery.DiscoveryManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.ui.EventLogActivity;

public class EnrollmentActivity extends Activity implements EnrollmentFormListener {

    private static final int DEVICE_ADMIN_ACTION = 1;


    @Inject
    private Logger logger;

    @Inject
    private EnrollmentForm enrollmentForm;

    /**
     * Injected as the abstract base type; the concrete subclass comes from the injector's
     * bindings.
     */
    @Inject
    private BaseEnrollmentActivityController enrollmentController;

    @Inject
    private ApplicationManager applicationManager;

    @Inject
    private DiscoveryManager detectGenericAgent;

    @Inject
    private DeviceAdministrationManager deviceAdministrationManager;

    @Inject
    private AgentConfigurationManager agentConfigurationManager;

    @Override
    protected void onPause() {
        super.onPause();
        // Used only for logging: getRunningTasks(1) returns at most one task, and its top activity
        // is logged.
        ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(Activity.ACTIVITY_SERVICE);
        ComponentName cn = manager.getRunningTasks(1).get(0).topActivity;

        logger.debug("Enrollment Activity OnPause:" + cn.getClassName() + cn.hashCode());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are null until the injector fills them, so this must come before every use below.
        BaseApplication.getInjector().injectMembers(this);
        setContentView(R.layout.enrollment);

        // The controller gets its parent and bus listeners before the form is set up with this
        // activity as its listener.
        enrollmentController.onCreate(this);
        enrollmentForm.onCreate(this, savedInstanceState, this);

        logger.debug("[EnrollmentActivity] onCreate() Intent that started activity:" + this.getIntent().toString());
    }

    @Override
    public void finish() {
        logger.debug("[EnrollmentActivity] finish() called");
        super.finish();
    }


    @Override
    protected void onPostResume() {

        Intent intent = getIntent();
        logger.debug("[EnrollmentActivity] onPostResume() Intent that started activity:" + intent.toString());

        super.onPostResume();
        // These checks run on every resume, so their dialogs can reappear after the app returns to
        // the foreground; the unenrolled notice cannot, because its flag is deleted once shown.
        checkForCompatibilityMode();
        checkForConcurrentGenericAgent();

        checkForUnenrolledByAdmin();
    }

    private void checkForUnenrolledByAdmin() {
        if (enrollmentController.isUnEnrolledByAdmin()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this,
                            android.R.style.Theme_Translucent_NoTitleBar));
            alertBuilder.setMessage(getString(R.string.unenrolled_by_admin));
            alertBuilder.setPositiveButton(R.string.messagebox_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            alertBuilder.create().show();
            // Deleting the flag right after showing the dialog means the notice appears only once.
            enrollmentController.removeUnenrolledByAdmin();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the form keep its input across recreation; it gets that input back through
        // savedInstanceState in onCreate.
        enrollmentForm.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller stops listening on the bus, and the agent controller also closes its
        // progress dialog.
        enrollmentController.onDestroy();
    }

    // insert menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.event_log_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, but only the event log item does anything.
        if (item.getItemId() == R.id.menu_event_log) {
            startActivity(new Intent(getApplicationContext(), EventLogActivity.class));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not finish the activity unless the form does.
        enrollmentForm.onBackPressed();
    }

    @Override
    public void onValidationError(String errorMessage) {
        // Form validation errors appear as the controller's extended toast.
        enrollmentController.showError(errorMessage);
    }

    @Override
    public void onIdEnrollment(EnrollmentModel results) {
        enrollmentController.onIdEnrollment(results);
    }

    @Override
    public void onDeploymentServerEnrollment(EnrollmentModel results) {
        enrollmentController.onDeploymentServerEnrollment(results);
    }

    /**
     * The OK button just closes the dialog; the other button opens the system uninstall screen for
     * the given package through ACTION_DELETE with a package: URI.
     */
    private void showUninstallBox(final String packageName, boolean isAdmin) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(this,
                        android.R.style.Theme_Translucent_NoTitleBar));
        alertBuilder.setMessage(getString(R.string.discovery_concurrent_match));
        alertBuilder.setPositiveButton(getString(R.string.messagebox_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                });
        alertBuilder.setNegativeButton(getString(R.string.str_uninstallApp),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri packageURI = Uri.parse(String.format("package:%s", packageName));
                        Intent uninstallIntent =
                                new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivity(uninstallIntent);
                    }
                });
        alertBuilder.create().show();

    }

    private void checkForConcurrentGenericAgent() {
        String packageName = detectGenericAgent.getOtherGenericPackageName();
        // null means no other package was found, so no dialog is shown.
        if (packageName != null) {
            boolean isAdmin = deviceAdministrationManager.isAdminActive();
            showUninstallBox(packageName, isAdmin);
        }
    }

    private void checkForCompatibilityMode() {
        // Shown only in compatibility mode; choosing OK finishes the enrollment activity.
        if (agentConfigurationManager.getActive().getMdm() == Mdm.COMPATIBILITY) {
            logger.debug("Compatibility mode found, launching messagebox " + this.getClass().toString());
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this,
                            android.R.style.Theme_Translucent_NoTitleBar));
            alertBuilder.setMessage(getString(R.string.discovery_certificate_mismatch));
            alertBuilder.setPositiveButton(getString(R.string.messagebox_ok),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
            alertBuilder.setNegativeButton(getString(R.string.str_uninstallApp),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Android will not uninstall an app whose device admin is active, so
                            // admin is turned off before removal of this app's own package is
                            // requested.
                            if (deviceAdministrationManager.isAdminActive()) {
                                deviceAdministrationManager.disableAdmin();
                            }
                            Uri packageURI = Uri.parse(String.format("package:%s", getPackageName()));
                            Intent uninstallIntent =
                                    new Intent(Intent.ACTION_DELETE, packageURI);
                            startActivity(uninstallIntent);
                        }
                    });
            alertBuilder.create().show();
        }
    }
}
