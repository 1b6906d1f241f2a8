package net.dorrilin.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.util.HeaderItemRow;
import net.dorrilin.common.util.RecyclerViewRow;

/**
 * Keeps the full rows list alongside a filtered copy. Item count, lookup and index calls read the
 * filtered copy whenever filtered is true.
 */
public abstract class FilterableRecyclerViewAdapter<RowType, ViewHolderType extends RecyclerView.ViewHolder>
        extends PLRecyclerViewAdapter<RowType, ViewHolderType> {

    public boolean filtered = false;
    protected Filter filter;
    protected boolean currentlyFiltering = false;
    protected CharSequence filterString = null;
    private List<RowType> filteredRows = new ArrayList<>();

    public FilterableRecyclerViewAdapter() {
        this(new ArrayList<RowType>());
    }

    public FilterableRecyclerViewAdapter(@NonNull List<RowType> rows) {
        this(rows, null);
    }

    /**
     * Sets the filter and rows list
     *
     * @param rows   Rows to keep internally
     * @param filter Optional filter. DefaultFilter will be used if none is given.
     */
    public FilterableRecyclerViewAdapter(@NonNull List<RowType> rows, @Nullable final Filter filter) {
        super(rows);
        // The filter is set on the main thread, so getFilter() may return null until that runnable
        // has run.
        PLUtil.executeOnMainThread(new Runnable() {
            @Override public void run() {
                setFilter(filter != null ? filter : new DefaultFilter());
            }
        });
    }

    public void filter(String constraint) {
        if (constraint == null) {
            resetFilter();
        } else {
            // The flag is set before filtering starts, because setFilterResults discards final
            // results that arrive while the flag is false.
            setCurrentlyFiltering(true);
            onFilterUpdated();
            getFilter().filter(constraint);
        }
    }

    /**
     * Case-insensitive substring match. DefaultFilter sets filterString before any call; a reset
     * on the main thread may null it while the worker filters, and then nothing is kept (those
     * results are dropped).
     */
    boolean filterShouldKeep(RowType row) {
        PLFilter.PLFilterable f = getFilterable(row);
        if (f == null) {
            throw new UnsupportedOperationException("filterShouldKeep must be overridden unless getFilterable returns a value");
        }

        String rowText = f.getFilterString().toLowerCase();
        CharSequence constraint = filterString;
        return constraint != null && rowText.contains(constraint.toString().toLowerCase());
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public CharSequence getFilterString() {
        return filterString;
    }

    /**
     * This method is not used in normal execution unless you don't override filterShouldKeep.
     * The default implementation expects the RowType object, or the data of a RecyclerViewRow, to implement the
     * PLFilterable interface.
     */
    @Nullable
    protected PLFilter.PLFilterable getFilterable(RowType row) {
        PLFilter.PLFilterable f;
        if (row instanceof PLFilter.PLFilterable) {
            f = (PLFilter.PLFilterable) row;
        } else if (row instanceof RecyclerViewRow && ((RecyclerViewRow) row).data instanceof PLFilter.PLFilterable) {
            f = (PLFilter.PLFilterable) ((RecyclerViewRow) row).data;
        } else {
            f = null;
        }
        return f;
    }

    @Override public int getItemCount() {
        return filtered ? filteredRows.size() : rows.size();
    }

    @Override
    public RowType getRow(int position) {
        return filtered ? filteredRows.get(position) : rows.get(position);
    }

    @Override public int indexOfRow(RowType row) {
        return filtered ? filteredRows.indexOf(row) : rows.indexOf(row);
    }

    public boolean isCurrentlyFiltering() {
        return currentlyFiltering;
    }

    public void setCurrentlyFiltering(boolean currentlyFiltering) {
        this.currentlyFiltering = currentlyFiltering;
    }

    @Override public boolean isEmpty() {
        return filtered ? filteredRows.isEmpty() : rows.isEmpty();
    }

    public boolean isHeaderRow(RowType row) {
        return row instanceof HeaderItemRow && ((HeaderItemRow) row).isHeader();
    }

    /**
     * Called when the filtering state changes
     */
    protected void onFilterUpdated() {

    }

    /**
     * A reset clears currentlyFiltering, so results from a filter still in flight are logged and
     * dropped.
     */
    public void resetFilter() {
        currentlyFiltering = false;
        filtered = false;
        filterString = null;
        onFilterUpdated();
        notifyDataSetChanged();
    }

    /**
     * Final results of filter
     */
    public void setFilterResults(CharSequence constraint, @Nullable List<RowType> rows) {
        setFilterResults(constraint, rows, false);
    }

    /**
     * Called to report the results of the filtering operation. Set <code>intermediateResults</code> to true if the
     * filter will be reporting more results asynchronously. Set it false if this is the last time the transaction will be updated.
     *
     * @param constraint          The constraint the rows were filtered with
     * @param rows                The rows to set, or an empty array to filter out everything
     * @param intermediateResults True if the filter will report more results afterwards, false if this is the last filter update before it's done
     */
    public void setFilterResults(CharSequence constraint, @Nullable List<RowType> rows, boolean intermediateResults) {
        // Intermediate results are always applied. Final results are applied only while a filter
        // is active, and they end that active state.
        if (intermediateResults || currentlyFiltering) {
            if (!intermediateResults) {
                currentlyFiltering = false;
            }
            if (rows != null) {
                // Stores the given list itself, not a copy, so later changes to it show in the
                // adapter.
                filteredRows = rows;
            } else {
                // Null results empty the filtered view, so nothing is shown; a list that an
                // earlier call passed in is left as it is.
                filteredRows = new ArrayList<>();
            }
            filterString = constraint;
            filtered = true;
            onFilterUpdated();
            notifyDataSetChanged();
        } else {
            PLLog.warn("FilterableRecyclerViewAdapter", "Filter results received when not currently filtering...");
        }
    }

    /**
     * Runs performFiltering on the Filter's worker thread, and it writes the adapter fields from
     * there.
     */
    public class DefaultFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // filter() set the flag; a reset since then cancels this request, whose results
            // setFilterResults then drops.
            if (!currentlyFiltering) {
                return PLFilter.nullResults();
            }
            filterString = constraint;

            FilterResults results;
            if (constraint == null) {
                // no constraint
                results = PLFilter.nullResults();
            } else {
                // filter out rows
                List<RowType> matchingRows = new ArrayList<>();
                // A header is emitted only before its first matching row. Headers with no matching
                // rows are left out.
                RowType lastHeader = null;
                for (RowType row : rows) {
                    if (isHeaderRow(row)) {
                        lastHeader = row;
                    } else if (filterShouldKeep(row)) {
                        if (lastHeader != null) {
                            matchingRows.add(lastHeader);
                            lastHeader = null;
                        }
                        matchingRows.add(row);
                    }
                }
                results = PLFilter.listResults(matchingRows);
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A null constraint yields PLFilter.nullResults(), and those results still go through
            // setFilterResults.
            setFilterResults(constraint, (List<RowType>) results.values);
        }
    }
}
