/*
 * Names the packages table and its columns for PackageDescriptorStorage. COLUMNS is the projection
 * the storage passes to its queries, so it must keep every column that fromCursor reads.
 */
package net.quaritor.mobicontrol.packager.pcg;

public class PackageDescriptorTable {
    public static final String TABLE_NAME = "packages";
    public static final String ID_COLUMN = "_id";
    public static final String NAME_COLUMN = "name";
    public static final String STATE_COLUMN = "state";
    public static final String VERSION_COLUMN = "version";
    public static final String INSTALL_DATE_COLUMN = "installDate";
    public static final String PACKAGE_ID_COLUMN = "packageId";
    public static final String DS_STATUS = "ds_status";
    public static final String USE_UTC = "use_utc";

    public static final String[] COLUMNS = new String[]{
            ID_COLUMN,
            NAME_COLUMN,
            STATE_COLUMN,
            VERSION_COLUMN,
            INSTALL_DATE_COLUMN,
            PACKAGE_ID_COLUMN,
            DS_STATUS,
            USE_UTC
    };
}
