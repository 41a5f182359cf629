/*
 * Persists webclip data in SettingsStorage in two sections. The policy section holds a Count key
 * and indexed Name, Url and Icon keys for each clip. The applied section holds indexed "id" keys,
 * each an id in string form. WebClipProcessor reads both during apply, rewrites the applied
 * section afterwards, and clears both on wipe.
 */
package net.quaritor.mobicontrol.webclips;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.SettingsStorageSection;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Environment;
import net.quaritor.mobicontrol.util.func.collections.FIterable;
import net.quaritor.mobicontrol.util.func.functions.F;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class, for containing SettingsStorage logic for webclips
 */
public class WebClipStorage {

	@VisibleForTesting
	static final String APPLIED_SECTION = "Webclips_State";
	@VisibleForTesting
	static final String SECTION = "Webclips";
	@VisibleForTesting
	static final StorageKey KEY_COUNT = StorageKey.forSectionAndKey(SECTION, "Count");
	@VisibleForTesting
	static final StorageKey KEY_NAME = StorageKey.forSectionAndKey(SECTION, "Name");
	@VisibleForTesting
	static final StorageKey KEY_URL = StorageKey.forSectionAndKey(SECTION, "Url");
	@VisibleForTesting
	static final StorageKey KEY_ICON = StorageKey.forSectionAndKey(SECTION, "Icon");
	private final SettingsStorage storage;
	private final Environment environment;

	@Inject
	public WebClipStorage(@NotNull final SettingsStorage storage, @NotNull final Environment environment) {
		this.storage = storage;
		this.environment = environment;
	}

	public void clearPolicy() {
		storage.deleteSection(SECTION);
	}

	public void clearApplied() {
		storage.deleteSection(APPLIED_SECTION);
	}

	public List<WebClip> getPolicy() {
		// A missing Count reads as 0 and gives an empty list; a missing Name, Url or Icon at an
		// index reads as "".
		int count = storage.getValue(KEY_COUNT).getInteger(0);
		List<WebClip> result = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			// With Count=2 this reads indices 0 and 1; only the icon value goes through
			// environment.getRealPath before it reaches WebClip.
			result.add(new WebClip(storage.getValue(KEY_NAME.at(index)).getString(""),
					storage.getValue(KEY_URL.at(index)).getString(""),
					environment.getRealPath(storage.getValue(KEY_ICON.at(index)).getString(""))));
		}
		return result;
	}

	public Set<WebClip.Id> getAppliedIds() {
		SettingsStorageSection section = storage.getSection(APPLIED_SECTION);
		// Takes every value in the applied section whatever its key, and turns each string back
		// into a WebClip.Id.
		return FIterable.of(section.values()).map(convertIdFromSection()).toSet();
	}

	public void storeAppliedIds(final Set<WebClip.Id> ids) {
		// The section is cleared first so that no old entries remain: storing 2 ids after 3 would
		// otherwise leave the third old id at index 2.
		clearApplied();
		int index = 0;
		for (WebClip.Id id : ids) {
			// Indices follow the set's iteration order; the id is saved through toString and read
			// back by convertIdFromSection with new WebClip.Id(String), so the two forms must
			// match.
			storage.setValue(StorageKey.forSectionKeyIndex(APPLIED_SECTION, "id", index++), StorageValue.fromString(id.toString()));
		}
	}

	private static F<WebClip.Id, StorageValue> convertIdFromSection() {
		return new F<WebClip.Id, StorageValue>() {
			@Override
			public WebClip.Id f(final StorageValue storageValue) {
				return new WebClip.Id(storageValue.getString());
			}
		};
	}
}
