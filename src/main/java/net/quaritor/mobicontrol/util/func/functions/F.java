package net.quaritor.mobicontrol.util.func.functions;

/**
 * A function from A to R.
 *
 * @param <R> result type
 * @param <A> argument type
 */
public abstract class F<R, A> {

    public abstract R f(A a);
}
