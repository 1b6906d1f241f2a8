package net.dorrilin.common.util;

import android.support.annotation.Nullable;

/**
 * Turns one value into another; used by PLUtil.map.
 */
public interface Function<F, T> {
    /**
     * Input and result may both be null, so implementations must accept a null input.
     */
    @Nullable
    T apply(@Nullable F input);
}
