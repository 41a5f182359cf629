/*
 * Holds one Wi-Fi network profile as a value that can't change after it is built: the nested
 * builder collects the fields through chained setters, and build() passes the builder to the
 * private constructor, which copies each field once. Security mode, EAP method and phase 2 auth
 * start at their NONE constants in the builder, while the strings and serial numbers start at
 * null. No field is checked, so any combination, including an unset SSID, can be built. The object
 * is Serializable, and callers read its state only through the getters.
 */
package net.quaritor.mobicontrol.wifi;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * One Wi-Fi network profile. Built with {@link WifiSettingsBuilder}.
 */
public final class WifiSettings implements Serializable {

    /**
     * Kept fixed, so a profile serialized by one build of the app can be read by another. Java
     * serialization matches fields by name, so a renamed field reads back as null.
     */
    private static final long serialVersionUID = 1L;

    private final String configurationVersionId;
    private final String ssid;
    private final String password;
    private final WiFiSecurity mode;
    private final WifiEapMethod eapMethod;
    private final WifiPhase2Auth phase2Auth;
    private final String user;
    private final String anonymousIdentity;
    /**
     * A certificate is named by its issuer plus its serial number. BigInteger is used because
     * X.509 serial numbers can be longer than a long.
     */
    private final String userCertificateIssuer;
    private final BigInteger userCertificateSn;
    private final String caCertificateIssuer;
    private final BigInteger caCertificateSn;

    /**
     * Only the builder can call this, since it is private. The fields are assigned here once, so
     * setter calls made on the builder afterwards don't reach an instance that was already built.
     */
    private WifiSettings(WifiSettingsBuilder builder) {
        configurationVersionId = builder.configurationVersionId;
        ssid = builder.ssid;
        password = builder.password;
        mode = builder.mode;
        eapMethod = builder.eapMethod;
        phase2Auth = builder.phase2Auth;
        user = builder.user;
        anonymousIdentity = builder.anonymousIdentity;
        userCertificateIssuer = builder.userCertificateIssuer;
        userCertificateSn = builder.userCertificateSn;
        caCertificateIssuer = builder.caCertificateIssuer;
        caCertificateSn = builder.caCertificateSn;
    }

    public String getConfigurationVersionId() {
        return configurationVersionId;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public WiFiSecurity getMode() {
        return mode;
    }

    public WifiEapMethod getEapMethod() {
        return eapMethod;
    }

    public WifiPhase2Auth getPhase2Auth() {
        return phase2Auth;
    }

    public String getUser() {
        return user;
    }

    public String getAnonymousIdentity() {
        return anonymousIdentity;
    }

    public String getUserCertificateIssuer() {
        return userCertificateIssuer;
    }

    public BigInteger getUserCertificateSn() {
        return userCertificateSn;
    }

    public String getCaCertificateIssuer() {
        return caCertificateIssuer;
    }

    public BigInteger getCaCertificateSn() {
        return caCertificateSn;
    }

    @Override
    public String toString() {
        // Only the SSID and the three enum values are printed. The password, user, identity and
        // certificate fields are left out of any log line built from this.
        return "WifiSettings{ssid=" + ssid + ", mode=" + mode + ", eapMethod=" + eapMethod + ", phase2Auth=" + phase2Auth + "}";
    }

    /**
     * A static nested class, so it can be created on its own without a WifiSettings instance. Its
     * fields are plain and mutable, so one builder isn't meant to be shared between threads.
     */
    public static class WifiSettingsBuilder {
        private String configurationVersionId;
        private String ssid;
        private String password;
        /**
         * These defaults mean a profile built without setMode, setEapMethod or setPhase2Auth holds
         * the NONE constants, not null.
         */
        private WiFiSecurity mode = WiFiSecurity.NONE;
        private WifiEapMethod eapMethod = WifiEapMethod.NONE;
        private WifiPhase2Auth phase2Auth = WifiPhase2Auth.NONE;
        private String user;
        private String anonymousIdentity;
        private String userCertificateIssuer;
        private BigInteger userCertificateSn;
        private String caCertificateIssuer;
        private BigInteger caCertificateSn;

        /**
         * Each setter stores its argument as given and returns this for chaining. A null passed to
         * an enum setter replaces the NONE default.
         */
        public WifiSettingsBuilder setConfigurationVersionId(String configurationVersionId) {
            this.configurationVersionId = configurationVersionId;
            return this;
        }

        public WifiSettingsBuilder setSsid(String ssid) {
            this.ssid = ssid;
            return this;
        }

        public WifiSettingsBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public WifiSettingsBuilder setMode(WiFiSecurity mode) {
            this.mode = mode;
            return this;
        }

        public WifiSettingsBuilder setEapMethod(WifiEapMethod eapMethod) {
            this.eapMethod = eapMethod;
            return this;
        }

        public WifiSettingsBuilder setPhase2Auth(WifiPhase2Auth phase2Auth) {
            this.phase2Auth = phase2Auth;
            return this;
        }

        public WifiSettingsBuilder setUser(String user) {
            this.user = user;
            return this;
        }

        public WifiSettingsBuilder setAnonymousIdentity(String anonymousIdentity) {
            this.anonymousIdentity = anonymousIdentity;
            return this;
        }

        public WifiSettingsBuilder setUserCertificateIssuer(String userCertificateIssuer) {
            this.userCertificateIssuer = userCertificateIssuer;
            return this;
        }

        public WifiSettingsBuilder setUserCertificateSn(BigInteger userCertificateSn) {
            this.userCertificateSn = userCertificateSn;
            return this;
        }

        public WifiSettingsBuilder setCaCertificateIssuer(String caCertificateIssuer) {
            this.caCertificateIssuer = caCertificateIssuer;
            return this;
        }

        public WifiSettingsBuilder setCaCertificateSn(BigInteger caCertificateSn) {
            this.caCertificateSn = caCertificateSn;
            return this;
        }

        /**
         * This may be called again after more setter calls. Each call gives a new, independent
         * snapshot of the builder's current fields.
         */
        public WifiSettings build() {
            return new WifiSettings(this);
        }
    }
}
