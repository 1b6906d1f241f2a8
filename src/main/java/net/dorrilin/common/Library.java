package net.dorrilin.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dorrilin.common.model.Account;
import net.dorrilin.common.model.ExternalApp;

/**
 * An account's library at one org (extras "accountID", "orgID", "balance", "url", "app"): the
 * balance, the number of books checked out (from the stored account), and a row that opens the
 * library's app or site.
 */
public class Library extends PLRecyclerViewActivity {
    private TextRowsAdapter adapter;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Library";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        List<CharSequence> rows = new ArrayList<>();
        // The balance row appears only when the extra passes validateString.
        if (PLUtil.validateString(intent.getStringExtra("balance"))) {
            rows.add(getString(R.string.library_balance, intent.getStringExtra("balance")));
        }
        // With no extra, the id 0 is looked up.
        Account account = DatabaseUtil.queryForId(Account.class, intent.getIntExtra("accountID", 0));
        if (account != null) {
            for (Map<String, String> library : account.getLibraryInfoList()) {
                // orgID is compared as a string because the library maps hold strings. Every
                // matching entry adds its own row.
                if (String.valueOf(intent.getIntExtra("orgID", 0)).equals(library.get("orgID"))
                        && PLUtil.validateString(library.get("bookCount"))) {
                    rows.add(getString(R.string.number_of_books, library.get("bookCount")));
                }
            }
        }
        // The open row is offered when an "app" extra is present, whatever its value, or when the
        // url is valid.
        if (intent.hasExtra("app") || PLUtil.validateString(intent.getStringExtra("url"))) {
            rows.add(getString(R.string.library_open));
        }
        adapter = new TextRowsAdapter(rows);
        setAdapter(adapter);
    }

    @Override
    public void onItemSelected(RecyclerView parent, RecyclerView.ViewHolder viewHolder, int position, long id) {
        // Only the open row reacts. It is found by its text because the rows before it vary in
        // number.
        if (!getString(R.string.library_open).equals(adapter.getRow(position))) {
            return;
        }
        // As on the account screen, an app is preferred over the url.
        if (getIntent().hasExtra("app")) {
            ExternalApp.launch(getIntent().getStringExtra("app"), this);
        } else {
            PLUtil.visitWebsite(getIntent().getStringExtra("url"), this);
        }
    }
}
