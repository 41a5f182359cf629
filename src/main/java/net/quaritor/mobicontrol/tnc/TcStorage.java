/*
 * Gives typed access to T&C values in SettingsStorage, each under a section/key pair. Terms state
 * is under "Info", while the link, heading and decision time are under "Device". UI visibility
 * flags and the agent state live under "_private". Missing values fall back to defaults: 0 for the
 * two states, false for flags, an empty string for link and heading, and null or 0 for the
 * decision time. Both enums are stored as ints and converted back with TcState.of and
 * AgentTcState.fromInt.
 */
package net.quaritor.mobicontrol.tnc;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T&C Storage.
 */
public class TcStorage {

	/**
	 * Holds the int value of TcState; getState reads it with a 0 default, while isTcStateNull
	 * checks whether it exists at all.
	 */
	@VisibleForTesting
	static final StorageKey TC_STATE_KEY = StorageKey.forSectionAndKey("Info", "TCFlag");

	@VisibleForTesting
	static final StorageKey TC_LINK_KEY = StorageKey.forSectionAndKey("Device", "TCLink");
	@VisibleForTesting
	static final StorageKey TC_HEADING_KEY = StorageKey.forSectionAndKey("Device", "TCHeading");

	/**
	 * The decision time is kept twice, as formatted text and as epoch milliseconds;
	 * setDecisionTime writes both from the same Date.
	 */
	@VisibleForTesting
	static final StorageKey TC_DECISION_TIME_KEY = StorageKey.forSectionAndKey("Device", "TCDecisionDatetime");
	@VisibleForTesting
	static final StorageKey TC_DECISION_TIME_KEY_LONG = StorageKey.forSectionAndKey("Device", "TCDecisionDatetimeLong");

	/**
	 * Read by TcManager.showDialog to decide whether to launch the T&C activity when the caller
	 * does not force it.
	 */
	@VisibleForTesting
	public static final StorageKey TC_MAIN_VISIBLE = StorageKey.forSectionAndKey("_private", "TCMainVisible");

	@VisibleForTesting
	public static final StorageKey TC_AGENT_STATE = StorageKey.forSectionAndKey("_private", "TCAgentState");

	@VisibleForTesting
	static final StorageKey TC_VISIBLE = StorageKey.forSectionAndKey("_private", "TCVisible");

	/**
	 * Formats with a 24-hour clock to whole seconds, in the JVM default time zone.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private final SettingsStorage storage;

	@Inject
	public TcStorage(SettingsStorage storage) {
		Assert.notNull(storage, "storage parameter can't be null.");
		this.storage = storage;
	}

	public TcState getState(){
		// An absent value reads as 0, which is passed to TcState.of like any stored number.
		int stateValue = storage.getValue(TC_STATE_KEY).getInteger(0);
		return TcState.of(stateValue);
	}

	/**
	 * Separates "never stored" from a stored 0. Reading without a default is taken to throw
	 * IllegalStateException when absent, which leaves result true. Any stored value, 0 included,
	 * gives false.
	 */
	public boolean isTcStateNull(){
		boolean result = true;
		try {
			storage.getValue(TC_STATE_KEY).getInteger();
			result = false;
		}catch (IllegalStateException e) {}
		return result;
	}

	public void setMainVisible(boolean isVisible) {
		storage.setValue(TC_MAIN_VISIBLE, StorageValue.fromBoolean(isVisible));
	}

	public boolean isMainVisible(){
		return storage.getValue(TC_MAIN_VISIBLE).getBoolean(false);
	}

	public boolean isTcVisible() { return storage.getValue(TC_VISIBLE).getBoolean(false); }

	public void setTCVisible(boolean isVisible) {
		storage.setValue(TC_VISIBLE, StorageValue.fromBoolean(isVisible));
	}

	@Nullable
	public String getLink(){
		// An empty string is returned when no link is stored.
		return storage.getValue(TC_LINK_KEY).getString("");
	}

	@Nullable
	public String getHeading(){
		return storage.getValue(TC_HEADING_KEY).getString("");
	}

	public void setState(@NotNull TcState state) {
		storage.setValue(TC_STATE_KEY, StorageValue.fromInt(state.getValue()));
	}

	public String getDecisionTime() {
		// Returns null when no decision has been recorded, unlike the 0 default of the long form.
		return storage.getValue(TC_DECISION_TIME_KEY).getString(null);
	}

	public long getDecisionTimeLong() {
		return storage.getValue(TC_DECISION_TIME_KEY_LONG).getLong(0L);
	}

	public void setDecisionTime(@NotNull Date date) {
		storage.setValue(TC_DECISION_TIME_KEY, StorageValue.fromString(DATE_FORMAT.format(date)));
		// getTime gives milliseconds since the epoch, independent of the time zone used in the
		// text form.
		storage.setValue(TC_DECISION_TIME_KEY_LONG, StorageValue.fromLong(date.getTime()));
	}

	public AgentTcState getAgentTcState(){
		// An absent agent state reads as 0 and is converted by AgentTcState.fromInt.
		return AgentTcState.fromInt(storage.getValue(TC_AGENT_STATE).getInteger(0));
	}

	public void setAgentTcState(AgentTcState newState){
		storage.setValue(TC_AGENT_STATE, StorageValue.fromInt(newState.getIntValue()));
	}

	public boolean isTcPending(){
		TcState state = getState();
		return state == TcState.PENDING_FOR_ACCEPTANCE;
	}

	public boolean isTcAccepted(){
		// NO_TC counts as accepted, so a device with no terms is treated as settled, for example
		// in TcProcessor.shouldUpdateAgentState.
		return getState() == TcState.NO_TC || getState() == TcState.ACCEPTED;
	}
}
