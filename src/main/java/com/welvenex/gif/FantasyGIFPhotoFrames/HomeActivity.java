/*
 * Inflates activity_home and, on every tap of moreAppsButton, starts RecommendedApps through an
 * explicit intent; this activity is never finished, so it stays beneath the new screen.
 */
package com.welvenex.gif.FantasyGIFPhotoFrames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The app's home and launcher. Its one button opens the Recommended Apps screen, whose Cancel
 * button comes back here.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.moreAppsButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // HomeActivity.this is needed because inside the anonymous listener a plain this
                // is the listener, which is not a Context.
                startActivity(new Intent(HomeActivity.this, RecommendedApps.class));
            }
        });
    }
}
