/*
 * Adapter listing organizations for a RecyclerView, built from a sorted mix of section header
 * strings and Organization objects for an optional ORMLite query. Each row carries a RowType whose
 * ordinal serves as the view type; onCreateViewHolder maps it back to the enum and the ViewHolder
 * picks its child views by type. Selecting an ORGANIZATION or ORG_STATUS row opens
 * OrganizationInfo with that org and, when set, the directory id. Filter updates are forwarded to
 * an optional Delegate after the superclass handles them.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.j256.ormlite.stmt.PreparedQuery;

import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.widget.OnRecyclerViewItemSelectedListener;
import net.dorrilin.common.widget.PLHeaderItemRecyclerViewHolder;

public class OrganizationRecyclerViewAdapter
    extends FilterableRecyclerViewAdapter<OrganizationAdapterRow, OrganizationRecyclerViewAdapter.ViewHolder>
    implements OnRecyclerViewItemSelectedListener {

    /**
     * -1 means none, and the "directoryID" extra is then left out; OrganizationInfo reads a
     * missing extra as 0.
     */
    public int directoryID = -1;

    private Delegate mDelegate;

    public OrganizationRecyclerViewAdapter() {
    }

    public OrganizationRecyclerViewAdapter(@Nullable PreparedQuery<Organization> filter) {
        setOrganizations(filter);
    }

    /**
     * Inserts into the row list with no change notification; the caller must notify the adapter.
     */
    public void addRow(OrganizationAdapterRow row, int index) {
        rows.add(index, row);
    }

    public void addRows(List<OrganizationAdapterRow> rows, int index) {
        this.rows.addAll(index, rows);
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal doubles as the view type, so the order of RowType values matters.
        return getRow(position).type.ordinal();
    }

    @Override
    public boolean isHeaderRow(OrganizationAdapterRow row) {
        return row.type == RowType.HEADER;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OrganizationAdapterRow row = getRow(position);

        // Stays null for HEADER and ALL_STATUS rows, which have no image.
        String imageUrl = null;
        switch (row.type) {
            case HEADER:
                holder.text1.setText((CharSequence) row.data);
                break;
            case ORGANIZATION: {
                Organization o = (Organization) row.data;
                holder.text1.setText(o.getName());
                imageUrl = o.getThumbnail();
                break;
            }
            case ALL_STATUS: {
                AllStatusRow statusRow = (AllStatusRow) row.data;
                holder.text1.setText(
                    Organization.getStatusText(
                        statusRow.status, statusRow.statusDescription, statusRow.statusStartTime, true
                    )
                );
                break;
            }
            case ORG_STATUS: {
                Organization o = row.getAsOrganization();
                holder.text1.setText(o.getName());
                holder.text2.setText(Organization.getStatusText(o.getStatusName()));
                imageUrl = o.getThumbnail();
                break;
            }
        }

        // Only ORGANIZATION and ORG_STATUS holders have an image view.
        if (holder.imageView != null) {
            if (PLUtil.validateString(imageUrl)) {
                holder.imageView.setImageUrl(imageUrl, NetworkUtil.getSharedImageLoader());
            } else {
                // Clears a recycled view so the previous row's image does not remain.
                holder.imageView.setImageUrl(null, null);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Reverses the ordinal used in getItemViewType.
        RowType rowType = PLUtil.enumFromOrdinal(viewType, RowType.class);
        switch (rowType) {
            case HEADER:
                holder = new ViewHolder(inflater.inflate(R.layout.new_list_header, parent, false), rowType);
                break;
            case ORGANIZATION:
                holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_oneline_leftimage_nopad, parent, false), rowType);
                break;
            case ALL_STATUS:
                holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_wrap, parent, false), rowType);
                break;
            case ORG_STATUS:
                holder = new ViewHolder(inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, parent, false), rowType);
                break;
            default:
                holder = null;
                break;
        }
        return holder;
    }

    @Override
    protected void onFilterUpdated() {
        super.onFilterUpdated();
        if (mDelegate != null) {
            mDelegate.onFilterUpdated();
        }
    }

    @Override
    public void onItemSelected(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int index, long itemID) {
        // HEADER and ALL_STATUS rows ignore selection.
        OrganizationAdapterRow row = getRow(index);

        switch (row.type) {
            case ORGANIZATION:
            case ORG_STATUS: {
                Organization o = row.getAsOrganization();

                Intent i = new Intent(recyclerView.getContext(), OrganizationInfo.class);
                i.putExtra("org", o);
                if (directoryID != -1) {
                    i.putExtra("directoryID", directoryID);
                }
                recyclerView.getContext().startActivity(i);
                break;
            }
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * The query narrows the list; the sorted result mixes header strings and organizations, e.g.
     * ["A", Acme, Alpha, "B", Beta] becomes header, two org rows, header, one org row.
     */
    public void setOrganizations(@Nullable PreparedQuery<Organization> query) {
        List<Object> objects = Organization.getSortedOrgList(query);

        // Resets the filter and drops old rows before adding; entries of any other type are
        // skipped.
        resetFilter();
        clear();

        for (Object obj : objects) {
            if (obj instanceof CharSequence) {
                add(OrganizationAdapterRow.headerRow((CharSequence) obj));
            }
            else if (obj instanceof Organization) {
                add(OrganizationAdapterRow.organizationRow((Organization) obj));
            }
        }

        notifyDataSetChanged();
    }

    public interface Delegate {
        void onFilterUpdated();
    }
    public class ViewHolder extends PLHeaderItemRecyclerViewHolder<OrganizationAdapterRow> {
        public TextView text1;
        public NetworkImageView imageView;
        public TextView text2;

        /**
         * HEADER and ALL_STATUS layouts are themselves the TextView; the two organization layouts
         * are looked up by child id and share the organization placeholder image.
         */
        ViewHolder(View itemView, RowType rowType) {
            super(itemView);

            switch (rowType) {
                case HEADER:
                    this.text1 = (TextView) itemView;
                    break;
                case ORGANIZATION:
                    this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    this.imageView.setDefaultImageResId(R.drawable.organization_default);
                    this.imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
                case ALL_STATUS:
                    this.text1 = (TextView) itemView;
                    break;
                case ORG_STATUS:
                    this.text1 = (TextView) itemView.findViewById(android.R.id.text1);
                    this.text2 = (TextView) itemView.findViewById(android.R.id.text2);
                    this.imageView = (NetworkImageView) itemView.findViewById(R.id.image);
                    this.imageView.setDefaultImageResId(R.drawable.organization_default);
                    this.imageView.setErrorImageResId(R.drawable.organization_default);
                    break;
            }
        }

        @NonNull
        @Override
        protected PLRecyclerViewAdapter<OrganizationAdapterRow, ?> getAdapter() {
            return OrganizationRecyclerViewAdapter.this;
        }

        @Override
        protected boolean rowIsHeader(@NonNull OrganizationAdapterRow row) {
            return row.type == RowType.HEADER;
        }
    }

    public enum RowType {
        HEADER,
        ALL_STATUS,
        ORG_STATUS,
        ORGANIZATION,
    }
}
