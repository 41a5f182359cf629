package net.quaritor.mobicontrol.admin;

/**
 * Work with a result that needs the device administrator role; run through
 * {@link AdminContext#execute(BaseAdminRunnableWithResult)}. The default result is returned when
 * the work cannot run.
 *
 * @param <T> the result
 * @param <E> the exception the work may throw
 */
public abstract class BaseAdminRunnableWithResult<T, E extends Exception> {

    private final T defaultResult;
    private final String name;

    protected BaseAdminRunnableWithResult(T defaultResult, String name) {
        this.defaultResult = defaultResult;
        this.name = name;
    }

    public T getDefaultResult() {
        return defaultResult;
    }

    public String getName() {
        return name;
    }

    public abstract T run() throws E;

    @Override
    public String toString() {
        return name;
    }
}
