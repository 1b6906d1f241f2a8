package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link listed for an Organization. The table is registered in Data; nothing reads or writes it yet.
 */
@DatabaseTable(tableName = "Link")
public class Link {

    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String url;

    /**
     * Sort position among an organization's links.
     */
    @DatabaseField
    private int order;

    /**
     * foreignAutoRefresh loads the whole organization row with each link.
     */
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;

    public Link() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        return String.format("<Link:%s>", id);
    }
}
