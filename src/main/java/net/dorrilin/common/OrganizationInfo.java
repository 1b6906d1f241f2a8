/*
 * Activity that shows one organization's details: image, name with a tag line, contact fields,
 * extra directory info rows and, when a directory is loaded, its role groups and VIP accounts. The
 * org comes from a serialized intent extra or the local database; if neither has it, a load is
 * started and organizationsLoaded later re-reads the database. setupPage is the single render
 * path, reached directly, from directoryLoaded, after a business fetch or after an org load, and
 * it reads the shared org and directory fields. The refresh menu item and an "ORGS_UPDATED"
 * broadcast both restart loading, and onDestroy cancels the tagged callback and unregisters the
 * receiver.
 */
package net.dorrilin.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.ExternalApp;
import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.Joiner;
import net.dorrilin.common.util.NetworkUtil;
import net.dorrilin.common.util.VolleyListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationInfo extends PLActivity {
    /**
     * Static, so it is one flag for every instance; true between onResume and onPause.
     */
    public static boolean isOnScreen = false;
    /**
     * Taken from the "orgID" extra, falling back to the passed org's id or 0; used for the
     * database lookup, the business fetch and the directory's role group and VIP lookups.
     */
    private int orgID;
    /**
     * 0 means no directory, and rendering then goes straight to setupPage; any other value makes
     * rendering wait for loadDirectory.
     */
    private int directoryID;
    /**
     * Chooses the refresh path in refreshOrgs: a single API fetch for businesses, a full
     * organization reload otherwise.
     */
    private boolean isBusiness;
    private OrganizationsChangedReceiver mBroadcastReceiver;
    /**
     * Null until onCreateOptionsMenu runs; its action view is swapped to a refresh layout while a
     * refresh is running and reset to null when it ends.
     */
    private MenuItem refreshItem;
    /**
     * May still be null after onCreate when the org had to be loaded; setupPage dereferences it
     * throughout.
     */
    private Organization org;
    /**
     * Null unless directoryLoaded has run; setupPage builds the role group and VIP section only
     * when it is set.
     */
    private Directory directory;

    @SuppressWarnings("unused")
    public void callPhone(View view) {
        PLUtil.callPhone(org.getPhone(), this);
    }

    @Override
    protected void directoryLoaded(Directory directory) {
        // Stores the directory before rendering so setupPage can build the account section from
        // it.
        this.directory = directory;
        setupPage();
    }

    @Nullable
    @Override
    protected String getAnalyticsViewTitle() {
        // Reads the same "isBusiness" extra that onCreate copies into the field.
        return getIntent().getBooleanExtra("isBusiness", false)
                ? "Place Info" : "Directory - Organization Info";
    }

    /**
     * Looks the org up in the local database by orgID; an org the database lacks (a business
     * passed in the intent) is kept. When loadIfNeeded is true and there is none, it starts a load
     * whose completion comes back through organizationsLoaded under the "OrganizationInfo" tag.
     */
    private void initOrg(boolean loadIfNeeded) {
        Organization stored = DatabaseUtil.queryForId(Organization.class, orgID);
        // A null result leaves any org already set, so an org passed in the intent survives a
        // lookup that finds nothing.
        if (stored != null) {
            org = stored;
        }
        if (loadIfNeeded && org == null) {
            Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only supplies a default title when the intent lacks a usable one; the "title" extra
        // itself is not applied here.
        if (!PLUtil.validateString(getIntent().getStringExtra("title"))) {
            setTitle(getString(R.string.placeholder_info, PLUtil.getOrgLabel(false)));
        }

        setContentView(R.layout.organization_info);

        org = (Organization) getIntent().getSerializableExtra("org");
        // Example: an org extra with id 42 and no "orgID" extra gives orgID 42; with neither extra
        // it is 0.
        orgID = getIntent().getIntExtra("orgID", org != null ? org.getId() : 0);
        isBusiness = getIntent().getBooleanExtra("isBusiness", false);
        directoryID = getIntent().getIntExtra("directoryID", 0);

        // Without an org extra, try the database and start a load if it has nothing.
        if (org == null) {
            initOrg(true);
        }

        // When org is still null nothing renders now; organizationsLoaded renders once the load
        // completes. With a directory, the first render waits for the directory.
        if (org != null) {
            if (directoryID != 0) {
                loadDirectory(directoryID);
            }
            else {
                setupPage();
            }
        }

        // Paired with the unregisterReceiver call in onDestroy.
        mBroadcastReceiver = new OrganizationsChangedReceiver();
        PLUtil.registerReceiver(mBroadcastReceiver, "ORGS_UPDATED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE, R.string.Refresh);
        refreshItem
            .setIcon(R.drawable.ic_menu_refresh)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Every load this screen starts uses the "OrganizationInfo" tag, so this cancels callbacks
        // for all of them.
        Organization.cancelOrgLoadedCallback("OrganizationInfo");
        PLUtil.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_refresh) {
            refreshOrgs();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        isOnScreen = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnScreen = true;
    }

    /**
     * The passed list is ignored; the org is re-read from the database by orgID.
     */
    @Override
    public void organizationsLoaded(@Nullable List<Organization> orgs) {
        // A load started in onCreate can finish before the options menu exists, so refreshItem may
        // still be null here.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }

        // false so that an org still missing does not start another load.
        initOrg(false);
        if (directoryID != 0) {
            loadDirectory(directoryID);
        }
        else {
            setupPage();
        }
    }

    private void refreshOrgs() {
        // Shows the refresh layout in the menu slot; both branches below reset it when they
        // finish.
        refreshItem.setActionView(R.layout.abs_refresh);

        if (isBusiness) {
            Api.BusinessGet(orgID, new VolleyListener<JSONObject>(this) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    // On failure the current org and page stay as they were.
                    refreshItem.setActionView(null);
                }

                @Override
                public void onResponse(JSONObject response) {
                    super.onResponse(response);
                    refreshItem.setActionView(null);
                    // Replaces the org wholesale with one built from the response; the directory
                    // is kept.
                    org = new Organization(response);

                    // Only a non-empty "imageURL" overrides the image; otherwise whatever the
                    // constructor set remains.
                    if (PLUtil.validateString(response.optString("imageURL"))) {
                        org.setImage(response.optString("imageURL"));
                    }

                    setupPage();
                }
            });
        }
        else {
            PLUtil.clearUpdatedTime(PLUtil.Resource.SCHOOLS);

            // Completion returns through organizationsLoaded, which re-reads the org and renders
            // again.
            Organization.loadOrganizationsWithCompletion("OrganizationInfo", this);
        }
    }

    @SuppressWarnings("unused")
    public void sendEmail(View view) {
        PLUtil.sendEmail(org.getEmail(), this);
    }

    private void setupPage() {
        // Every path into this method has its data by now, so the loading state is dropped first.
        showLoading(false);

        NetworkImageView orgImageView = (NetworkImageView) findViewById(R.id.organization_image);
        // Default and error images give the same placeholder when there is no URL or the download
        // fails.
        orgImageView.setDefaultImageResId(R.drawable.organization_default);
        orgImageView.setErrorImageResId(R.drawable.organization_default);

        if (PLUtil.validateString(org.getImage())) {
            orgImageView.setImageUrl(org.getImage(), NetworkUtil.getSharedImageLoader());
        }

        // Tags are stored as a JSON array string and shown as a second line under the name;
        // example: ["Math","Science"] gives the name over "Math, Science".
        if (PLUtil.validateString(org.getTags())) {
            try {
                JSONArray jsonArray = new JSONArray(org.getTags());
                List<String> l = new ArrayList<>();
                for (int i=0; i < jsonArray.length(); i++) {
                    l.add(jsonArray.getString(i));
                }

                ((TextView)findViewById(R.id.organization_name)).setText(
                    PLUtil.apply2LineStyle(org.getName(), Joiner.on(", ").join(l))
                );
            }
            catch (JSONException e) {
                ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
                // Tags that are not valid JSON fall back to the plain name.
                PLLog.printStackTrace(e);
            }
        }
        else {
            ((TextView) findViewById(R.id.organization_name)).setText(org.getName());
        }

        // Shadows the field and reads the same extra.
        boolean isBusiness = getIntent().getBooleanExtra("isBusiness", false);
        // Set by any section that shows content; decides at the end whether the empty view
        // appears.
        boolean hasData = false;

        // Each field below shows its group only for a valid string and explicitly hides it
        // otherwise, since this method reruns after refreshes and a field can vanish.
        if (PLUtil.validateString(org.getDescription())) {
            hasData = true;
            ((TextView) findViewById(R.id.description)).setText(Html.fromHtml(org.getDescription()));
            findViewById(R.id.description).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.description).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getStatusName())) {
            hasData = true;
            ((TextView)findViewById(R.id.status)).setText(org.getStatusText());
            findViewById(R.id.status_group).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.status_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getPhone())) {
            hasData = true;
            ((TextView)findViewById(R.id.organization_phone)).setText(org.getPhone());
            findViewById(R.id.phone_group).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.phone_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getEmail())) {
            hasData = true;
            ((TextView)findViewById(R.id.organization_email)).setText(org.getEmail());
            findViewById(R.id.email_group).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.email_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getUrl())) {
            hasData = true;
            ((TextView)findViewById(R.id.organization_url)).setText(org.getUrl());
            findViewById(R.id.website_group).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.website_group).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getAddress(false))) {
            hasData = true;
            ((TextView) findViewById(R.id.organization_address)).setText(org.getAddress(false));
            findViewById(R.id.address_group).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.address_group).setVisibility(View.GONE);
        }

        // The Facebook link is shown only for businesses, even if the org has one.
        if (isBusiness && PLUtil.validateString(org.getFacebookUrl())) {
            hasData = true;
            ((TextView) findViewById(R.id.facebookUrl)).setText(org.getFacebookUrl());
            findViewById(R.id.facebookGroup).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.facebookGroup).setVisibility(View.GONE);
        }

        if (PLUtil.validateString(org.getFax())) {
            hasData = true;
            ((TextView) findViewById(R.id.organizationFax)).setText(org.getFax());
            findViewById(R.id.faxGroup).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.faxGroup).setVisibility(View.GONE);
        }

        // Each entry is an object with "type", "label" and "value" and becomes a header plus a
        // clickable row; the container is cleared first so reruns do not duplicate rows, and
        // non-object entries are skipped.
        JSONArray directoryInfo = org.getDirectoryInfo();
        if (directoryInfo != null) {
            ViewGroup container = (ViewGroup) findViewById(R.id.directoryInfoGroup);
            container.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            for (int i = 0; i < directoryInfo.length(); i++) {
                final JSONObject jsonObject = directoryInfo.optJSONObject(i);
                if (jsonObject != null) {
                    hasData = true;
                    final String type = jsonObject.optString("type");
                    final String label = jsonObject.optString("label");
                    final String value = jsonObject.optString("value");
                    // ADDRESS values get a wrapping row; every other type gets a one-line row.
                    TextView header = (TextView) inflater.inflate(R.layout.new_list_header_light, container, false);
                    TextView row = (TextView)inflater.inflate(
                        "ADDRESS".equals(type) ? R.layout.new_list_row_wrap : R.layout.new_list_row_oneline, container, false
                    );

                    header.setText(jsonObject.optString("label"));
                    row.setText(value);
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entry's type picks the action for the value; unrecognized types
                            // do nothing on click.
                            switch (type) {
                                case "PHONE":
                                    PLUtil.callPhone(value, OrganizationInfo.this);
                                    break;
                                case "EMAIL":
                                    PLUtil.sendEmail(value, OrganizationInfo.this);
                                    break;
                                case "URL":
                                    PLUtil.visitWebsite(value, OrganizationInfo.this);
                                    break;
                                case "ADDRESS":
                                    PLUtil.viewAddress(value, label, OrganizationInfo.this);
                                    break;
                                case "EXTERNAL_APP":
                                    // EXTERNAL_APP launches from the entry's "externalApp" string,
                                    // not from its value.
                                    String eInfo = jsonObject.optString("externalApp");
                                    if (eInfo != null) {
                                        ExternalApp.launch(eInfo, OrganizationInfo.this);
                                    }
                                    break;
                            }
                        }
                    });
                    container.addView(header);
                    container.addView(row);
                }
            }

        }

        if (directory != null) {
            ViewGroup container = (ViewGroup)findViewById(R.id.accountGroup);
            // Cleared first so a rerun does not duplicate rows.
            container.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(container.getContext());

            final List<JSONObject> directoryRoleGroups = directory.getRoleGroups(orgID);
            List<JSONObject> vips = directory.getVips(orgID);

            if (!directoryRoleGroups.isEmpty()) {
                // A divider is inflated after each row and added before the next, so dividers fall
                // only between rows; three role groups give row, divider, row, divider, row.
                View separator = null;
                for (int i = 0; i < directoryRoleGroups.size(); i++) {
                    final JSONObject roleGroup = directoryRoleGroups.get(i);
                    if (roleGroup != null) {
                        hasData = true;
                        if (separator != null) {
                            container.addView(separator);
                        }

                        // The position in the directory's list, passed as "roleGroupIndex";
                        // skipping null entries does not shift it.
                        final int index = i;
                        TextView row = (TextView) inflater.inflate(R.layout.new_list_row_oneline, container, false);
                        row.setText(roleGroup.optString("name"));
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(OrganizationInfo.this, OrganizationAccountList.class);
                                i.putExtra("orgID", org.getId());
                                i.putExtra("directoryID", directoryID);
                                i.putExtra("roleGroupIndex", index);
                                i.putExtra("title", roleGroup.optString("name"));
                                startActivity(i);
                            }
                        });
                        container.addView(row);
                        separator = inflater.inflate(R.layout.list_divider_manual, container, false);
                    }
                }
            }

            if (!vips.isEmpty()) {
                View separator = null;

                // With role groups above, the first VIP row is preceded by a divider separating
                // the two blocks.
                if (!directoryRoleGroups.isEmpty()) {
                    separator = inflater.inflate(R.layout.list_divider_manual, container, false);
                }

                for (int i = 0; i < vips.size(); i++) {
                    JSONObject vip = vips.get(i);
                    if (vip != null) {
                        hasData = true;

                        if (separator != null) {
                            container.addView(separator);
                        }

                        final View row = inflater.inflate(R.layout.new_list_row_twoline_leftimage_nopad, container, false);
                        ((TextView)row.findViewById(android.R.id.text1)).setText(vip.optString("name"));

                        String title = vip.optString("title");
                        if (PLUtil.validateString(title)) {
                            ((TextView)row.findViewById(android.R.id.text2)).setText(title);
                        }
                        else {
                            // Without a title the subtitle is hidden rather than left blank.
                            row.findViewById(android.R.id.text2).setVisibility(View.GONE);
                        }

                        String path = vip.optString("thumbnail");

                        NetworkImageView iv = (NetworkImageView)row.findViewById(R.id.image);
                        iv.setDefaultImageResId(R.drawable.account_default);
                        iv.setErrorImageResId(R.drawable.account_default);
                        // An empty thumbnail leaves the account placeholder set just above.
                        iv.setImageUrl(path, NetworkUtil.getSharedImageLoader());
                        row.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                viewVip(row);
                            }
                        });
                        // The row's id is the account id and its tag the VIP JSON, which viewVip
                        // reads on click.
                        row.setId(vip.optInt("accountID"));
                        row.setTag(vip);

                        container.addView(row);
                        separator = inflater.inflate(R.layout.list_divider_manual, container, false);
                    }
                }
            }

            // hasData is set here too, so a visible account section alone keeps the empty view
            // hidden.
            if (vips.isEmpty() && directoryRoleGroups.isEmpty()) {
                container.setVisibility(View.GONE);
            }
            else {
                hasData = true;
                container.setVisibility(View.VISIBLE);
            }
        }

        // Shown only when no section above produced content.
        if (!hasData) {
            findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unused")
    public void viewAddress(View view) {
        // Passes getAddress(true) with the name, while the displayed text uses getAddress(false).
        PLUtil.viewAddress(org.getAddress(true), org.getName(), this);
    }

    public void viewImage(@SuppressWarnings("UnusedParameters") View sender) {
        PLUtil.viewImage(this, this.org.getImage());
    }

    @SuppressWarnings("unused")
    public void viewVip(View view) {
        // Works only on views whose tag is a VIP JSON object, as set on the VIP rows in setupPage.
        JSONObject jAccount = (JSONObject)view.getTag();

        Intent i = new Intent(this, AccountInfo.class);
        i.putExtra("accountID", jAccount.optInt("accountID"));
        i.putExtra("inDirectory", true);
        startActivity(i);
    }

    @SuppressWarnings("unused")
    public void visitFacebook(View view) {
        PLUtil.visitWebsite(org.getFacebookUrl(), this);
    }

    @SuppressWarnings("unused")
    public void visitWebsite(View view) {
        PLUtil.visitWebsite(org.getUrl(), this);
    }

    /**
     * Any "ORGS_UPDATED" broadcast reloads under the shared tag, ending in organizationsLoaded and
     * a re-render.
     */
    private class OrganizationsChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Organization.loadOrganizationsWithCompletion("OrganizationInfo", OrganizationInfo.this);
        }
    }
}
