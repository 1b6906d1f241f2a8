package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONObject;

/**
 * A phone number, SMS number, email address or postal address of an Account. Rows are stored
 * through Account.insertOrUpdate and read back through the account's delivery address collection.
 */
@DatabaseTable(tableName = "DeliveryAddress")
public class DeliveryAddress {

    /**
     * Constant names must match the server's "type" strings exactly, because fromJSON uses
     * valueOf; ORMLite also stores enums by name, so renaming one orphans stored rows.
     */
    public enum Type {
        PHONE(R.string.model_phone_number, R.string.Phone_Numbers),
        SMS(R.string.model_sms_number, R.string.TextSMS_Numbers),
        EMAIL(R.string.model_email_address, R.string.Email_Addresses),
        ADDRESS(R.string.model_street_address, R.string.Street_and_Mailing_Addresses);

        @StringRes private final int singular;
        @StringRes private final int plural;

        Type(@StringRes int singular, @StringRes int plural) {
            this.singular = singular;
            this.plural = plural;
        }

        /** The display label, e.g. "Phone Number", or "Phone Numbers" when plural. */
        public String toString(boolean plural) {
            return PLApplication.getContext().getString(plural ? this.plural : this.singular);
        }
    }

    /** The server id; AccountEdit narrows it to an int view id. */
    @DatabaseField(columnName = "_id", id = true)
    private long id;

    /** No foreignAutoRefresh, so loading an account does not load it again through its addresses. */
    @DatabaseField(columnName = "accountID", foreign = true)
    private Account account;

    @DatabaseField
    private Type type;

    /**
     * Server sort position; 0 when the JSON has no "order".
     */
    @DatabaseField
    private int order;

    @DatabaseField
    private String value;

    /**
     * False when the JSON has no "removeAllowed".
     */
    @DatabaseField
    private boolean removeAllowed;

    @DatabaseField
    private String address1;

    @DatabaseField
    private String address2;

    @DatabaseField
    private String city;

    @DatabaseField
    private String state;

    @DatabaseField
    private String zip;

    public DeliveryAddress() {
        // Default constructor needed by ORMLite
    }

    @Override
    public String toString() {
        return String.format("<DeliveryAddress:%s>", id);
    }

    public long getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public int getOrder() {
        return order;
    }

    public String getValue() {
        return value;
    }

    public boolean isRemoveAllowed() {
        return removeAllowed;
    }

    public String getAddress1() {
        return address1;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    /** The postal address on up to three lines: street, second line, then "city, state zip". */
    public String getFullAddress() {
        return formatAddress(address1, address2, city, state, zip, false);
    }

    /** The postal address on one line, as used for map searches. */
    public String getSingleLineAddress() {
        return formatAddress(address1, address2, city, state, zip, true);
    }

    /**
     * Joins the non-blank parts, e.g. "1 Main St\nSpringfield, IL 62701"; the single-line form uses
     * ", " between the lines. Shared with Organization.getAddress and the delivery preferences headers.
     */
    @NonNull
    public static String formatAddress(String address1, String address2, String city, String state, String zip, boolean singleLine) {
        // Builds the last line, e.g. state "IL" and zip "62701" give "IL 62701"; zip alone gives
        // "62701".
        String last = "";
        for (String part : new String[]{state, zip}) {
            if (PLUtil.validateString(part)) {
                last += (last.isEmpty() ? "" : " ") + part.trim();
            }
        }
        // City leads the last line, e.g. "Springfield, IL 62701", or just "Springfield" without
        // state and zip.
        if (PLUtil.validateString(city)) {
            last = city.trim() + (last.isEmpty() ? "" : ", " + last);
        }
        List<String> lines = new ArrayList<>();
        // Blank parts are dropped, so no empty lines or doubled separators appear; all blank gives
        // "".
        for (String line : new String[]{address1, address2, last}) {
            if (PLUtil.validateString(line)) {
                lines.add(line.trim());
            }
        }
        // Single-line example: "1 Main St, Springfield, IL 62701".
        return TextUtils.join(singleLine ? ", " : "\n", lines);
    }

    /** Builds an address of the given account from the server JSON. */
    @NonNull
    static DeliveryAddress fromJSON(@NonNull JSONObject jAddress, @NonNull Account account) {
        DeliveryAddress a = new DeliveryAddress();
        // 0 when the JSON has no "id".
        a.id = jAddress.optLong("id");
        a.account = account;
        try {
            // valueOf is case-sensitive, and a missing "type" gives "", which also lands in the
            // catch.
            a.type = Type.valueOf(jAddress.optString("type"));
        } catch (IllegalArgumentException e) {
            // An unknown type is kept without a type, so no section lists it.
            a.type = null;
        }
        a.order = jAddress.optInt("order");
        a.value = jAddress.optString("value");
        a.removeAllowed = jAddress.optBoolean("removeAllowed");
        a.address1 = jAddress.optString("address1");
        a.address2 = jAddress.optString("address2");
        a.city = jAddress.optString("city");
        a.state = jAddress.optString("state");
        a.zip = jAddress.optString("zip");
        return a;
    }
}
