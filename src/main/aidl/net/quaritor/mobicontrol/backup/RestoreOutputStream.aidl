package net.quaritor.mobicontrol.backup;

interface RestoreOutputStream {
    boolean writeChunk(in byte[] data);
    void commit();
    void rollback();
}
