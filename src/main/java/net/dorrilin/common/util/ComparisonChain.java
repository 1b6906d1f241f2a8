package net.dorrilin.common.util;

import android.support.annotation.Nullable;

/**
 * Chains comparisons for compareTo: the first non-zero comparison decides and the later ones are
 * skipped. A null value sorts before any non-null value, and two nulls are equal.
 */
public final class ComparisonChain {
    /**
     * Stays at the first non-zero result. Later calls leave it unchanged.
     */
    private int result = 0;

    private ComparisonChain() {
    }

    public static ComparisonChain start() {
        return new ComparisonChain();
    }

    @SuppressWarnings("unchecked")
    public ComparisonChain compare(@Nullable Comparable<?> left, @Nullable Comparable<?> right) {
        if (result == 0) {
            if (left == null || right == null) {
                // A null sorts first, e.g. compare(null, "a") gives -1 and compare(null, null)
                // gives 0.
                result = left == right ? 0 : (left == null ? -1 : 1);
            } else {
                // Both values must be comparable with each other, or compareTo throws
                // ClassCastException.
                result = ((Comparable<Object>) left).compareTo(right);
            }
        }
        return this;
    }

    /**
     * true sorts before false.
     */
    public ComparisonChain compareTrueFirst(boolean left, boolean right) {
        if (result == 0 && left != right) {
            // compareTrueFirst(true, false) gives -1.
            result = left ? -1 : 1;
        }
        return this;
    }

    public int result() {
        return result;
    }
}
