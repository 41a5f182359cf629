/*
 * Blocks every app with a launcher activity that the settings do not allow, and later unblocks
 * what it stored as blocked. getApplicationsOnDevice lists launcher-visible packages minus
 * PREDEFINED_WHITELIST and the home apps from getNonSotiLaunchers. getPackagesToBlacklist then
 * removes the configured names, with macros resolved. apply runs only in Whitelist mode: it hands
 * each name to the subclass's blockApplication and stores the names in the settings. wipe unblocks
 * the stored names and then clears that section.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.func.collections.FIterable;
import net.quaritor.mobicontrol.util.func.functions.F;

public abstract class BaseWhiteListProcessor extends BaseProgramControlProcessor {
    // apps that are never blocked; the agent's own package is added on construction.
    protected static final Set<String> PREDEFINED_WHITELIST = new HashSet<>();
    private final Context context;

    static {
        // Settings app is always allowed.
        PREDEFINED_WHITELIST.add("com.android.settings");
    }

    private final ApplicationManager applicationManager;

    protected BaseWhiteListProcessor(ProgramControlSettings settings,
                                     Logger logger,
                                     Context context,
                                     ApplicationManager applicationManager) {
        super(settings, logger);
        this.context = context;
        this.applicationManager = applicationManager;

        // The set is static and shared by every instance of every subclass, so each construction
        // adds the same own package name again, which a HashSet ignores.
        PREDEFINED_WHITELIST.add(context.getPackageName());
    }

    private static List<ResolveInfo> getAllApplications(PackageManager pm) {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches apps with a launcher entry. An app with two
        // launcher activities yields two entries.
        Intent visibleAppFilter = new Intent(Intent.ACTION_MAIN);
        visibleAppFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(visibleAppFilter, 0);
    }

    @Override
    protected Collection<String> getPackagesToBlacklist() {
        Collection<String> allPackages = getApplicationsOnDevice();

        // Configured names become a set, so duplicates and overlapping macros collapse. For
        // example, %play% keeps both com.android.vending and com.google.android.finsky unblocked.
        // The result keeps device order and can still hold repeated names, which blockApplications
        // folds into a set.
        Set<String> whitelist = FIterable.of(getSettings().getPackageNames())
                .flatMap(resolvePackageNames())
                .toSet();

        // resulting list is all apps on device minus whitelisted apps and MC framework.
        return FIterable.of(allPackages)
                .filter(notIncludedInto(whitelist))
                .toList();
    }

    @VisibleForTesting
    Collection<String> getApplicationsOnDevice() {
        PackageManager pm = this.context.getPackageManager();

        List<ResolveInfo> installedApps = getAllApplications(pm);

        // Home apps are taken out of the block list, so no home app other than those starting with
        // the agent's package is ever blocked.
        Set<String> launchers = new HashSet<>(applicationManager.getNonSotiLaunchers());

        return FIterable.of(installedApps)
                .map(new ConvertResolveToPackages())
                .filter(new NotIncludedInto(PREDEFINED_WHITELIST))
                .filter(new NotIncludedInto(launchers))
                .toList();
    }

    @Override
    public void apply() {
        // In any other mode nothing is blocked and the stored set is left unchanged.
        if (this.getSettings().getMode() == ProgramControlMode.Whitelist) {
            // Every name is blocked before the set is stored. If blockApplication throws, nothing
            // is stored for this run.
            final Collection<String> blockedApps = blockApplications(getPackagesToBlacklist());
            this.getSettings().storeBlockedApps(blockedApps);
        }
    }

    @Override
    public void wipe() {
        // Unblocks from the stored list instead of recomputing it, so apps installed since apply
        // are untouched. The section is cleared only after every unblock call has returned.
        unblockApplications(this.getSettings().getBlockedApps());
        this.getSettings().clearBlockedSection();
    }

    /**
     * Block application.
     *
     * @param packageName package name, macros is allowed.
     */
    protected abstract void blockApplication(String packageName);

    /**
     * Unblock application.
     *
     * @param packageName package name, macros is allowed.
     */
    protected abstract void unblockApplication(String packageName);


    /**
     * Returns every name passed in, whether or not blocking changed anything, with duplicates
     * collapsed by the set.
     */
    protected Collection<String> blockApplications(Collection<String> packageNames) {
        Set<String> blocked = new HashSet<>();

        for (String packageName : packageNames) {
            blockApplication(packageName);
            blocked.add(packageName);
        }

        return blocked;
    }

    protected void unblockApplications(Collection<String> blockedApps) {
        for (String packageName : blockedApps) {
            unblockApplication(packageName);
        }
    }

    private static F<Boolean, String> notIncludedInto(Collection<String> packages) {
        return new NotIncludedInto(packages);
    }

    public ApplicationManager getApplicationManager() {
        return this.applicationManager;
    }

    /**
     * Keeps a name only when the collection does not contain it. contains uses equals, so the
     * match is case-sensitive.
     */
    private static final class NotIncludedInto extends F<Boolean, String> {
        private final Collection<String> filteredPackages;

        private NotIncludedInto(final Collection<String> filteredPackages) {
            this.filteredPackages = filteredPackages;
        }

        @Override
        public Boolean f(final String s) {
            return !filteredPackages.contains(s);
        }
    }

    private static final class ConvertResolveToPackages extends F<String, ResolveInfo> {

        @Override
        public String f(final ResolveInfo resolveInfo) {
            return resolveInfo.activityInfo.packageName;
        }
    }

    private static F<Collection<String>, String> resolvePackageNames() {
        return new F<Collection<String>, String>() {

            @Override
            public Collection<String> f(final String s) {
                return ApplicationMacroResolver.resolvePackageName(s);
            }
        };
    }
}
