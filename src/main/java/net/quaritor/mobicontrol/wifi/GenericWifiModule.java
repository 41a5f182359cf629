/*
 * Guice module registered under id "wifi" that binds WiFiManager to GenericWiFiManager and
 * FeatureProcessor to WiFiProcessor, each as a singleton shared by every injection within the
 * injector.
 */
package net.quaritor.mobicontrol.wifi;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.Id;
import net.quaritor.mobicontrol.processor.FeatureProcessor;

@Id("wifi")
public class GenericWifiModule extends AbstractModule {
	@Override
	protected void configure() {
		bind(WiFiManager.class).to(GenericWiFiManager.class).in(Singleton.class);
		bind(FeatureProcessor.class).to(WiFiProcessor.class).in(Singleton.class);
	}
}
