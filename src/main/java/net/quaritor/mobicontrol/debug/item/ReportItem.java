package net.quaritor.mobicontrol.debug.item;

/**
 * One file of a debug report: written by create(), named by getFileName(), removed by cleanup().
 */
public interface ReportItem {

    void create();

    void cleanup();

    String getFileName();
}
