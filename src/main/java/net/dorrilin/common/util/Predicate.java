package net.dorrilin.common.util;

/**
 * Decides whether a value is kept; used by PLUtil.filter.
 */
public interface Predicate<T> {
    /**
     * true keeps the value.
     */
    boolean apply(T input);
}
