/*
 * Wraps an Iterable to add map, flatMap and filter. Each of these copies its results into a new
 * ArrayList and returns a new FIterable over that list, so in a chain such as
 * of(x).filter(p).map(g) each step runs over all items before the next begins. Functions are F
 * instances called through f. toList and toSet copy the current items, and iteration goes straight
 * to the wrapped Iterable.
 */
package net.quaritor.mobicontrol.util.func.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.util.func.functions.F;

/**
 * An iterable with map/flatMap/filter. Each step builds its result at once, in iteration order.
 */
public final class FIterable<T> implements Iterable<T> {

    private final Iterable<T> items;

    private FIterable(final Iterable<T> items) {
        this.items = items;
    }

    public static <T> FIterable<T> of(final Iterable<T> items) {
        // The iterable is kept as given, so changes to it show through until a step copies the
        // items.
        return new FIterable<>(items);
    }

    public <R> FIterable<R> map(final F<R, ? super T> function) {
        final List<R> result = new ArrayList<>();
        for (final T item : items) {
            result.add(function.f(item));
        }
        return new FIterable<>(result);
    }

    public <R> FIterable<R> flatMap(final F<? extends Collection<R>, ? super T> function) {
        final List<R> result = new ArrayList<>();
        for (final T item : items) {
            result.addAll(function.f(item));
        }
        return new FIterable<>(result);
    }

    /**
     * Keeps the items the predicate returns true for.
     */
    public FIterable<T> filter(final F<Boolean, ? super T> predicate) {
        final List<T> result = new ArrayList<>();
        for (final T item : items) {
            // The Boolean result is unboxed, so a predicate that returns null throws
            // NullPointerException.
            if (predicate.f(item)) {
                result.add(item);
            }
        }
        return new FIterable<>(result);
    }

    public List<T> toList() {
        final List<T> result = new ArrayList<>();
        for (final T item : items) {
            result.add(item);
        }
        return result;
    }

    public Set<T> toSet() {
        // HashSet drops duplicates by equals and does not keep the iteration order.
        final Set<T> result = new HashSet<>();
        for (final T item : items) {
            result.add(item);
        }
        return result;
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }
}
