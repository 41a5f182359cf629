package net.quaritor.mobicontrol.dialog;

import com.google.inject.AbstractModule;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.ui.models.BaseDeviceDetailsModel;
import net.quaritor.mobicontrol.ui.models.DeviceConfigurationModel;

/**
 * Binds the models behind the agent's screens and dialogs.
 */
@Id("dialog")
public class DialogModule extends AbstractModule {

    @Override
    protected void configure() {
        // The main screen shows the device details and offers unenrollment through this model.
        bind(DeviceConfigurationModel.class).to(BaseDeviceDetailsModel.class);
    }
}
