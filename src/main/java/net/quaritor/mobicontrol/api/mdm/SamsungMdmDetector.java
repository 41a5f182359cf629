/*
 * Finds which enterprise SDK level the device exposes by reflection on a platform device-manager
 * class. The class is loaded by name and its getEnterpriseSdkVer method looked up. An instance is
 * then built with the Context, and the method's result is compared as a string with known version
 * names. The result is cached in the mdm field after the first success, so getVendor and getMdm
 * share one detection. A missing class throws MdmNotFoundException, and because nothing is cached
 * then, the next call tries again.
 */
package net.quaritor.mobicontrol.api.mdm;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import net.quaritor.mobicontrol.api.Mdm;
import net.quaritor.mobicontrol.api.Vendor;

public class SamsungMdmDetector extends OemMdmDetector {

    private final Context context;

    /**
     * Null until a detection succeeds.
     */
    private Mdm mdm;
    private static final Set<Mdm> SAMSUNG_MDMS = EnumSet.copyOf(Arrays.asList(
            Mdm.SAMSUNG_MDM1,
            Mdm.SAMSUNG_MDM2,
            Mdm.SAMSUNG_MDM21,
            Mdm.SAMSUNG_MDM3,
            Mdm.SAMSUNG_MDM4));

    private static final String ENTERPRISE_SDK_VERSION_2 = "ENTERPRISE_SDK_VERSION_2";
    private static final String ENTERPRISE_SDK_VERSION_2_1 = "ENTERPRISE_SDK_VERSION_2_1";
    private static final String ENTERPRISE_SDK_VERSION_2_2 = "ENTERPRISE_SDK_VERSION_2_2";
    private static final String ENTERPRISE_SDK_VERSION_3 = "ENTERPRISE_SDK_VERSION_3";
    private static final String ENTERPRISE_SDK_VERSION_4 = "ENTERPRISE_SDK_VERSION_4";

    public SamsungMdmDetector(final Context context) {
        super("samsung");
        this.context = context;
    }

    @Override
    public Vendor getVendor() throws MdmNotFoundException {
        if (mdm == null) {
            mdm = detectMdm();
        }

        return mdm != null ? Vendor.SAMSUNG : Vendor.GENERIC;
    }

    @Override
    public Mdm getMdm() throws MdmNotFoundException {
        if (mdm == null) {
            mdm = detectMdm();
        }
        return mdm;
    }

    @Override
    public Set<Mdm> getSupportedMdms() {
        return SAMSUNG_MDMS;
    }

    /**
     * Failures map to MDM levels. A missing getEnterpriseSdkVer method or Context constructor
     * gives the base level, while a failed construction, invocation or access gives the version-2
     * level. Only a missing class means there is no MDM at all.
     */
    public Mdm detectMdm() throws MdmNotFoundException {
        Mdm mdmApi = null;
        try {
            Method getEnterpriseSdkVerMethod;
            final Class<?> clz = Class.forName("android.app.enterprise.EnterpriseDeviceManager");
            getEnterpriseSdkVerMethod = clz.getMethod("getEnterpriseSdkVer");

            if (getEnterpriseSdkVerMethod != null) {
                mdmApi = getEnterpriseSdkVer(clz, getEnterpriseSdkVerMethod);
            }
        } catch (InvocationTargetException | InstantiationException e) {
            mdmApi = Mdm.SAMSUNG_MDM2;
        } catch (NoSuchMethodException e) {
            mdmApi = Mdm.SAMSUNG_MDM1;
        } catch (ClassNotFoundException e) {
            throw new MdmNotFoundException();
        } catch (IllegalAccessException e) {
            mdmApi = Mdm.SAMSUNG_MDM2;
        }

        return mdmApi;
    }

    private Mdm getEnterpriseSdkVer(Class<?> clz, Method getEnterpriseSdkVerMethod) throws InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
        Mdm mdmApi;
        Constructor<?> ctor;
        Object obj;

        ctor = clz.getConstructor(new Class[]{Context.class});
        obj = ctor.newInstance(context);
        String version = getEnterpriseSdkVerMethod.invoke(obj).toString();
        // For example, a version string equal to ENTERPRISE_SDK_VERSION_2_2 maps to the same MDM
        // as 2_1, and any unrecognized string gives the base level.
        if (version.equals(ENTERPRISE_SDK_VERSION_2)) {
            mdmApi = Mdm.SAMSUNG_MDM2;
        } else if (ENTERPRISE_SDK_VERSION_2_1.equals(version) || ENTERPRISE_SDK_VERSION_2_2.equals(version)) {
            mdmApi = Mdm.SAMSUNG_MDM21;
        } else if (ENTERPRISE_SDK_VERSION_3.equals(version)) {
            mdmApi = Mdm.SAMSUNG_MDM3;
        } else if (ENTERPRISE_SDK_VERSION_4.equals(version)) {
            mdmApi = Mdm.SAMSUNG_MDM4;
        } else {
            mdmApi = Mdm.SAMSUNG_MDM1;
        }
        return mdmApi;
    }
}
