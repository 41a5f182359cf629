/*
 * Holds one package's record: its storage row id, name, state, version, install time, package id,
 * dsStatus and useUTC value. valueOf builds one from a parsed key-value string,
 * PackageDescriptorStorage builds them from table rows, and the Parcelable methods carry it
 * between Android components. The mark methods change only this object; the table sees the new
 * state once the storage saves or updates it.
 */
package net.quaritor.mobicontrol.packager.pcg;

import android.os.Parcel;
import android.os.Parcelable;

import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.Nullable;

public class PackageDescriptor implements Parcelable {

    private static final String KEY_PKG = "Pck";
    private static final String KEY_CMD = "Cmd";
    private static final String KEY_PKG_ID = "PkgId";
    private static final String KEY_TIME = "Time";
    private static final String USE_UCT = "UseUTC";

    /**
     * Null until PackageDescriptorStorage.save assigns the inserted row id, and set back to null
     * by its delete; saveOrUpdate picks insert or update from it.
     */
    private Long id;
    private final String name;
    private PackageState state;
    private String version;
    /**
     * Zero means no install time; findPending in the storage only picks rows whose value is above
     * zero.
     */
    private Long installDate;
    private String pkgId;
    private int dsStatus;
    private int useUTC;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side alone
     * misreads every later field. readValue restores a null id, and the state is rebuilt from its
     * command string.
     */
    private PackageDescriptor(Parcel source) {
        id = (Long) source.readValue(Long.class.getClassLoader());
        name = source.readString();
        state = PackageState.fromCommandString(source.readString());
        version = source.readString();
        installDate = source.readLong();
        pkgId = source.readString();
        dsStatus = source.readInt();
        useUTC = source.readInt();
    }

    public PackageDescriptor(String packageName, PackageState state, String pkgId) {
        this(null, packageName, state);
        this.pkgId = pkgId;
    }

    public PackageDescriptor(@Nullable Long id, String packageName, PackageState state) {
        this(id, packageName, state, null, 0L, null, 0, 0);
    }

    public PackageDescriptor(@Nullable Long id, String packageName, PackageState state, @Nullable String version, Long installDate, @Nullable String pkgId, int dsStatus, int useUTC) {
        this.id = id;
        this.name = packageName;
        this.state = state;
        this.version = version;
        this.installDate = installDate;
        this.pkgId = pkgId;
        this.dsStatus = dsStatus;
        this.useUTC = useUTC;
    }

    /**
     * Only the name key is indexed: for idx 2 it reads Pck2, while Cmd, PkgId, Time and UseUTC
     * carry no index, so every entry parsed from the same string shares them. A missing Time or
     * UseUTC gives 0; version starts null and dsStatus 0.
     */
    public static PackageDescriptor valueOf(KeyValueString desc, int idx) {
        String packageName = desc.getString(KEY_PKG + idx);
        PackageState action = PackageState.fromCommandString(desc.getString(KEY_CMD));
        String packageId = desc.getString(KEY_PKG_ID);
        Long installTime = desc.getLong(KEY_TIME, 0L);
        int useUtc = desc.getInt(USE_UCT, 0);
        return new PackageDescriptor(null, packageName, action, null, installTime, packageId, 0, useUtc);
    }

    public int getUseUTC() {
        return useUTC;
    }

    public Long getId() {
        return id;
    }

    public void setId(@Nullable Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public PackageState getState() {
        return state;
    }

    public Long getInstallDate() {
        return installDate;
    }

    /**
     * Unboxes installDate, so it needs a non-null value.
     */
    public boolean hasInstallationDate() {
        return installDate != 0;
    }

    public int getDsStatus() {
        return dsStatus;
    }

    public void setDsStatus(int dsStatus) {
        this.dsStatus = dsStatus;
    }

    public String getPackageId() {
        return pkgId;
    }

    /**
     * Each mark method only sets the in-memory state; saveOrUpdate on the storage persists it.
     */
    public void markToBeUninstalled() {
        state = PackageState.PendingUninstall;
    }

    public void markAsInstalled() {
        state = PackageState.Installed;
    }

    public void markAsDownloaded() {
        state = PackageState.Downloaded;
    }

    public void markToBeReportedInstallation() {
        state = PackageState.InstalledReportPending;
    }

    public void markToBeReportedUninstallation() {
        state = PackageState.UninstalledReportPending;
    }

    public void markToBeInstalled() {
        state = PackageState.PendingInstall;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PackageDescriptor");
        sb.append("{id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", state=").append(state);
        sb.append(", version='").append(version).append('\'');
        sb.append(", installDate=").append(installDate);
        sb.append(", packageId=").append(pkgId);
        sb.append(", dsStatus=").append(dsStatus);
        sb.append(", useUTC=").append(useUTC);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageDescriptor that = (PackageDescriptor) o;

        // Equal when both ids are null or both are equal, so two unsaved descriptors compare equal
        // whatever their names; hashCode follows the same id.
        return !(id != null ? !id.equals(that.id) : that.id != null);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a null id distinguishable; state and installDate must be non-null here.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(state.getCommand());
        dest.writeString(version);
        dest.writeLong(installDate);
        dest.writeString(pkgId);
        dest.writeInt(dsStatus);
        dest.writeInt(useUTC);
    }

    public static final Parcelable.Creator<PackageDescriptor> CREATOR
            = new Parcelable.Creator<PackageDescriptor>() {
        @Override
        public PackageDescriptor createFromParcel(Parcel in) {
            return new PackageDescriptor(in);
        }

        @Override
        public PackageDescriptor[] newArray(int size) {
            return new PackageDescriptor[size];
        }
    };
}
