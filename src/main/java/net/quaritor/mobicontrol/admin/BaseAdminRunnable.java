package net.quaritor.mobicontrol.admin;

/**
 * Work that needs the device administrator role; run through {@link AdminContext#execute(BaseAdminRunnable)}.
 *
 * @param <E> the exception the work may throw
 */
public abstract class BaseAdminRunnable<E extends Exception> {

    private final String name;

    protected BaseAdminRunnable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void run() throws E;

    @Override
    public String toString() {
        return name;
    }
}
