/*
 * Snapshot that extends GenericSnapshot with a list of installed packages read from the package
 * database. The constructor wraps the injected DatabaseHelper in its own PackageDescriptorStorage.
 * serializeInstalledPackages turns each installed descriptor into a short key-value string, logs
 * it, and writes all of them as one nested buffer into the caller's stream.
 */
package net.quaritor.mobicontrol.snapshot;

import com.google.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.hardware.MemoryInfo;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptor;
import net.quaritor.mobicontrol.packager.pcg.PackageDescriptorStorage;
import net.quaritor.mobicontrol.storage.DatabaseHelper;
import net.quaritor.mobicontrol.util.KeyValueString;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of snapshot
 *
 */
public class EnterpriseSnapshot extends GenericSnapshot {
    private final PackageDescriptorStorage packageDescriptorStorage;

    /**
     * Constructor.
     *
     * @param itemList     snapshot items
     * @param logger    logger
     * @param adapter database helper
     * @param memoryInfo    memory info
     */
    @Inject
    public EnterpriseSnapshot(@SnapshotItems @NotNull final Map<String, SnapshotItem> itemList,
                              @NotNull final Logger logger,
                              @NotNull final DatabaseHelper adapter,
                              @NotNull final MemoryInfo memoryInfo) {
        super(itemList, logger, memoryInfo);
        // Built here rather than injected, and given the same logger that is passed to the base
        // class.
        packageDescriptorStorage = new PackageDescriptorStorage(adapter, logger);
    }

    @Override
    public void serializeInstalledPackages(SotiDataBuffer stream) throws IOException {
        List<PackageDescriptor> packages = packageDescriptorStorage.findInstalled();

        // Packages go into a separate buffer first so the whole list reaches the stream as a
        // single buffer. With no installed packages, an empty buffer is still written.
        SotiDataBuffer pkg = new SotiDataBuffer();

        getLogger().info("Packages status:");
        for (PackageDescriptor pd : packages) {
            final String pkg_short = toPackageSnapshot(pd);
            getLogger().info("Package [%s]:", pkg_short);
            pkg.writeString(pkg_short);
        }

        stream.writeBuffer(pkg);
    }

    /**
     * Convert package descriptor to package string for snapshot.
     *
     * @param pd package descriptor
     * @return snapshot package string
     */
    private static String toPackageSnapshot(final PackageDescriptor pd) {
        KeyValueString pkDescription = new KeyValueString();
        pkDescription.addString("Pck", pd.getName());
        pkDescription.addString("Ver", pd.getVersion());
        // For example, a package named "app" at version "1.0" gives a serialized string with Pck
        // set to app and Ver set to 1.0.
        return pkDescription.serialize();
    }
}
