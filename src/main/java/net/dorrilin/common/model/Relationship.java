package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.R;

import org.json.JSONObject;

/**
 * A family link from an Account to a relative's account, stored through Account.insertOrUpdate.
 */
@DatabaseTable(tableName = "Relationship")
public class Relationship {

    /**
     * Each type carries the string resource of the header for its section of relatives.
     */
    public enum Type {
        PARENT(R.string.model_relationship_parents),
        CHILD(R.string.model_relationship_children),
        SIBLING(R.string.model_relationship_siblings),
        OTHER(R.string.model_relationship_other);

        @StringRes private final int header;

        Type(@StringRes int header) {
            this.header = header;
        }

        /** Unknown or missing types become OTHER. */
        @NonNull
        public static Type fromString(@NonNull String s) {
            try {
                // valueOf matches only the exact constant name, so "parent" or the empty string
                // becomes OTHER.
                return Type.valueOf(s);
            } catch (IllegalArgumentException ex) {
                return OTHER;
            }
        }

        /** The section header shown above relatives of this type. */
        @Override
        public String toString() {
            // The header is read through the application context, so PLApplication must already
            // hold a context.
            return PLApplication.getContext().getString(header);
        }
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private int id;

    /** No foreignAutoRefresh, so loading an account does not load it again through its relatives. */
    @DatabaseField(columnName = "accountID", foreign = true)
    private Account account;

    /**
     * ORMLite stores an enum by its name by default, so renaming a constant leaves stored rows
     * matching no constant.
     */
    @DatabaseField
    private Type type;

    @DatabaseField
    private int relativeAccountID;

    @DatabaseField
    private String relativeName;

    @DatabaseField
    private String thumbnail;

    @DatabaseField
    private boolean viewable;

    public Relationship() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        // Shows only the id, which stays 0 until ORMLite has inserted the row.
        return String.format("<Relationship:%s>", id);
    }

    public Type getType() {
        return type;
    }

    public int getRelativeAccountID() {
        return relativeAccountID;
    }

    public String getRelativeName() {
        return relativeName;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isViewable() {
        return viewable;
    }

    /** Builds a relationship of the given account from the server JSON. */
    @NonNull
    static Relationship fromJSON(@NonNull JSONObject jRelationship, @NonNull Account account) {
        Relationship r = new Relationship();
        r.account = account;
        // optString gives "" for a missing key, which fromString turns into OTHER.
        r.type = Type.fromString(jRelationship.optString("type"));
        // A missing or non-numeric relativeAccountID becomes 0.
        r.relativeAccountID = jRelationship.optInt("relativeAccountID");
        // A missing name or thumbnail is stored as "", never null.
        r.relativeName = jRelationship.optString("relativeName");
        r.thumbnail = jRelationship.optString("thumbnail");
        // A missing flag reads as false, so the relative is not viewable.
        r.viewable = jRelationship.optBoolean("viewable");
        return r;
    }
}
