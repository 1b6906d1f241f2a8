package net.dorrilin.common;

import android.widget.Filter;

import java.util.List;

/**
 * Shared pieces for the filterable lists. It extends Filter only to reach Filter.FilterResults,
 * which is protected there.
 */
public abstract class PLFilter extends Filter {

    /**
     * An object that can be matched against a search string.
     */
    public interface PLFilterable {
        String getFilterString();
    }

    /**
     * Results for "no filter": no values and a count of 0.
     */
    public static Filter.FilterResults nullResults() {
        Filter.FilterResults results = new Filter.FilterResults();
        results.values = null;
        results.count = 0;
        return results;
    }

    /**
     * rows must not be null. The count is taken now, so later changes to rows do not update it.
     */
    public static <T> Filter.FilterResults listResults(List<T> rows) {
        Filter.FilterResults results = new Filter.FilterResults();
        results.values = rows;
        results.count = rows.size();
        return results;
    }
}
