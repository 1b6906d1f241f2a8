/*
 * Wraps headers and items as typed rows for a list adapter, built only through the static
 * factories; the adapter's view type maps back through rowTypeFromOrdinal, and getHeader or
 * getItem cast the shared data field according to that type.
 */
package net.dorrilin.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that is either a header (data is its text) or an item (data is the item).
 */
public class HeaderItemRow<T> extends RecyclerViewRow<HeaderItemRow.RowType> {
    public enum RowType {
        HEADER,
        ITEM
    }

    protected HeaderItemRow(@NonNull RowType type, @Nullable Object data) {
        super(type, data);
    }

    /**
     * Reverses RowType.ordinal(): 0 gives HEADER and 1 gives ITEM; any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static RowType rowTypeFromOrdinal(int ordinal) {
        return RowType.values()[ordinal];
    }

    public static <T> HeaderItemRow<T> headerRow(@NonNull CharSequence header) {
        return new HeaderItemRow<>(RowType.HEADER, header);
    }

    public static <T> HeaderItemRow<T> itemRow(@NonNull T item) {
        return new HeaderItemRow<>(RowType.ITEM, item);
    }

    /**
     * Item rows for the items, in order, with no headers.
     */
    public static <T> List<HeaderItemRow<T>> wrapItemList(@NonNull List<T> items) {
        List<HeaderItemRow<T>> rows = new ArrayList<>();
        for (T item : items) {
            rows.add(HeaderItemRow.itemRow(item));
        }
        return rows;
    }

    public boolean isHeader() {
        return type == RowType.HEADER;
    }

    @Nullable
    public CharSequence getHeader() {
        // These casts are unchecked and hold only while data still holds what the factory stored,
        // since data is a public, writable field.
        return isHeader() ? (CharSequence) data : null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public T getItem() {
        return isHeader() ? null : (T) data;
    }
}
