/*
 * Reports which management API and remote-control implementation are active, as "SupportedApis" in
 * the form "<api>,<rcId>". The API part is GENERIC for an unsigned generic configuration, an
 * enterprise MDM id picked from the SDK level for a signed generic one, and the configuration's
 * own MDM id otherwise.
 */
package net.quaritor.mobicontrol.snapshot;

import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.api.AgentConfigurationManager;
import net.quaritor.mobicontrol.api.ApiConfiguration;
import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;
import net.quaritor.mobicontrol.device.AndroidPlatform;
import net.quaritor.mobicontrol.util.KeyValueString;

public class SupportedApiItem implements SnapshotItem {
    public static final String NAME = "SupportedApis";

    private final AgentConfigurationManager agentSupportedApiManager;

    @Inject
    SupportedApiItem(AgentConfigurationManager agentSupportedApiManager) {
        this.agentSupportedApiManager = agentSupportedApiManager;
    }

    @Override
    public void add(KeyValueString snapshot) {
        ApiConfiguration activeApi = agentSupportedApiManager.getActive();

        StringBuilder value = new StringBuilder();
        // For example, a non-generic vendor with MDM id X and remote-control id Y yields "X,Y".
        if (activeApi.getVendor() == Vendor.GENERIC && !activeApi.isSigned()) {
            value.append(Vendor.GENERIC.name());
        } else {
            if (activeApi.getVendor() == Vendor.GENERIC) {
                // signed generic configuration: report the enterprise MDM id matching the SDK level
                addEnterprisePlatform(value, activeApi.getSdkVersion());
            } else {
                value.append(activeApi.getMdm().getMdmId());
            }
        }

        // The comma and the remote-control id are always appended, even when the API part is
        // empty.
        value.append(',').append(agentSupportedApiManager.getActiveRemoteControl().getRcId());

        String val = value.toString();
        if (!TextUtils.isEmpty(val)) {
            Log.d("SnapshotAPIItem", "adding API item:"+val);
            snapshot.addString(NAME, val);
        }
    }

    /**
     * Maps the SDK level onto ranges: FROYO exactly, GINGERBREAD to GINGERBREAD_MR1, HONEYCOMB to
     * HONEYCOMB_MR2, ICE_CREAM_SANDWICH to ICE_CREAM_SANDWICH_MR1, and JELLY_BEAN and above. A
     * level in none of these ranges appends nothing, so the value starts with the comma.
     */
    private static void addEnterprisePlatform(StringBuilder value, int platformId) {
        if (platformId == AndroidPlatform.FROYO.getSdkVersion()) {
            value.append(Mdm.ENTERPRISE_22.getMdmId());
        } else if (AndroidPlatform.GINGERBREAD.getSdkVersion() <= platformId &&
            platformId <= AndroidPlatform.GINGERBREAD_MR1.getSdkVersion()) {
            value.append(Mdm.ENTERPRISE_23.getMdmId());
        } else if (AndroidPlatform.HONEYCOMB.getSdkVersion() <= platformId &&
            platformId <= AndroidPlatform.HONEYCOMB_MR2.getSdkVersion()) {
            value.append(Mdm.ENTERPRISE_30.getMdmId());
        } else if (AndroidPlatform.ICE_CREAM_SANDWICH.getSdkVersion() <= platformId &&
            platformId <= AndroidPlatform.ICE_CREAM_SANDWICH_MR1.getSdkVersion()) {
            value.append(Mdm.ENTERPRISE_40.getMdmId());
        } else if (AndroidPlatform.JELLY_BEAN.getSdkVersion() <= platformId) {
            // This range is open-ended, so every level from JELLY_BEAN's upward gets
            // ENTERPRISE_41.
            value.append(Mdm.ENTERPRISE_41.getMdmId());
        }
    }

    @Override
    public boolean isNeededForPartialSnapshot() {
        return true;
    }
}
