package net.quaritor.mobicontrol.storage;

/**
 * The settings database ("settings", version 6) and its backup manager.
 */
public class StorageModule extends BaseStorageModule {
}
