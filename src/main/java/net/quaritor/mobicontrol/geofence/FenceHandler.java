/*
 * Runs the scripts and server alerts tied to a fence when a location update makes the device enter
 * or leave it. Each update goes through the fence's own state check. Only ENTER and EXIT reach the
 * rules, and each rule fires only for its own direction.
 */
package net.quaritor.mobicontrol.geofence;

import android.location.Location;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.script.ScriptFile;
import net.quaritor.mobicontrol.script.ScriptFileExecutor;
import net.quaritor.mobicontrol.util.Environment;

public class FenceHandler {
	private final ScriptFileExecutor scriptFileExecutor;
	private final Environment environment;
	private final GeofenceEventNotifier dsEventNotifier;

	@Inject
	public FenceHandler(final @ScriptFile ScriptFileExecutor scriptFileExecutor, final Environment environment,
			final GeofenceEventNotifier dsEventNotifier) {
		this.scriptFileExecutor = scriptFileExecutor;
		this.environment = environment;
		this.dsEventNotifier = dsEventNotifier;
	}

	/**
	 * Synchronized because checkDeviceLocationUpdate reads and changes the fence's inside flag;
	 * concurrent updates through this handler could otherwise both report the same transition.
	 */
	public synchronized void handleLocationChangeForFence(final Location newLocation, final Fence fence) {
		final int change = fence.checkDeviceLocationUpdate(newLocation);
		if ((Fence.ENTER == change) || (Fence.EXIT == change)) {
			processAttachedRules(newLocation, fence, Fence.EXIT == change);
		}
	}

	private void processAttachedRules(final Location location, final Fence fence, final boolean isExit) {
		final List<GeofenceRule> rules = fence.getRules();
		for (final GeofenceRule rule : rules) {
			if (rule.isEventOnExit() == isExit) {
				scriptFileExecutor.executeFromScriptFolder(environment.getRealPath(rule.getScriptFileName()));
				// The script runs before the alert is sent, once per matching rule.
				notifyDs(Geolocation.fromNative(location), rule);
			}
		}
	}

	private void notifyDs(final Geolocation location, final GeofenceRule rule) {
		final GeofenceAlert data = GeofenceAlert.fromLocationAndRule(location, rule);
		dsEventNotifier.notifyServer(data);
	}
}
