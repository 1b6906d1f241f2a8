/*
 * Shows the info layout and fills text2 with the launch_version string, formatted with this
 * package's versionName. If the lookup fails, the error is logged and text2 keeps its layout text.
 */
package net.dorrilin.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The info screen: app name and version.
 */
public class PLInfo extends PLActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pl_info);
        try {
            // Flags 0 ask only for the basic package info, which includes versionName.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(android.R.id.text2)).setText(getString(R.string.launch_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            PLLog.error("Error fetching package info", e);
        }
    }
}
