package net.quaritor.mobicontrol.backup;

interface BackupInputStream {
    long getLength();
    byte[] readChunk();
    void close();
}
