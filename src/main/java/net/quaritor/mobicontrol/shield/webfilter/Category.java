package net.quaritor.mobicontrol.shield.webfilter;

/**
 * Web content categories the web filter can block; the configuration names them exactly.
 */
public enum Category {
    ADULT,
    GAMBLING,
    VIOLENCE,
    DRUGS,
    WEAPONS,
    HACKING,
    MALWARE,
    PHISHING,
    SOCIAL_NETWORKING,
    STREAMING_MEDIA,
    GAMES,
    SHOPPING,
    CHAT
}
