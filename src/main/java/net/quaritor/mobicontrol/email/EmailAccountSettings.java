/*
 * Mutable holder for one configured e-mail account: an immutable id and type, plus address,
 * incoming and outgoing server, user and password fields filled through setters. Fields that are
 * never set stay null, and the processor's user-data building skips those.
 */
package net.quaritor.mobicontrol.email;

/**
 * One e-mail account of the configuration.
 */
public class EmailAccountSettings {

    /**
     * Server-side account id, used as the key of the id mapping and of the pending action.
     */
    private final String id;
    private final String type;
    private String address;
    private String inServer;
    private String inUser;
    /**
     * Also used as the device account's password and sent in the pending-action message.
     */
    private String inPassword;
    private String outServer;
    private String outUser;
    private String outPassword;

    public EmailAccountSettings(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    /**
     * "I" (IMAP) or "P" (POP3).
     */
    public String getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInServer() {
        return inServer;
    }

    public void setInServer(String inServer) {
        this.inServer = inServer;
    }

    public String getInUser() {
        return inUser;
    }

    public void setInUser(String inUser) {
        this.inUser = inUser;
    }

    public String getInPassword() {
        return inPassword;
    }

    public void setInPassword(String inPassword) {
        this.inPassword = inPassword;
    }

    public String getOutServer() {
        return outServer;
    }

    public void setOutServer(String outServer) {
        this.outServer = outServer;
    }

    public String getOutUser() {
        return outUser;
    }

    public void setOutUser(String outUser) {
        this.outUser = outUser;
    }

    public String getOutPassword() {
        return outPassword;
    }

    public void setOutPassword(String outPassword) {
        this.outPassword = outPassword;
    }

    @Override
    public String toString() {
        // Prints only the id and type, leaving out the address, users and passwords.
        return "EmailAccountSettings{id=" + id + ", type=" + type + "}";
    }
}
