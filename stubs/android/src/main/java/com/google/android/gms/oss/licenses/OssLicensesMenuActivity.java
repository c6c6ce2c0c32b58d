package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in of play-services-oss-licenses' OssLicensesMenuActivity (that library is not served).
 * Only what the app uses: a plain screen started by class. The real one lists the licences its Gradle
 * plugin collects at build time; this build collects none, so the screen says so.
 */
public final class OssLicensesMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Open source licenses");
        TextView text = new TextView(this);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        text.setPadding(padding, padding, padding, padding);
        text.setText("No license information was collected for this build.");
        setContentView(text);
    }
}
