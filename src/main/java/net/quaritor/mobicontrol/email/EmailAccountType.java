package net.quaritor.mobicontrol.email;

/**
 * Kinds of e-mail account the configuration can hold.
 */
public enum EmailAccountType {
    POP3,
    IMAP,
    EXCHANGE
}
