package net.dorrilin.common.model;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A staff directory keyed by its directoryID. The server JSON is stored as it came and read per
 * organization: {directoryID, organizations: [{organizationID, roleGroups: [...], vips: [...]}]}.
 */
@DatabaseTable(tableName = "Directory")
public class Directory {

    /**
     * The response's "directoryID"; 0 when it is missing.
     */
    @DatabaseField(columnName = "_id", id = true)
    private int id;

    @DatabaseField(columnName = "json", dataType = DataType.LONG_STRING)
    private String jsonString;

    /** Parsed jsonString, filled on first use. */
    private JSONObject json;

    public Directory() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        return String.format("<Directory:%s>", id);
    }

    /** The role groups ({name, accounts}) of the organization, in server order. */
    @NonNull
    public List<JSONObject> getRoleGroups(int orgID) {
        return orgList(orgID, "roleGroups");
    }

    /** The VIP accounts ({accountID, name, title, thumbnail}) of the organization, in server order. */
    @NonNull
    public List<JSONObject> getVips(int orgID) {
        return orgList(orgID, "vips");
    }

    @NonNull
    private List<JSONObject> orgList(int orgID, String key) {
        // Rows read by ORMLite carry only jsonString, so the text is parsed here once and the
        // object reused.
        if (json == null) {
            json = PLUtil.parseJsonObject(jsonString, true);
        }
        List<JSONObject> ret = new ArrayList<>();
        JSONArray orgs = json.optJSONArray("organizations");
        for (int i = 0; orgs != null && i < orgs.length(); i++) {
            JSONObject org = orgs.optJSONObject(i);
            // Several entries with the same organizationID have their lists joined in order; no
            // match gives an empty list.
            if (org != null && org.optInt("organizationID") == orgID) {
                JSONArray items = org.optJSONArray(key);
                for (int j = 0; items != null && j < items.length(); j++) {
                    // optJSONObject yields null for non-object elements, so the list can hold
                    // nulls.
                    ret.add(items.optJSONObject(j));
                }
            }
        }
        return ret;
    }

    /** The directory described by the response; its id is the response's "directoryID". */
    @NonNull
    public static Directory fromJSON(@NonNull JSONObject jDirectory) {
        Directory d = new Directory();
        d.id = jDirectory.optInt("directoryID");
        d.json = jDirectory;
        // The text is what gets stored; json is set too so the first read does not parse it again.
        d.jsonString = jDirectory.toString();
        return d;
    }
}
