// Stand-in for the remote-control display part (a device part, native): reads the rotation the
// stand-in screen library keeps.
package net.quaritor.remotecontrol;

public class SotiDisplay {

    public native int getRotation();
}
