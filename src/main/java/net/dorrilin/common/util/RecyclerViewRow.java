package net.dorrilin.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A list row: its type (whose ordinal is the adapter's view type) and its data.
 */
public class RecyclerViewRow<T extends Enum<T>> {
    /**
     * Its ordinal is the adapter's view type.
     */
    public final T type;
    public Object data;

    public RecyclerViewRow(@NonNull T type, @Nullable Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * The data as display text: itself when it is a CharSequence, else its toString(), or null.
     */
    @Nullable
    public CharSequence getAsCharSequence() {
        if (data == null) {
            return null;
        }
        // Non-text data uses toString(), e.g. the Integer 5 becomes "5".
        return data instanceof CharSequence ? (CharSequence) data : data.toString();
    }
}
