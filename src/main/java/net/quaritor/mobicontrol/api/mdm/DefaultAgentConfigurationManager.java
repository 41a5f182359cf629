/*
 * Picks the MDM and remote-control APIs the agent runs with, once, in the constructor. The agent's
 * package name yields a suffix that chooses how vendor and MDM are found. A generic agent gets no
 * MDM, a debug agent scans every detector, an agent without the system signature gets
 * compatibility mode, and otherwise the detector whose vendor name matches is used. Detection
 * fills the mutable vendor, mdm and compatibleMdms fields, from which the compatible-API list and
 * the default active configuration are built. Choices saved by enforceMdm and enforceRc in shared
 * preferences take priority over detection, but only at the next construction, since the active
 * values are final.
 */
package net.quaritor.mobicontrol.api.mdm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.ApplicationSignature;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.EnterpriseAgentSupportedRcDetector;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.RcApi;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Default implementation for agent configuration manager.
 * </p>
 * <p>
 * The logic implemented by every instance of this class is to detect best
 * compatible MDM API for the given system from the list of API supported by the
 * current agent. It will detect MDM API based on current agent's package name.
 * It will try to match it to one of known MDM API's. For those packages that
 * carry "debug" suffix, it will <i>look</i> for known MDM API's and in
 * the case it finds any 3rd party API it will use it.
 * </p>
 */
@VisibleForTesting
public class DefaultAgentConfigurationManager implements AgentConfigurationManager {

    /**
     * Android API levels, used to map the running SDK to an enterprise MDM version and as the
     * platform default when reading stored settings.
     */
    private static final int FROYO = 8, GINGERBREAD = 9, GINGERBREAD_MR1 = 10,
            HONEYCOMB = 11, HONEYCOMB_MR1 = 12, HONEYCOMB_MR2 = 13,
            ICE_CREAM_SANDWICH = 14, ICE_CREAM_SANDWICH_MR1 = 15;

    /**
     * Detection results, reset and then filled by createAgentConfigurations during construction.
     * compatibleMdms stays null when no branch assigns a set, and createCompatibleApiList allows
     * for that.
     */
    private Vendor vendor;
    private Mdm mdm;
    private Set<Mdm> compatibleMdms;

    private final Context context;
    private final List<ApiConfiguration> compatibleApis;
    private final List<RcApi> supportedRcApiList;
    private final ApiConfiguration activeMdm;
    private final RcApi activeRc;
    private final ApplicationSignature applicationSignature;
    /**
     * Whether the app shares the system signature. It is computed before any detection because
     * both the remote-control setup and the choice of configuration branch depend on it.
     */
    private final boolean properCertificate;
    private List<OemMdmDetector> vendorMdmDetectors;

    @VisibleForTesting
    static final String PACKAGE_NAME_PREFIX = "net.quaritor.mobicontrol";
    @VisibleForTesting
    static final String GENERIC_AGENT_SUFFIX = "";
    @VisibleForTesting
    static final String VENDOR_NAME = "vendor";
    @VisibleForTesting
    static final String MDM_NAME = "mdm";
    @VisibleForTesting
    static final String PLATFORM_NAME = "platform";
    @VisibleForTesting
    static final String SIGNATURE_NAME = "signature";
    /**
     * Name of the private shared-preferences file. VENDOR_NAME, MDM_NAME, PLATFORM_NAME and
     * SIGNATURE_NAME are its keys for the enforced MDM, and the literal key "rc" holds the
     * enforced remote control.
     */
    @VisibleForTesting
    static final String PROF_NAME = "app";
    private static final String DEBUG_AGENT_SUFFIX = "debug";

    public DefaultAgentConfigurationManager(final Context context, final List<OemMdmDetector> vendorMdmDetectors, final ApplicationSignature applicationSignature, EnterpriseAgentSupportedRcDetector
            enterpriseAgentSupportedRcDetector) {
        this.context = context;
        this.vendorMdmDetectors = vendorMdmDetectors;
        this.applicationSignature = applicationSignature;

        properCertificate = detectProperCertSignature(this.applicationSignature);

        // A signed agent offers whatever remote controls the detector reports and prefers a saved
        // choice over the best one for the running SDK. An unsigned agent is limited to
        // RcApi.NONE.
        if (properCertificate) {
            supportedRcApiList = enterpriseAgentSupportedRcDetector.getCompatibleRemoteControlApiList();

            RcApi candidateRc = readRcFromSettings();
            if (candidateRc == null) {
                candidateRc = enterpriseAgentSupportedRcDetector.getBestRemoteControlApi(Build.VERSION.SDK_INT);
            }

            activeRc = candidateRc;
        } else {
            supportedRcApiList = new ArrayList<>();
            supportedRcApiList.add(RcApi.NONE);

            activeRc = RcApi.NONE;
        }

        // Order matters: detection must fill vendor, mdm and compatibleMdms before the API list
        // and the fallback configuration read them.
        createAgentConfigurations();
        compatibleApis = createCompatibleApiList();

        // A configuration saved by enforceMdm wins; the detected one becomes active only when
        // nothing has been saved yet.
        ApiConfiguration candidate = readMdmFromSettings();
        if (candidate == null) {
            candidate = getApiConfiguration();
        }

        activeMdm = candidate;
    }

    @Override
    public List<ApiConfiguration> getCompatibleApis() {
        // Read-only views, so callers cannot alter the lists fixed at construction.
        return Collections.unmodifiableList(compatibleApis);
    }

    @Override
    public List<RcApi> getCompatibleRemoteControls() {
        return Collections.unmodifiableList(supportedRcApiList);
    }

    /**
     * Stores the choice for a later construction only; getActive keeps returning the value fixed
     * by this instance's constructor. commit writes synchronously.
     */
    @Override
    public void enforceMdm(@NotNull ApiConfiguration apiConfiguration) {
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();

        editor.putString(MDM_NAME, apiConfiguration.getMdm().name());
        editor.putString(VENDOR_NAME, apiConfiguration.getVendor().name());
        editor.putInt(PLATFORM_NAME, apiConfiguration.getSdkVersion());
        editor.putBoolean(SIGNATURE_NAME, apiConfiguration.isSigned());
        editor.commit();
    }

    /**
     * As with enforceMdm, the saved value is read back only by a later constructor, through
     * readRcFromSettings.
     */
    @Override
    public void enforceRc(@NotNull RcApi remoteControlConfiguration) {
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        editor.putString("rc", remoteControlConfiguration.name());
        editor.commit();
    }

    @Override
    public ApiConfiguration getActive() {
        return activeMdm;
    }

    @Override
    public RcApi getActiveRemoteControl() {
        return activeRc;
    }

    private static boolean detectProperCertSignature(ApplicationSignature applicationSignature) {
        return applicationSignature.matchesSystemSignature();
    }

    private void createAgentConfigurations() {
        // Starting from GENERIC and NONE means any branch that finds nothing leaves a generic
        // agent with no MDM.
        vendor = Vendor.GENERIC;
        mdm = Mdm.NONE;

        final String packageSuffix = getPackageSuffix(context.getPackageName());

        if (packageSuffix.equals(GENERIC_AGENT_SUFFIX)) {
            getGenericConfigurations();
        } else if (packageSuffix.equals(DEBUG_AGENT_SUFFIX)) {
            getAllPossibleConfigurations();
        } else if (!properCertificate) {
            getCompatibilityConfiguration();
        } else {
            getVendorConfigurations(packageSuffix);
        }
        Log.d("soti", "[DefaultAgentConfigurationManager] package suffix:" + packageSuffix);

        // if platform certificate is installed but no vendor(mdm) provided then assume Enterprise MDM
        if (mdm == Mdm.NONE && applicationSignature.matchesSystemSignature()) {
            // For example, a signed agent whose branch found no MDM, running on SDK 15, ends up
            // with ENTERPRISE_40.
            mdm = convertSdkVersionToMdmVersion(Build.VERSION.SDK_INT);
        }
    }

    /**
     * Only the first detector whose vendor name equals the suffix, ignoring case, is consulted,
     * and the loop stops after it whether or not detection succeeds. The fields are assigned only
     * after getVendor and getMdm both return, so an MdmNotFoundException leaves GENERIC and NONE
     * in place.
     */
    private void getVendorConfigurations(String packageSuffix) {
        for (final OemMdmDetector detector : vendorMdmDetectors) {
            if (!packageSuffix.toLowerCase().equals(detector.getVendorName().toLowerCase())) {
                continue;
            }

            try {
                final Vendor result = detector.getVendor();
                mdm = detector.getMdm();
                vendor = result;
                compatibleMdms = detector.getSupportedMdms();
            } catch (final MdmNotFoundException e) {
            }
            break;
        }
    }

    private void getGenericConfigurations() {
        compatibleMdms = EnumSet.copyOf(Arrays.asList(Mdm.NONE));
    }

    /**
     * Used for debug packages. It takes the first detector that reports a non-GENERIC vendor
     * without throwing and skips the ones that fail. Without the system signature every detector
     * is skipped and the defaults stay.
     */
    private void getAllPossibleConfigurations() {
        for (final OemMdmDetector detector : vendorMdmDetectors) {
            try {
                final Vendor result = detector.getVendor();

                if (!properCertificate || result == Vendor.GENERIC) {
                    continue;
                }

                mdm = detector.getMdm();
                vendor = result;
                compatibleMdms = detector.getSupportedMdms();
            } catch (final MdmNotFoundException e) {
                continue;
            }
            break;
        }
    }

    /**
     * Sets both the supported set and the active MDM to COMPATIBILITY.
     */
    public void getCompatibilityConfiguration() {
        compatibleMdms = EnumSet.copyOf(Arrays.asList(Mdm.COMPATIBILITY));
        mdm = Mdm.COMPATIBILITY;
    }

    /**
     * For example, "net.quaritor.mobicontrol" gives "", "net.quaritor.mobicontrol.lg" gives "lg", and a
     * package with any other prefix gives "debug".
     */
    private String getPackageSuffix(final String packageName) {
        Assert.notNull(packageName);

        if (!packageName.startsWith(PACKAGE_NAME_PREFIX)) {
            return DEBUG_AGENT_SUFFIX;
        }

        // For example, the prefix followed by ".debug" gives "debug", the same result as a package
        // with a different prefix. The prefix followed by only "." gives an empty suffix, so that
        // agent is treated as generic.
        if (packageName.length() > PACKAGE_NAME_PREFIX.length()) {
            // skip the separator following the prefix
            return packageName.substring(PACKAGE_NAME_PREFIX.length() + 1);
        }

        return GENERIC_AGENT_SUFFIX;
    }

    /**
     * Entries come in a fixed order. First comes one entry per supported MDM for the chosen
     * vendor. Next, when the app is signed, comes the generic enterprise MDM for the running SDK.
     * Last comes an unsigned generic NONE entry, which is always added, so the list is never
     * empty.
     */
    private List<ApiConfiguration> createCompatibleApiList() {
        final List<ApiConfiguration> result = new ArrayList<>();

        if (compatibleMdms != null) {
            for (final Mdm mdm : compatibleMdms) {
                final ApiConfiguration apiConfiguration =
                        new ApiConfiguration(vendor, mdm, Build.VERSION.SDK_INT, applicationSignature.matchesSystemSignature());
                result.add(apiConfiguration);
            }
        }

        if (applicationSignature.matchesSystemSignature()) {
            result.add(new ApiConfiguration(Vendor.GENERIC, convertSdkVersionToMdmVersion(Build.VERSION.SDK_INT), Build.VERSION.SDK_INT, true));
        }

        result.add(new ApiConfiguration(Vendor.GENERIC, Mdm.NONE, Build.VERSION.SDK_INT, false));

        return result;
    }

    /**
     * Maps an API level to an enterprise MDM version. Levels below 8 give NONE and levels from 16
     * up fall to ENTERPRISE_41; for example, 12 gives ENTERPRISE_30.
     */
    private Mdm convertSdkVersionToMdmVersion(int sdkInt) {
        final Mdm mdm;

        if (sdkInt < FROYO) {         // below api level 8
            mdm = Mdm.NONE;
        } else {
            switch (sdkInt) {
                case FROYO:            // api level 8     Android 2.2
                    mdm = Mdm.ENTERPRISE_22;
                    break;
                case GINGERBREAD:           // api level 9     Android 2.3
                case GINGERBREAD_MR1:       // api level 10    Android 2.3.3
                    mdm = Mdm.ENTERPRISE_23;
                    break;
                case HONEYCOMB:             // api level 11    Android 3.0
                case HONEYCOMB_MR1:         // api level 12    Android 3.1
                case HONEYCOMB_MR2:         // api level 13    Android 3.2
                    mdm = Mdm.ENTERPRISE_30;
                    break;
                case ICE_CREAM_SANDWICH:    //api level 14     Android 4.0
                case ICE_CREAM_SANDWICH_MR1://api level 15     Android 4.0.3
                    mdm = Mdm.ENTERPRISE_40;
                    break;
                default:
                    mdm = Mdm.ENTERPRISE_41;
            }
        }

        return mdm;
    }

    /**
     * Rebuilds the configuration saved by enforceMdm. Both names must be present; a missing
     * platform reads as 8 and a missing signature flag as false. Enum.valueOf throws
     * IllegalArgumentException if a stored name matches no constant.
     */
    private ApiConfiguration readMdmFromSettings() {
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        final String mdmApi = pref.getString(MDM_NAME, null);
        final String vendorPref = pref.getString(VENDOR_NAME, null);
        final int platformPref = pref.getInt(PLATFORM_NAME, FROYO);
        final boolean signaturePref = pref.getBoolean(SIGNATURE_NAME, false);

        ApiConfiguration configuration = null;

		/*
		 * if mdmApi is not present in preferences then we assume this is the
		 * first run of the application and no configuration is returned.
		 */
        if (mdmApi != null && vendorPref != null) {
            final Vendor vendorE = Vendor.valueOf(vendorPref);
            final Mdm mdmApiE = Mdm.valueOf(mdmApi);
            configuration = new ApiConfiguration(vendorE, mdmApiE, platformPref, signaturePref);
        }

        return configuration;
    }

    /**
     * Returns the remote control saved by enforceRc, or null when none was saved. A stored name
     * that matches no constant makes valueOf throw.
     */
    private RcApi readRcFromSettings() {
        final SharedPreferences pref = context.getSharedPreferences(PROF_NAME, Context.MODE_PRIVATE);
        final String rcPref = pref.getString("rc", null);

        return rcPref != null ? RcApi.valueOf(rcPref) : null;
    }

    /**
     * Built fresh from the current vendor and mdm fields on each call; the constructor uses it as
     * the default when nothing is saved.
     */
    public ApiConfiguration getApiConfiguration() {
        return new ApiConfiguration(vendor, mdm, Build.VERSION.SDK_INT, applicationSignature.matchesSystemSignature());
    }
}
