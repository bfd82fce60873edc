/*
 * Opens a sponsored section by passing the intent's SECTION_URL string, its CAMPAIGN_ID int (0
 * when absent) and the SponsoredContentHolder class to net.a.a.i.a.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.os.Bundle;

public class NativoSponsoredContentActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        net.a.a.i.a(this,
                // url
                getIntent().getStringExtra("SECTION_URL"),
                // campaign id
                getIntent().getIntExtra("CAMPAIGN_ID", 0),
                SponsoredContentHolder.class);
    }
}
