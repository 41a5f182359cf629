/*
 * Install and uninstall results, type 20: a device id, a package count and then four fields per
 * package. Packages go into a list through addPackage in call order. serialize writes the count
 * from the list size, so the count always matches the entries written, and deserialize rebuilds
 * the list from the wire.
 */
package net.quaritor.comm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.misc.SotiDataBuffer;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Install/uninstall results of packages. Body: string device id, int count, then per package
 * string name, string package id, int status, string command.
 */
public class CommInstallStatusMsg extends CommMsgBase {
    public static final int MESSAGE_TYPE = 20;

    private String deviceId;
    /**
     * Each entry is {name, packageId, status, command}, with status boxed as an Integer; serialize
     * depends on these positions and types.
     */
    private final List<Object[]> packages = new ArrayList<>();

    public CommInstallStatusMsg(Logger logger, String deviceId) {
        super(logger, MESSAGE_TYPE);
        this.deviceId = deviceId;
    }

    public void addPackage(String name, String packageId, int status, String command) {
        // Adding the same package twice gives two entries, and both are sent.
        packages.add(new Object[]{name, packageId, status, command});
    }

    @Override
    protected boolean serialize(SotiDataBuffer buffer) throws IOException {
        buffer.writeString(deviceId);
        buffer.writeInt(packages.size());
        for (Object[] pkg : packages) {
            buffer.writeString((String) pkg[0]);
            buffer.writeString((String) pkg[1]);
            // Unboxes the Integer that addPackage stored at index 2.
            buffer.writeInt((Integer) pkg[2]);
            buffer.writeString((String) pkg[3]);
        }
        return true;
    }

    @Override
    protected boolean deserialize(SotiDataBuffer buffer) throws IOException {
        deviceId = buffer.readString();
        // Cleared first so a reused instance holds only the packages just read, not those left
        // over from before.
        packages.clear();
        final int count = buffer.readInt();
        for (int i = 0; i < count; i++) {
            // Java evaluates the arguments left to right, so the four reads follow the wire order:
            // name, package id, status, command.
            addPackage(buffer.readString(), buffer.readString(), buffer.readInt(), buffer.readString());
        }
        return true;
    }
}
