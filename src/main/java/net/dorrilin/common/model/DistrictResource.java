package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A district resource (a named document or site) belonging to an Organization. The table is
 * registered in Data; nothing reads or writes it yet.
 */
@DatabaseTable(tableName = "DistrictResource")
public class DistrictResource {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    @DatabaseField
    private String type;

    /**
     * foreignAutoRefresh loads the whole organization row each time a resource is read.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    public DistrictResource() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        return String.format("<DistrictResource:%s>", id);
    }
}
