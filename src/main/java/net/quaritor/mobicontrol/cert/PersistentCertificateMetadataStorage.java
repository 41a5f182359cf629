/*
 * Stores certificate metadata, raw certificate bytes and their passwords in one SQLite table,
 * certificate_inventory. Rows are identified by issuer DN plus decimal serial. addCertificate
 * writes the metadata columns, storeData later fills the content and pass columns of the matching
 * row, and getData and getPassword read them back. Every read opens a cursor, copies what it needs
 * and closes the cursor in a finally block. findCertificate differs from the other lookups by
 * matching the issuer on its common name rather than the full DN.
 */
package net.quaritor.mobicontrol.cert;

import android.content.ContentValues;
import android.database.Cursor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.Nullable;

/**
 * A persistent implementation of {@link CertificateMetadataStorage}
 * using SQLite DB as a backing store
 */
@Singleton
public class PersistentCertificateMetadataStorage implements CertificateMetadataStorage, CertificateDataStorage {

    /**
     * Projections limit each query to the columns it needs, so listing metadata never loads the
     * content blob or the password.
     */
    private static final String[] DATA_PERSPECTIVE = {
            Table.FIELD_CONTENT
    };

    private static final String[] PASSWORD_PERSPECTIVE = {
            Table.FIELD_PASS
    };

    @VisibleForTesting
    static final String[] METADATA_PERSPECTIVE = {
            Table.FIELD_ALIAS, Table.FIELD_SUBJECT, Table.FIELD_ISSUER, Table.FIELD_NOT_AFTER,
            Table.FIELD_NOT_BEFORE, Table.FIELD_SERIAL, Table.FIELD_ORIGIN
    };

    /**
     * Placeholders bind issuer DN first and decimal serial second, the order getCertificateKey
     * returns.
     */
    @VisibleForTesting
    static final String SELECTOR = Table.FIELD_ISSUER + " = ? AND " + Table.FIELD_SERIAL + " = ?";

    private final DatabaseHelper databaseHelper;

    @Inject
    public PersistentCertificateMetadataStorage(final DatabaseHelper databaseHelper) {
        Assert.notNull(databaseHelper, "databaseHelper parameter can't be null.");

        this.databaseHelper = databaseHelper;
    }

    /**
     * Uses SQLite's insert-or-replace. The values hold metadata only, so content and password must
     * be written afterwards with storeData.
     */
    @Override
    public void addCertificate(final CertificateMetadata certificateData) {
        final ContentValues cv = certificateToContentValues(certificateData);
        databaseHelper.getDatabase().replace(Table.NAME, null, cv);
    }

    @Override
    public void removeCertificate(final CertificateMetadata certificateData) {
        // Deletes every row whose issuer DN and decimal serial equal this certificate's; with no
        // match, nothing is deleted.
        databaseHelper.getDatabase().delete(Table.NAME, SELECTOR, getCertificateKey(certificateData));
    }

    /**
     * Selects rows by serial in SQL, then compares each row's issuer common name with issuerCN and
     * returns the first match, or null. For example, serial 255 selects rows whose serial column
     * is "255", and two issuers sharing that serial are told apart only by CN.
     */
    @Nullable
    @Override
    public CertificateMetadata findCertificate(final String issuerCN, final BigInteger serialNumber) {
        final String selector =  Table.FIELD_SERIAL + " = '" + serialNumber.toString() + "'";
        CertificateMetadata metadata = null;
        final Cursor certificatesCursor = databaseHelper.getDatabase().query(Table.NAME, METADATA_PERSPECTIVE, selector, null, null, null, null);
        if (certificatesCursor != null) {
            try {
                while (certificatesCursor.moveToNext()) {
                    final String issuerDn = certificatesCursor.getString(certificatesCursor.getColumnIndex(Table.FIELD_ISSUER));
                    if (CertificateHelper.isEqualCN(issuerCN, CertificateHelper.getCommonName(issuerDn))) {
                        metadata = fromCursor(certificatesCursor);
                        break;
                    }
                }
            } finally {
                certificatesCursor.close();
            }
        }
        return metadata;
    }

    @Override
    public String findAlias(final String issuerCN, BigInteger serialNumber) {
        final CertificateMetadata metadata = findCertificate(issuerCN, serialNumber);
        return metadata == null ? null : metadata.getAlias();
    }

    @Override
    public void clear() {
        databaseHelper.getDatabase().delete(Table.NAME, null, null);
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        final List<CertificateMetadata> result = new ArrayList<>();
        // Results are ordered by alias.
        final Cursor certCursor = databaseHelper.getDatabase().query(Table.NAME, METADATA_PERSPECTIVE, null, null, null, null, Table.FIELD_ALIAS);
        if (certCursor != null) {
            try {
                while (certCursor.moveToNext()) {
                    result.add(fromCursor(certCursor));
                }
            } finally {
                certCursor.close();
            }
        }
        return result;
    }

    /**
     * The serial is parsed as base 10, matching toString() on write. Each validity bound is a
     * stored long of milliseconds turned back into a Date. Origin is rebuilt from its integer
     * code.
     */
    private static CertificateMetadata fromCursor(final Cursor cursor) {
        return new CertificateMetadata(
                cursor.getString(cursor.getColumnIndex(Table.FIELD_ALIAS)),
                new BigInteger(cursor.getString(cursor.getColumnIndex(Table.FIELD_SERIAL))),
                cursor.getString(cursor.getColumnIndex(Table.FIELD_SUBJECT)),
                cursor.getString(cursor.getColumnIndex(Table.FIELD_ISSUER)),
                new Date(cursor.getLong(cursor.getColumnIndex(Table.FIELD_NOT_BEFORE))),
                new Date(cursor.getLong(cursor.getColumnIndex(Table.FIELD_NOT_AFTER))),
                Origin.fromInt(cursor.getInt(cursor.getColumnIndex(Table.FIELD_ORIGIN))));
    }

    /**
     * Updates content and pass in the row keyed by issuer DN and serial. With no such row the
     * update changes nothing and raises no error.
     */
    @Override
    public void storeData(final CertificateMetadata certificateData, final byte[] content, final String password) {
        final ContentValues cv = new ContentValues();
        cv.put(Table.FIELD_CONTENT, content);
        cv.put(Table.FIELD_PASS, password);
        databaseHelper.getDatabase().update(Table.NAME, cv, SELECTOR, getCertificateKey(certificateData));
    }

    /**
     * Stores the serial as a decimal string, the validity bounds as milliseconds from getTime(),
     * and the origin as its integer code.
     */
    @VisibleForTesting
    static ContentValues certificateToContentValues(final CertificateMetadata certificateData) {
        final ContentValues cv = new ContentValues();
        cv.put(Table.FIELD_ALIAS, certificateData.getAlias());
        cv.put(Table.FIELD_SUBJECT, certificateData.getSubjectDN());
        cv.put(Table.FIELD_ISSUER, certificateData.getIssuerDN());
        cv.put(Table.FIELD_SERIAL, certificateData.getSerialNumber().toString());
        cv.put(Table.FIELD_NOT_BEFORE, certificateData.getNotBefore().getTime());
        cv.put(Table.FIELD_NOT_AFTER, certificateData.getNotAfter().getTime());
        cv.put(Table.FIELD_ORIGIN, certificateData.getOrigin().intValue());
        return cv;
    }

    /**
     * The element order must match SELECTOR: issuer first, then serial.
     */
    private static String[] getCertificateKey(final CertificateMetadata certificateData) {
        return new String[]{certificateData.getIssuerDN(), certificateData.getSerialNumber().toString()};
    }

    /**
     * Reads content from the first matching row and returns null when no row matches.
     */
    @Nullable
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(justification="Some API actually rely on null as certificate data as indicator of absent certificate", value = "PZLA_PREFER_ZERO_LENGTH_ARRAYS")
    @Override
    public byte[] getData(final CertificateMetadata certificateData) {
        byte[] data = null;
        final Cursor cursor = databaseHelper.getDatabase().query(Table.NAME, DATA_PERSPECTIVE, SELECTOR, getCertificateKey(certificateData), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    data = cursor.getBlob(cursor.getColumnIndex(Table.FIELD_CONTENT));
                }
            } finally {
                cursor.close();
            }
        }
        return data;
    }

    /**
     * Returns null when no row matches; otherwise returns whatever storeData last wrote to pass.
     */
    @Nullable
    @Override
    public String getPassword(final CertificateMetadata certificateData) {
        String password = null;
        final Cursor cursor = databaseHelper.getDatabase().query(Table.NAME, PASSWORD_PERSPECTIVE, SELECTOR, getCertificateKey(certificateData), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    password = cursor.getString(cursor.getColumnIndex(Table.FIELD_PASS));
                }
            } finally {
                cursor.close();
            }
        }
        return password;
    }

    /**
     * Table and column names shared by every query here and by certificateToContentValues.
     */
    @VisibleForTesting
    static final class Table {

        @VisibleForTesting
        static final String NAME = "certificate_inventory";

        @VisibleForTesting
        static final String FIELD_ALIAS = "alias";

        @VisibleForTesting
        static final String FIELD_ISSUER = "issuer";

        @VisibleForTesting
        static final String FIELD_SERIAL = "serial";

        @VisibleForTesting
        static final String FIELD_CONTENT = "content";

        @VisibleForTesting
        static final String FIELD_PASS = "pass";

        @VisibleForTesting
        static final String FIELD_ORIGIN = "origin";

        @VisibleForTesting
        static final String FIELD_NOT_AFTER ="not_after";

        @VisibleForTesting
        static final String FIELD_NOT_BEFORE ="not_before";

        @VisibleForTesting
        static final String FIELD_SUBJECT ="subject";
    }

}
