/*
 * Sets the title from the "title" extra, so a missing extra leaves it empty; agreeing stores a
 * flag in the app preferences file and closes the screen.
 */
package cc.seltavik.com.chefchili.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.ma.cc.salad.R;

/**
 * Shows the community guideline under the title the caller gives. Agreeing records that the
 * guideline was read.
 */
public class GuidelineActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guideline);
        ((TextView) findViewById(R.id.guidelineTitle)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.agreeButton).setOnClickListener(v -> {
            // apply writes asynchronously, and this screen only ever sets the flag to true.
            getPrefsEditor(this).putBoolean("sp_community_guideline_watch", true).apply();
            finish();
        });
    }
}
