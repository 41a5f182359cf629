/*
 * Entry screen that waits for the application injector and then decides between enrollment and the
 * main screen. If the injector already exists it moves on at once; otherwise it shows the splash
 * layout and continues on the UI thread once the injector is delivered asynchronously. When
 * launched as ACTION_MAIN with extras, it stores the connection settings from those extras,
 * imports the root certificate and marks the device enrolled. If no configuration is present, it
 * falls back to one on external storage. It opens EnrollmentActivity unless the agent is both
 * configured and has its configuration received, and it finishes itself in both cases.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Injector;

import net.quaritor.comm.communication.settings.ConnectionSettings;
import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.DeviceAdminNotificationManager;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.agent.ConnectionInformationStorage;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.bootstrap.InjectorCallback;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.service.ServiceCommand;
import net.quaritor.mobicontrol.ui.enrollment.EnrollmentActivity;

public class SplashActivity extends Activity {
    @Inject
    private ConnectionSettings connectionSettings;
    @Inject
    private MessageBus messageBus;
    @Inject
    private AgentManager agentManager;
    @Inject
    private ConnectionInformationStorage connectionInformationStorage;

    @Inject
    private DeviceAdminNotificationManager deviceAdminNotificationManager;
    @Inject
    private AgentConfigurationManager agentConfigurationManager;

    /**
     * Both are read from intent extras, with 0 when a key is missing; agentStartedFrom is passed
     * on to Main.
     */
    private int agentUpgraded;
    private int agentStartedFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("soti", "[ui][SplashActivity][onCreate] - start");
        super.onCreate(savedInstanceState);
        // Zero for both animations, here and in onStop and navigateForward, so the splash appears
        // and goes with no transition.
        overridePendingTransition(0, 0);

        // The layout is set only when waiting is needed; with a ready injector the activity
        // forwards without showing anything.
        if (BaseApplication.hasInjector()) {
            navigateForward();
        } else {
            initializeState();
        }
        Log.d("soti", "[ui][SplashActivity][onCreate] - end");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("soti", "[ui][SplashActivity][onStop] - start");
        overridePendingTransition(0, 0);
        Log.d("soti", "[ui][SplashActivity][onStop] - end");
    }

    private void initializeState() {
        Log.d("soti", "[ui][SplashActivity] initializeState");
        setContentView(R.layout.splash);
        BaseApplication.getInjectorAsync(new InjectorCallback() {
            @Override
            public void onInjector(Injector injector) {
                onInjectorReady();
            }
        });
    }

    private void onInjectorReady() {
        // The injector callback is not guaranteed to come on the main thread, so navigation, which
        // starts activities, is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                navigateForward();
            }
        });
    }

    private void navigateForward() {
        Log.d("soti", "[ui][SplashActivity] navigate start");

        overridePendingTransition(0, 0);

        // Must run before any injected field below is used; when this method is called, the
        // injector exists on both paths.
        BaseApplication.getInjector().injectMembers(this);

        Intent intent = getIntent();
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {

            // An ACTION_MAIN intent without extras skips this whole block and relies on any
            // configuration already saved.
            if (intent.getExtras() != null) {
                agentStartedFrom = intent.getIntExtra("startedFrom", 0);
                agentUpgraded = intent.getIntExtra("agentUpgraded", 0);

                // startedFrom == 1: launched by the installer; agentUpgraded == 1: launched after an upgrade
                if (agentStartedFrom == 1) {
                    Log.d("soti",
                            "[SplashActivity][navigateForward]Agent started by the Installer"); //$NON-NLS-1$
                    messageBus.sendMessageSilently(Message.forDestination("net.quaritor.mobicontrol.admin.ENABLE_SILENT"));
                }
                else if (agentUpgraded == 1) {
                    Log.d("soti",
                            "[SplashActivity][navigateForward]Agent started by the Upgrade (but not from Installer !)"); //$NON-NLS-1$
                    ApiConfiguration apiConfig = agentConfigurationManager.getActive();

                    // Generic flavor: add a pending action reminding the user that
                    // device administration should be enabled for the agent
                    if (apiConfig.getMdm() == Mdm.NONE) {
                        Log.d("soti",
                                "[SplashActivity][navigateForward]Generic agent: adding DeviceAdmin pending action"); //$NON-NLS-1$
                        deviceAdminNotificationManager.addNotification();
                    }
                }

                // Saved before the configuration checks below, so isConfigured can see settings
                // that came with this launch.
                connectionInformationStorage.storeConnectionSettings(intent.getExtras());

                // import the server root certificate from the database
                agentManager.importRootCertFromDatabase();
                connectionSettings.setEnrolled(true);

                // Configured and received are separate flags; both must be true for the
                // main-screen branch below.
                if (agentManager.isConfigured()) {
                    agentManager.setConfigReceived(true);
                }

            }

        }

        // Fall back to a configuration stored on external storage
        if (!agentManager.isConfigured()) {
            agentManager.loadConfigurationFromExternalStorage();
            if (agentManager.isConfigured()) {
                agentManager.setConfigReceived(true);
            }
        }

        // For example, a configuration loaded with configReceived still false goes to enrollment
        // even though isConfigured is true.
        if (!agentManager.isConfigured() || !agentManager.isConfigReceived()) {
            Log.d("soti", "[SplashActivity] launching EnrollmentActivity");
            Intent enrollmentIntent = new Intent(this, EnrollmentActivity.class);
            enrollmentIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // CLEAR_TOP removes any activities above an existing EnrollmentActivity in the task.
            enrollmentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(enrollmentIntent);
        }
        else {
            Log.d("soti", "[SplashActivity] launching MainActivity. " + " isConfigured: " + agentManager.isConfigured() + " isConfigReceived: "
                    + agentManager.isConfigReceived());
            connectionSettings.setEnrolled(true);
            // Requests the service connection before Main starts.
            messageBus.sendMessageSilently(ServiceCommand.CONNECT_SILENT.asMessage());
            startMainActivity();
        }

        // Called on both branches, so the splash never stays in the back stack.
        finish();

    }

    private void startMainActivity() {
        Intent i = new Intent(getApplicationContext(), Main.class);
        // Marks the launch as a fresh start for Main, together with the startedFrom value read
        // earlier.
        i.putExtra("app_starting", true);
        i.putExtra("startedFrom", agentStartedFrom);
        startActivity(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
