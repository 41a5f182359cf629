package net.quaritor.mobicontrol.transaction;

/**
 * Work run inside a transaction of another component.
 *
 * @param <E> exception the work may throw
 */
public interface Transaction<E extends Exception> {
    void run() throws E;
}
