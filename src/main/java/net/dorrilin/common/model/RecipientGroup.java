/*
 * Represents a group of recipients belonging to an Organization, stored in the RecipientGroup
 * table with organizationID as a foreign key that is loaded with each row. fromJSON builds a group
 * from server JSON together with its position. The static queries read groups back sorted by that
 * position, either for all organizations as one flat list or for a single organization wrapped in
 * HeaderItemRow. Hashing and equality are computed from the id, the organization id and the name.
 */
package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.DatabaseUtil;
import net.dorrilin.common.PLFilter;
import net.dorrilin.common.util.HeaderItemRow;

import org.json.JSONObject;

@DatabaseTable(tableName = "RecipientGroup")
public class RecipientGroup implements Serializable, PLFilter.PLFilterable {
    /**
     * A String key, so a numeric "groupID" is stored as its decimal text.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String count;
    @DatabaseField
    private String type;
    @DatabaseField
    private Integer roleID;
    @DatabaseField
    private Integer removeWithGroupID;
    @DatabaseField(columnName = "organizationID", foreign = true, foreignAutoRefresh = true)
    private Organization organization;
    /**
     * Position within the organization; the caller of fromJSON supplies it, and the queries sort
     * by it.
     */
    @DatabaseField
    private Integer order;

    public RecipientGroup() {
    }

    public RecipientGroup(String id, String name, String count, String type, int roleID, int removeWithGroupID,
                          Organization organization, int order) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.type = type;
        this.roleID = roleID;
        this.removeWithGroupID = removeWithGroupID;
        this.organization = organization;
        this.order = order;
    }

    /**
     * roleID stays null when its key is absent, and removeWithGroupID is not set here.
     */
    public static RecipientGroup fromJSON(JSONObject jGroup, Organization org, int order) {
        RecipientGroup group = new RecipientGroup();

        // The id may arrive either as "groupID" or as "id"
        group.id = jGroup.has("groupID") ? Integer.toString(jGroup.optInt("groupID")) : jGroup.optString("id");

        group.name = jGroup.optString("name");
        group.count = jGroup.optString("count");
        group.type = jGroup.optString("type");
        if (jGroup.has("roleID"))
            group.roleID = jGroup.optInt("roleID");
        group.organization = org;
        group.order = order;

        return group;
    }
    //<editor-fold desc="Getters/Setters">
    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public int getRemoveWithGroupID() {
        return removeWithGroupID;
    }

    public void setRemoveWithGroupID(int removeWithGroupID) {
        this.removeWithGroupID = removeWithGroupID;
    }

    public Integer getRoleID() {
        return roleID;
    }

    public void setRoleID(int roleID) {
        this.roleID = roleID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns a mixed list in which each Organization is followed by its groups in position order,
     * and organizations without groups are left out. For example, A with two groups and B with
     * none give [A, A's first group, A's second group].
     */
    public static List getAllRecipientGroups() {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<Object>>() {
            @Nullable
            @Override
            public List<Object> databaseTransaction(@NonNull Data db) throws SQLException {
                List<Object> results = new ArrayList<Object>();
                Dao<RecipientGroup, String> dao = db.getRecipientGroups();
                List<Organization> orgs = db.getOrganizations().queryForAll();
                for (Organization o : orgs) {
                    List<RecipientGroup> group = dao.queryBuilder().orderBy("organizationID", true)
                            .orderBy("order", true)
                            .where().eq("organizationID", o.getId()).query();
                    if (!group.isEmpty()) {
                        results.add(o);
                        results.addAll(group);
                    }
                }

                return results;
            }
        });
    }

    public static List<HeaderItemRow<RecipientGroup>> getGroupsForOrg(final Organization org) {
        return DatabaseUtil.executeBlock(new DatabaseUtil.DatabaseBlock<List<HeaderItemRow<RecipientGroup>>>() {
            @Nullable
            @Override
            public List<HeaderItemRow<RecipientGroup>> databaseTransaction(@NonNull Data db)
                    throws SQLException {
                List<RecipientGroup> groups = db.getRecipientGroups().queryBuilder()
                        .orderBy("order", true)
                        .where().eq("organizationID", org.getId()).query();
                return HeaderItemRow.wrapItemList(groups);
            }
        });
    }
    //</editor-fold>

    @Override
    public String toString() {
        // Needs a loaded organization, whose name is appended.
        return name + "(" + count + ") - " + organization.getName();
    }

    @Override
    public int hashCode() {
        // Needs a non-null id, organization and name. For example, id "5" (hash 53), organization
        // id 2 and name "A" (hash 65) give 53*123 + 2*343 + 65*321 = 6519 + 686 + 20865 = 28070.
        int code = id.hashCode() * 123;
        code += organization.getId() * 343;
        code += name.hashCode() * 321;
        return code;
    }

    @Override
    public boolean equals(Object o) {
        // Two groups are equal exactly when their hashCode values match.
        return (o instanceof RecipientGroup) && this.hashCode() == o.hashCode();
    }

    @Override
    public String getFilterString() {
        return name;
    }
}
