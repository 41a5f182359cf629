/*
 * Keeps the launcher's URL shortcuts in step with the stored webclip policy. apply reads the ids
 * recorded by the previous run and the current policy, then sends an uninstall broadcast for each
 * recorded id no longer in the policy. It then sends an install broadcast for every policy clip
 * and records the policy ids as the new applied set. wipe uninstalls the shortcuts of the current
 * policy and clears both storage sections. Install and uninstall broadcasts both start from
 * createBasicShortcutIntent, so they carry the same label and launch intent for a given id.
 */
package net.quaritor.mobicontrol.webclips;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.FeatureProcessor;
import net.quaritor.mobicontrol.processor.FeatureProcessorException;
import net.quaritor.mobicontrol.util.FileOps;
import net.quaritor.mobicontrol.util.FileSystem;
import net.quaritor.mobicontrol.util.func.collections.FIterable;
import net.quaritor.mobicontrol.util.func.functions.F;

import org.jetbrains.annotations.NotNull;

public class WebClipProcessor implements FeatureProcessor {
	private static final float ICON_SIZE = 48; // launcher icon size in dp
	@VisibleForTesting
	static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
	@VisibleForTesting
	static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";
	@VisibleForTesting
	static final String EXTRA_DUPLICATE = "duplicate";

	private final Context context;
	private final WebClipStorage storage;
	@NotNull
	private final FileSystem fileSystem;
	private final Logger logger;

	@Override
	public void apply() throws FeatureProcessorException {
		logger.debug("[WebClipProcessor][apply] Applying webclips");

		// Ids stored by the previous apply; the loop below removes entries from this set in place,
		// so what is left are ids that have since been dropped from the policy.
		Set<WebClip.Id> appliedIds = storage.getAppliedIds();
		List<WebClip> policy = storage.getPolicy();

		// Drop ids that are still in the current policy, so that only stale ones are left
		for (WebClip clip : policy) {
			// Matching relies on how WebClip.Id defines equality; a clip whose name or URL changed
			// counts as a new id, and its old shortcut is removed as a zombie.
			if (appliedIds.contains(clip.getId())) {
				appliedIds.remove(clip.getId());
			}
		}
		// Remove what's left - zombies
		removeZombies(appliedIds);

		// Install the policy shortcuts and store current state
		installShortcuts(policy);
		// Records the ids of the whole policy, not just newly added clips, so the next apply
		// compares against the full current set; this runs after the broadcasts, which return
		// nothing, so an install the launcher ignored is still recorded as applied.
		storage.storeAppliedIds(FIterable.of(policy).map(getClipId()).toSet());
	}

	/**
	 * Mapping function for FIterable.map that turns each clip into its id.
	 */
	private static F<WebClip.Id, WebClip> getClipId() {
		return new F<WebClip.Id, WebClip>() {
			@Override
			public WebClip.Id f(final WebClip webClip) {
				return webClip.getId();
			}
		};
	}

	/**
	 * One uninstall broadcast per id; an empty set sends nothing.
	 */
	private void removeZombies(final Set<WebClip.Id> lostIds) {
		for (WebClip.Id zombieShortcut : lostIds) {
			deleteShortcut(zombieShortcut);
		}
	}

	private void installShortcuts(final Collection<WebClip> policy) {
		for (WebClip clip : policy) {
			installShortcut(clip);
		}
	}

	@VisibleForTesting
	void installShortcut(final WebClip clip) {
		// Chooses the icon in two steps: a bitmap decoded from the clip's icon path when that file
		// exists, otherwise the application's drawable icon given by resource reference.
		logger.debug("[WebClipProcessor][installShortcut] Creating shortcut %s", clip);
		Intent intent = createBasicShortcutIntent(clip.getId());
		FileOps iconFile = fileSystem.getFileOps(clip.getIconPath());

		// If custom image was specified, use it. If not - use default one
		Bitmap bmp = iconFile.exists() ? BitmapFactory.decodeFile(clip.getIconPath()) : null;
		if (bmp != null) {
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, getIconImage(bmp));
		} else {
			//Set default image, fetch it from application's drawable resources by reference:
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(context, net.quaritor.mobicontrol.common.R.drawable.icon));
		}
		// Do not allow duplicate items
		intent.putExtra(EXTRA_DUPLICATE, false);

		intent.setAction(ACTION_INSTALL_SHORTCUT);

		// Broadcast shortcut install
		context.sendBroadcast(intent);
	}

	/**
	 * Scales the bitmap so its longer side equals 48 dp in pixels, keeping the aspect ratio; only
	 * a bitmap smaller than that on both sides is returned unchanged. Example at density 2.0: the
	 * target is 96 px, and a 200x100 image gets ratio 96/200 = 0.48 and becomes 96x48.
	 */
	public Bitmap getIconImage(final Bitmap bmp) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		Bitmap resultBmp = bmp;

		float expectedSize = ICON_SIZE * context.getResources().getDisplayMetrics().density;
		// A side exactly equal to the target still goes through scaling, with a ratio of 1.0.
		if (w < expectedSize && h < expectedSize) {
			return resultBmp;
		}

		float scaleRatio = expectedSize / ((w > h) ? w : h);
		logger.debug("[WebClipProcessor][getIconImage] Scaling shortcut image factor=%s", scaleRatio);
		// The int casts truncate, so 201 * 0.4776 = 95.99 becomes 95.
		resultBmp = Bitmap.createScaledBitmap(bmp, (int) (w * scaleRatio), (int) (h * scaleRatio), true);
		return resultBmp;
	}

	@VisibleForTesting
	void deleteShortcut(final WebClip.Id shortcut) {
		logger.debug("[WebClipProcessor][deleteShortcut] Removing shortcut %s", shortcut);
		Intent intent = createBasicShortcutIntent(shortcut);
		intent.setAction(ACTION_UNINSTALL_SHORTCUT);
		context.sendBroadcast(intent);
	}

	/**
	 * The inner intent opens the id's URL with ACTION_VIEW; the outer one wraps it with the label
	 * and gets its install or uninstall action from the caller.
	 */
	private Intent createBasicShortcutIntent(final WebClip.Id shortcut) {
		// Create an intent to launch the URL
		Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
		shortcutIntent.setData(Uri.parse(shortcut.getUrl()));

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortcut.getName());
		return intent;
	}

	@Override
	public void wipe() throws FeatureProcessorException {
		logger.debug("[WebClipProcessor][wipe] Starting wipe");
		Collection<WebClip> clips = storage.getPolicy();
		for (WebClip webClip : clips) {
			deleteShortcut(webClip.getId());
		}

		storage.clearPolicy();
		storage.clearApplied();
	}

	@Inject
	public WebClipProcessor(@NotNull final Context context, @NotNull final WebClipStorage storage,
			@NotNull final FileSystem fileSystem, @NotNull final Logger logger) {
		this.context = context;
		this.storage = storage;
		this.fileSystem = fileSystem;
		this.logger = logger;
	}
}
