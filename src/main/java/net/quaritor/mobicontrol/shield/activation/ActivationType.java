package net.quaritor.mobicontrol.shield.activation;

/**
 * Kind of licence: trial (agent in trial mode) or production.
 */
public enum ActivationType {
    TRIAL,
    PRODUCTION
}
