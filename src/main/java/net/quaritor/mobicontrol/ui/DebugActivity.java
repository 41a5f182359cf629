/*
 * Builds a debug screen that shows the injected agent package name and lets the user choose which
 * MDM API and remote-control implementation to enforce before the application restarts, plus an SD
 * card chooser. The View-taking public methods uninstall the app, open DatabaseActivity, or clear
 * stored data. onCreate sets the layout and injects members before any view lookup or field use,
 * because the text view, spinners and handlers depend on both. Clearing data first sends a
 * rollback message on the bus, then resets the agent configuration and empties the content library
 * table; if any step throws, the remaining steps are skipped and a toast is shown.
 */
package net.quaritor.mobicontrol.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.agent.Agent;
import net.quaritor.mobicontrol.agent.AgentManager;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.common.R;
import net.quaritor.mobicontrol.contentmanagement.ContentLibraryStorage;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.sdcard.SdCardManager;

public class DebugActivity extends Activity
{
	private static final String	PACKAGE_STRING_PREFIX	= "Package: ";
	
	@Inject
	@Admin
	private ComponentName componentName;
	
	@Inject
	private DeviceAdministrationManager deviceAdministrationManager;
	
	@Inject
	private AgentManager agentManager;

	/**
	 * Injected agent package name, displayed after the "Package: " prefix in onCreate.
	 */
	@Inject
    @Agent
	private String packageNameString;
	
	@Inject
	private Logger logger;
		
	@Inject
	private MessageBus messageBus;
	
	@Inject
	private ContentLibraryStorage storage;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug);
        
        // The @Inject fields stay null until this call, so it must run before the package name is
        // shown and before the SD card adapter receives the logger.
        BaseApplication.getInjector().injectMembers(this);
                        
        TextView packageName = (TextView)findViewById(R.id.debug_package_name);
        packageName.setText(PACKAGE_STRING_PREFIX + packageNameString);
        
        createApiSwitchImplementations();
        createSdCardSpinnerAdapter();
    }
    
    private void createApiSwitchImplementations() {
    	final Spinner mdmSpinner = (Spinner) findViewById(R.id.mdm_spinner);
    	final Spinner rcSpinner = (Spinner) findViewById(R.id.rc_spinner);
    	
    	// This instance is captured by the switch button's listener, so enforcing uses the same
    	// manager that supplied the lists.
    	final AgentConfigurationManager supportedApi = BaseApplication.getInjector().getInstance(AgentConfigurationManager.class);
    	final List<RcApi> rcConfigurations = supportedApi.getCompatibleRemoteControls();
    	final List<ApiConfiguration> apiConfigurations = supportedApi.getCompatibleApis();

        populateApiSpinner(apiConfigurations, mdmSpinner);
        populateRcSpinner(rcConfigurations, rcSpinner);
    	
        // The initial MDM selection is the active configuration's position within the compatible
        // list; the RC spinner keeps its default position.
        final int currentIndex = apiConfigurations.indexOf(supportedApi.getActive());
        mdmSpinner.setSelection(currentIndex);
        
        final Button btn = (Button) findViewById(R.id.btnSwitch);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button first stops a second tap from running the
				// enforce-and-restart sequence again.
				btn.setEnabled(false);
				
				// The casts depend on the adapters returning ApiConfiguration and RcApi items from
				// getSelectedItem.
				final ApiConfiguration deviceApiConfiguration = (ApiConfiguration)mdmSpinner.getSelectedItem();
				supportedApi.enforceMdm(deviceApiConfiguration);
				
				final RcApi rcConfiguration = (RcApi)rcSpinner.getSelectedItem();
				supportedApi.enforceRc(rcConfiguration);
				
				// Runs only after both enforce calls, so both selections are recorded before the
				// restart.
				BaseApplication.rollbackAndRestart();
			}
        });
    }
    
    private void populateApiSpinner(List<ApiConfiguration> devApiConfigurations, Spinner spinner) {
    	MdmSpinnerAdapter sa = new MdmSpinnerAdapter(
                this, devApiConfigurations, R.layout.spinner_item);
        spinner.setAdapter(sa);
    }

    private void populateRcSpinner(List<RcApi> devRcConfigurations, Spinner spinner) {
        SpinnerAdapter sa = new RcSpinnerAdapter(
                this, devRcConfigurations, R.layout.spinner_item);
        spinner.setAdapter(sa);
    }
    
    private void createSdCardSpinnerAdapter() {
    	SdCardManager sdCardManager = BaseApplication.getInjector().getInstance(SdCardManager.class);
    	// A missing manager is only logged; the adapter is still built and receives the null
    	// manager.
    	if (sdCardManager == null) {
    		logger.error("Could not check SD card, couldn't find manager");
    	}
    	
    	final Spinner spinnerSDCard = (Spinner) findViewById(R.id.spinnerSDCard);
    	// The adapter gets view ids for the spinner and the switch, not the views.
    	SpinnerAdapter sa = new SdCardSpinnerAdapter(this, R.id.spinnerSDCard, R.id.sdCardSwitch, sdCardManager, logger);
    	spinnerSDCard.setAdapter(sa);
    }
    
	public void uninstallClick(View src) {
		// An active device administrator cannot be uninstalled, so admin rights are dropped before
		// the system uninstall screen is requested.
		if (deviceAdministrationManager.isAdminActive()) {
			deviceAdministrationManager.disableAdmin();
		}
        // Builds a "package:" URI for this app's own package, which ACTION_DELETE uses to open the
        // system uninstall prompt.
        Uri packageURI = Uri.parse(String.format("package:%s", getPackageName()));
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);			
	}
    
	public void startStatusActivity(View src) {
		startActivity(new Intent(DebugActivity.this, DatabaseActivity.class));
	}
	
	/**
	 * The order matters: if sending the rollback throws, neither the configuration reset nor the
	 * table cleanup runs, so stored data is not wiped while policies remain applied.
	 */
	public void clearDatabaseClick(View src) {
        try {
			// Demand a rollback
			messageBus.sendMessage(Message.forDestinationAndAction("net.quaritor.mobicontrol.feature", "rollback"));
			agentManager.resetConfiguration();
			storage.cleanTable();
		} catch (Exception e) {
			logger.error("Could not rollback applied policies", e);
			Toast.makeText(this, "Could not rollback applied policies, clearing DB would render device useless. Aborting", Toast.LENGTH_LONG).show();
		}
	}
}
