/*
 * Lists the accounts of one directory role group. onCreate shows the loading state and asks
 * loadDirectory for the directory. directoryLoaded then picks the role group by its index, fills
 * accounts and the adapter rows in the same order, and hides the loading state. onItemSelected
 * uses the tapped position to read that account's JSON and opens OrganizationAccountInfo with its
 * id, name, title and organization name.
 */
package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Directory;
import net.dorrilin.common.model.Organization;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts of one role group of an organization's directory (extras "orgID", "directoryID",
 * "roleGroupIndex", "title"), in the directory's order; a tap opens the person.
 */
public class OrganizationAccountList extends PLRecyclerViewActivity {
    /**
     * Runs in step with the adapter rows, so position i of the list is accounts.get(i).
     */
    private List<JSONObject> accounts = new ArrayList<>();

    @Override
    protected String getAnalyticsViewTitle() {
        return "Directory - Account List";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showLoading(true);
        loadDirectory(getIntent().getIntExtra("directoryID", 0));
    }

    @Override
    protected void directoryLoaded(Directory directory) {
        // The index is the role group's position in the same list OrganizationInfo showed.
        List<JSONObject> roleGroups = directory.getRoleGroups(getIntent().getIntExtra("orgID", 0));
        int index = getIntent().getIntExtra("roleGroupIndex", 0);
        // The directory may have changed since OrganizationInfo listed the group.
        JSONArray jAccounts = index < roleGroups.size() ? roleGroups.get(index).optJSONArray("accounts") : null;
        List<CharSequence> rows = new ArrayList<>();
        for (int i = 0; jAccounts != null && i < jAccounts.length(); i++) {
            JSONObject jAccount = jAccounts.optJSONObject(i);
            accounts.add(jAccount);
            // Each row shows the name above the title. optString gives "" for a missing field.
            rows.add(PLUtil.apply2LineStyle(jAccount.optString("name"), jAccount.optString("title")));
        }
        setAdapter(new TextRowsAdapter(rows));
        // An empty list, whether from an out-of-range index or an empty group, shows the
        // no-information text.
        if (rows.isEmpty()) {
            emptyTextView.setText(R.string.layout_no_information);
            emptyTextView.setVisibility(View.VISIBLE);
        }
        showLoading(false);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
        // Valid because accounts was filled in the same order as the rows.
        JSONObject jAccount = accounts.get(position);
        Organization org = Organization.get(getIntent().getIntExtra("orgID", 0));
        Intent i = new Intent(this, OrganizationAccountInfo.class);
        i.putExtra("id", jAccount.optInt("accountID"));
        i.putExtra("name", jAccount.optString("name"));
        i.putExtra("accountTitle", jAccount.optString("title"));
        // The extra is "" when the organization is not found.
        i.putExtra("orgName", org != null ? org.getName() : "");
        startActivity(i);
    }
}
