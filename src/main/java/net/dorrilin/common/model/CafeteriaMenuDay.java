package net.dorrilin.common.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.dorrilin.common.DateUtil;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.util.ComparisonChain;
import net.dorrilin.common.util.Predicate;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances of CafeteriaMenuDay represent the menu for a CafeteriaMenu for a date.
 */
@DatabaseTable(tableName = "CafeteriaMenuDay")
public class CafeteriaMenuDay implements Serializable, Comparable<CafeteriaMenuDay> {

    /**
     * No-argument constructor for ORMLite, which fills the fields from the row; menu, date and id
     * stay null until then.
     */
    public CafeteriaMenuDay() {}

    /**
     * The menu must be assigned before updateFromJson, because the id is built from menu.getId().
     */
    public CafeteriaMenuDay(@NonNull JSONObject info, @NonNull CafeteriaMenu menu) {
        this.menu = menu;
        this.updateFromJson(info);
    }

    @DatabaseField(dataType = DataType.DATE_TIME)
    private DateTime date;

    /**
     * Primary key joining the menu id and the date as yyyy-MM-dd, so each menu has at most one row
     * per day; saving the same menu and day again targets the same row.
     */
    @DatabaseField(columnName = "_id", id = true)
    private String id; //{menu.id}-{date} This matches up the date with its corresponding menu e.g. 44-2018-08-01

    @DatabaseField(columnName = "menuID", foreign = true, foreignAutoRefresh = true)
    private CafeteriaMenu menu;

    @DatabaseField(columnName = "items", canBeNull = true, dataType = DataType.LONG_STRING)
    private String itemsString;

    /**
     * Parsed form of itemsString, not stored or serialized; it is filled lazily by getItems and kept
     * in step by setItems.
     */
    private transient JSONObject items;

    @Override
    public int compareTo(@NonNull CafeteriaMenuDay another) {
        // Orders by date first, then by menu for days that share a date.
        return ComparisonChain.start()
                              .compare(getDate(), another.getDate())
                              .compare(getMenu(), another.getMenu())
                              .result();
    }

    /** Returns the full URL where the complete menu for that day on that menu can be found */
    public String fullMenuUrl() {

        // Stays null for any menu type other than NUTRISLICE.
        String fullMenuUrl = null;

        if (menu.getMenuType().equals("NUTRISLICE")) {
            String domain = menu.getExtraInfo().optString("domain");
            String locationSlug = menu.getExtraInfo().optString("location_slug");
            String menuSlug = menu.getExtraInfo().optString("menu_slug");

            JSONObject urls = menu.getExtraInfo().optJSONObject("urls");
            String mobileMenuByDateUrlTemplate = null;

            if (urls != null) {
                mobileMenuByDateUrlTemplate = urls.optString("mobile_menu_by_date_url_template");
            }
            
            // When a per-date template is given, its {year}, {month} and {day} placeholders are
            // filled from this day's date in the login org's timezone.
            if (PLUtil.validateString(mobileMenuByDateUrlTemplate)) {
                mobileMenuByDateUrlTemplate = mobileMenuByDateUrlTemplate.replace("{year}",
                                                                                  DateUtil.formatDateTime(this.date, "yyyy", DateUtil.getLoginOrgTimezone()));
                mobileMenuByDateUrlTemplate = mobileMenuByDateUrlTemplate.replace("{month}",
                                                                                  DateUtil.formatDateTime(this.date, "MM", DateUtil.getLoginOrgTimezone()));
                mobileMenuByDateUrlTemplate = mobileMenuByDateUrlTemplate.replace("{day}",
                                                                                  DateUtil.formatDateTime(this.date, "dd", DateUtil.getLoginOrgTimezone()));
                                                                        
                // The template is expected to start with a slash, since it is appended right after
                // the domain.
                fullMenuUrl = String.format(Locale.US, "http://%s%s", domain, mobileMenuByDateUrlTemplate);
            } else {
                // Fallback path built from the location and menu slugs, e.g.
                // domain/mobile/loc/menu/2018-08-01.
                String datestamp = DateUtil.formatDateTime(this.date, "yyyy-MM-dd", DateUtil.getLoginOrgTimezone());
                fullMenuUrl = String.format("http://%s/mobile/%s/%s/%s", domain, locationSlug, menuSlug, datestamp);
            }

        }

        return fullMenuUrl;
    }

    /** The date that this menu is provided for. */
    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    /** Returns the list of image URLs for today's menu. */
    @NonNull
    public List<String> getImages() {
        return getImages(getItems());
    }

    /** The JSONObject containing the menu for this date. */
    @NonNull
    public JSONObject getItems() {
        // Parses lazily from the stored string the first time, then keeps the result.
        if (items == null) {
            items = PLUtil.parseJsonObject(itemsString, true);
        }
        return items;
    }

    public void setItems(@Nullable JSONObject items) {
        this.items = items;
        // Keeps the stored column in step with the in-memory object, so the next save writes what
        // was set.
        if (items == null) {
            this.itemsString = null;
        } else {
            this.itemsString = items.toString();
        }
    }

    /** Returns the text for this menu. */
    @NonNull
    public String getItemsText() {
        return getItemsText(getItems());
    }

    /**
     * Returns the LocalDate for this day in the login org's timezone.
     */
    public LocalDate getLocalDate() {
        // Converts to the login org's zone first, so the calendar day matches the day the date was
        // parsed for.
        return date.withZone(DateUtil.getLoginOrgTimezone()).toLocalDate();
    }

    public CafeteriaMenu getMenu() {
        return menu;
    }

    public void updateFromJson(@NonNull JSONObject json) {
        // The date is parsed as midnight in the login org's timezone, and the id below is
        // formatted in the same zone, so the two agree on the day.
        this.date = DateUtil.parseDateTime(json.optString("date"), "yyyy-MM-dd", DateUtil.getLoginOrgTimezone());
        setItems(json.optJSONObject("items"));

        // Must run after date is set; e.g. menu 44 and 2018-08-01 give "44-2018-08-01".
        this.id = String.format("%s-%s", this.menu.getId(), DateUtil.formatDateTime(this.date, "yyyy-MM-dd", DateUtil.getLoginOrgTimezone()));
    }

    public static CafeteriaMenuDay fromJSON(@NonNull JSONObject info, @NonNull CafeteriaMenu menu) {
        return new CafeteriaMenuDay(info, menu);
    }

    /** Accepts a menu's items JSON object and returns the list of image URL's on that day */
    @NonNull
    public static List<String> getImages(@Nullable JSONObject items) {
        List<String> ret;

        if (items != null) {
            // Blank or empty entries are dropped, so the result holds only usable URLs.
            JSONArray jImages = items.optJSONArray("images");
            ret = PLUtil.filter(PLUtil.stringListFromJSONArray(jImages), new Predicate<String>() {
                @Override
                public boolean apply(String obj) {
                    return PLUtil.validateString(obj);
                }
            });
        } else {
            // Always returns a list, never null, so callers can iterate without a check.
            ret = new ArrayList<>();
        }
        return ret;
    }

    /** Joins the list of menu items into one single string, one item per line */
    @NonNull
    public static String getItemsText(@Nullable JSONObject items) {
        String ret = "";
        if (items != null) {

            JSONArray menuItems = items.optJSONArray("menu_items");

            // Returns "" when the array is missing or fails validation.
            if (PLUtil.validateJsonArray(menuItems)) {
                // The first item has no leading newline; each later one is prefixed with one,
                // giving one item per line with no trailing newline.
                ret = menuItems.optString(0);


                for (int i = 1; i < menuItems.length(); ++i) {
                    ret += String.format("\n%s", menuItems.optString(i));
                }
            }
        }

        return ret;
    }
}
