package net.dorrilin.common;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

/**
 * A row of OrganizationRecyclerViewAdapter: a section header (data = its text) or an organization
 * (data = the Organization, which the adapter's filter matches by name).
 */
public class OrganizationAdapterRow extends RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> {

    /**
     * The constructor is private, so rows come only from the two factories and the type always
     * matches the data.
     */
    private OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType type, Object data) {
        super(type, data);
    }

    public static OrganizationAdapterRow headerRow(CharSequence header) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.HEADER, header);
    }

    public static OrganizationAdapterRow organizationRow(Organization organization) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ORGANIZATION, organization);
    }

    /**
     * This is valid only for ORGANIZATION rows. On a header row the cast throws
     * ClassCastException.
     */
    public Organization getAsOrganization() {
        return (Organization) data;
    }
}
