/*
 * Base home screen activity that hides the action bar's home and up buttons and shows the home
 * layout. Its no-internet banner is styled with the action bar title font. The info image is
 * swapped unless the market is K12. Each start sets the title to the organization name and
 * refreshes the banner. The info view opens PLInfo.
 */
package net.dorrilin.common;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.dorrilin.common.util.FontUtil;

public class HomeScreenBase extends PLActivity {

    protected TextView noInternetWarning;

    @Override
    protected String getAnalyticsViewTitle() {
        return "Home";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowHomeEnabled(false);
        }

        setContentView(R.layout.home_screen_base);
        noInternetWarning = (TextView) findViewById(R.id.no_internet);
        noInternetWarning.setTypeface(FontUtil.actionbarTitleFont());
        if (!PLUtil.isK12Market()) {
            ((ImageView) findViewById(R.id.pl_info)).setImageResource(R.drawable.mcs_info);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        setTitle(PLUtil.getOrgName());
        // Checked in onStart rather than onCreate, so the banner is refreshed whenever the user
        // comes back to this screen.
        noInternetWarning.setVisibility(PLUtil.isNetworkOn() ? View.GONE : View.VISIBLE);
    }

    /**
     * The View argument is unused; the signature fits a click handler.
     */
    public void showParentlinkInfo(View v) {
        Intent i = new Intent(this, PLInfo.class);
        startActivity(i);
    }


}
