/*
 * Hosts MyPreferenceFragment in the settings layout under a toolbar titled with the
 * action_settings string, and closes when the toolbar's up arrow is tapped. Utils.langInit is
 * called in onCreate before setContentView inflates the layout, and again in onRestart.
 */
package com.fenletia.ringtonemaker;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.mp3music.cut.R;
import com.fenletia.fragments.MyPreferenceFragment;
import com.fenletia.utilities.Utils;

public class RingtoneSettings extends BaseActivity {
    Toolbar toolbar;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.langInit(this);
        setContentView(R.layout.settings_layout);
        String setting = getResources().getString(R.string.action_settings);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(setting);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        if(ab != null){
          ab.setDisplayHomeAsUpEnabled(true);
        }
        // Uses the framework getFragmentManager rather than the support one, because
        // MyPreferenceFragment extends the framework PreferenceFragment.
        getFragmentManager().beginTransaction().replace(R.id
                .content_frame, new MyPreferenceFragment()).commit();
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Utils.langInit(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final boolean handled;
        switch (item.getItemId()) {
            // android.R.id.home is the up arrow enabled above; finish closes this screen instead
            // of starting a new one.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
