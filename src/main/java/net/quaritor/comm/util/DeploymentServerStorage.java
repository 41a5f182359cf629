package net.quaritor.comm.util;

import android.text.TextUtils;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.settings.StorageKey;
import net.quaritor.mobicontrol.settings.StorageValue;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.KeyValueString;

/**
 * Class that stores and retrieves the DeploymentServer info from permanent storage.
 */
public class DeploymentServerStorage {
    /**
     * Keys within a caller-chosen section that hold the last connected server; storeServer writes
     * them and getServer reads them.
     */
    public static final String LAST_CONN_ADDRESS = "Address";
    public static final String LAST_CONN_PRIORITY = "Priority";
    public static final String LAST_CONN_BACKUP = "Backup";

    /**
     * Key stems: priority 0 uses DeploySvr<index>, every other priority uses
     * PDS<priority>_<index>.
     */
    public static final String DEPLOY_SVR = "DeploySvr";
    public static final String PDS = "PDS";
    public static final int MAX_PRIORITY = 0;

    /**
     * Only priorities 0 to 4 are read back, so servers stored with any other priority are skipped
     * when reading.
     */
    private static final int PRIORITY_COUNT = 5;
    private final SettingsStorage storage;

    @Inject
    public DeploymentServerStorage(final SettingsStorage storage) {
        Assert.notNull(storage, "storage parameter can't be null.");
        this.storage = storage;
    }

    /**
     * Primary servers always come before backup servers; each part keeps the order
     * getServers(Section) gives it.
     */
    public DeploymentServerList getServers() {
        DeploymentServerList serverList = DeploymentServerList.empty();
        serverList.addAll(getServers(DeploymentServerStorage.Section.PRIMARY));
        serverList.addAll(getServers(DeploymentServerStorage.Section.BACKUP));
        return serverList;
    }

    /**
     * Returns the section's servers grouped by priority in sortByPriority order, with the order
     * inside each group randomized, so connections spread over equal-priority servers while the
     * groups keep their order.
     */
    public DeploymentServerList getServers(final Section section) {
        final DeploymentServerList inputList = readServersFromStorage(section).sortByPriority();

        final DeploymentServerList shuffledInputList = DeploymentServerList.empty();
        final DeploymentServerList serverListCurrent = DeploymentServerList.empty();

        // Starts at 0, so if the first server has another priority, the empty current group is
        // shuffled and added, which adds nothing.
        int priority = 0;
        for (final DeploymentServer readDeploymentServer : inputList) {
            if (readDeploymentServer.getPriority() != priority) {
                priority = readDeploymentServer.getPriority();

                // shuffle the list before adding servers, this randomizes the connections
                serverListCurrent.shuffle();
                shuffledInputList.addAll(serverListCurrent);

                serverListCurrent.clear();
            }
            serverListCurrent.addServer(readDeploymentServer);
        }
        // Flushes the last group, since the loop only adds a group when the priority changes.
        serverListCurrent.shuffle();
        shuffledInputList.addAll(serverListCurrent);

        return shuffledInputList;
    }

    /**
     * Returns a {@link DeploymentServerList} read from the given key/value settings.
     * The list is empty if there is no info.
     */
    public static DeploymentServerList readDeploymentServerListFromKeyString(final KeyValueString settings) {

        final DeploymentServerList inputList = DeploymentServerList.empty();

        // Scans index 1, 2, ... within each priority until an address is missing or empty, so
        // entries after a gap are never read. If index 1 of a priority is missing, the scan ends
        // there and later priorities are not read either: with DeploySvr1 and PDS2_1 set but no
        // PDS1_1, only DeploySvr1 is returned.
        for (int priority = 0; priority < PRIORITY_COUNT; priority++) {
            for (int i = 0; ; i++) {
                final String prefix = getDeploymentServerPrefix(priority, i + 1);
                final String address = settings.getString(prefix);

                // didnt read anything then we're done
                if (TextUtils.isEmpty(address)) {
                    // if 0 was missing then all of them are missing.
                    if (0 == i)
                        return inputList;

                    // we didn't find a node at this priority, but we
                    // could try the next priority
                    break;
                }

                // Servers read from key/value settings are never marked as backup.
                final DeploymentServer server = DeploymentServer.newInstance(address, priority, false);
                inputList.addServer(server);
            }
        }
        return inputList;
    }

    /**
     * Same scan as readDeploymentServerListFromKeyString, but it reads from the section in storage
     * and takes the backup flag from the section.
     */
    private DeploymentServerList readServersFromStorage(final Section section) {
        final DeploymentServerList inputList = DeploymentServerList.empty();

        for (int priority = 0; priority < PRIORITY_COUNT; priority++) {
            for (int i = 0; ; i++) {
                final String prefix = getDeploymentServerPrefix(priority, i + 1);
                // A missing key yields null, which ends the scan the same way as an empty string.
                final String address = storage.getValue(StorageKey.forSectionAndKey(section.getName(), prefix)).getString(null);
                // didnt read anything then we're done
                if (TextUtils.isEmpty(address)) {
                    // if 0 was missing then all of them are missing.
                    if (0 == i)
                        return inputList;

                    // we didn't find a node at this priority, but we
                    // could try the next priority
                    break;
                }

                final DeploymentServer server = DeploymentServer.newInstance(address, priority, section.isBackup());
                inputList.addServer(server);
            }
        }
        return inputList;
    }

    /**
     * Returns a DeploymentServerPrefix for a given priority and sequence number.
     *
     * @param priority - priority of the deployment server.
     * @param index    - index (sequence) of the deployment server within the priority group.
     */
    public static String getDeploymentServerPrefix(final int priority, final int index) {
        final StringBuilder buffer = new StringBuilder();

        // For example, (0, 3) gives "DeploySvr3" and (2, 1) gives "PDS2_1".
        if (priority == MAX_PRIORITY)
            buffer.append(String.format("%s%d", DEPLOY_SVR, index));
        else
            buffer.append(String.format("%s%d_%d", PDS, priority, index));

        return buffer.toString();
    }

    /**
     * Stores the deployment server to the given storage section.
     */
    public void storeServer(final String section, final DeploymentServer server) {
        // Overwrites only the three last-connection keys in the section and leaves its other keys
        // as they are.
        storage.setValue(StorageKey.forSectionAndKey(section, LAST_CONN_ADDRESS), StorageValue.fromString(server.getAddress()));
        storage.setValue(StorageKey.forSectionAndKey(section, LAST_CONN_PRIORITY), StorageValue.fromInt(server.getPriority()));
        storage.setValue(StorageKey.forSectionAndKey(section, LAST_CONN_BACKUP), StorageValue.fromBoolean(server.isBackup()));
    }

    /**
     * Retrieves the deployment server from the given storage section.
     * If the requested fields don't exist, empty values are returned.
     *
     * @param section - the storage section.
     * @return Null deployment server is returned if the address of the server is empty.
     */

    public DeploymentServer getServer(final String section) {
        DeploymentServer deploymentServer = null;

        final String address = storage.getValue(StorageKey.forSectionAndKey(section, LAST_CONN_ADDRESS)).getString("");
        // A missing priority defaults to 0 and a missing backup flag to false; only the address
        // decides whether a server is returned.
        final int priority = storage.getValue(StorageKey.forSectionAndKey(section, LAST_CONN_PRIORITY)).getInteger(0);
        final boolean isBackup = storage.getValue(StorageKey.forSectionAndKey(section, LAST_CONN_BACKUP)).getBoolean(false);

        if (!TextUtils.isEmpty(address)) {
            deploymentServer = DeploymentServer.newInstance(address, priority, isBackup);
        }

        return deploymentServer;
    }

    public void storeServers(final Section section, final DeploymentServerList serverList) {
        // Clears the section first, so entries left from a longer earlier list cannot stay behind
        // and be read back with the new ones.
        storage.deleteSection(section.getName());

        int priority = MAX_PRIORITY;
        // Sequence restarts at 1 for each priority, matching the readers, which start each
        // priority at index 1 and stop at the first gap.
        int sequence = 1;

        for (final DeploymentServer deploymentServer : serverList.sortByPriority()) {
            if (priority != deploymentServer.getPriority()) {
                priority = deploymentServer.getPriority();
                sequence = 1;
            }
            final String prefix = getDeploymentServerPrefix(priority, sequence);
            storage.setValue(StorageKey.forSectionAndKey(section.getName(), prefix), StorageValue.fromString(deploymentServer.getAddress()));
            sequence++;
        }
    }

    /**
     * Removes the server lists of both sections; last-connection keys go only if they were stored
     * in one of these sections.
     */
    public void clear() {
        storage.deleteSection(Section.PRIMARY.getName());
        storage.deleteSection(Section.BACKUP.getName());
    }

    /**
     * Names the storage section of each list; the backup flag is copied into every server read
     * from that section.
     */
    public enum Section {
        PRIMARY("Connection", false),
        BACKUP("ConnBak", true);

        private final String sectionName;

        private final boolean backup;

        Section(final String sectionName, final boolean backup) {
            this.sectionName = sectionName;
            this.backup = backup;
        }

        public String getName() {
            return sectionName;
        }

        public boolean isBackup() {
            return backup;
        }
    }

}
