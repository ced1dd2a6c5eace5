package hk.gov.solvalia.ogcmn.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.messagecategory.InfoFragment;

import hk.gov.solvalia.ogcmn.R;

// shows static info content in a fragment
public class InfoStaticActivity extends OgcmnActivity {

    // bundle extra intent param
    private static final String EXTRA_STATE_BUNDLE = "hk.gov.solvalia.ogcmn.extra.state_bundle";

    // state passed on to the fragment
    private Bundle stateBundle = null;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);  // toolbar is defined in the layout file
        setSupportActionBar(toolbar);
        TextView tvTitle = toolbar.findViewById(R.id.toolbar_title);
        // stateBundle must be non-null and hold STATE_TITLE_RES_ID, or the title lookup fails.
        tvTitle.setText(stateBundle.getInt("STATE_TITLE_RES_ID"));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_arrow);
            actionBar.setHomeActionContentDescription(R.string.back);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Bypasses the override below, so navigating up does not set RESULT_OK.
        super.onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // extract data from intent
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                stateBundle = intent.getBundleExtra(EXTRA_STATE_BUNDLE);
            }
        } else {
            // This restores stateBundle from saved state.
            restoreState(savedInstanceState);
        }

        setContentView(R.layout.activity_info_static);
        setupToolbar();

        // ask fragment to display
        FragmentManager fmgr = getSupportFragmentManager();
        // A new fragment is added on every create, including after recreation.
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(stateBundle);
        fmgr.beginTransaction().replace(R.id.fragment_container, fragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bundle is stored under the same key as the intent extra so restoreState can read
        // it back.
        outState.putBundle(EXTRA_STATE_BUNDLE, stateBundle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            stateBundle = savedInstanceState.getBundle(EXTRA_STATE_BUNDLE);
        }
    }
}
