// Stand-in for the material preferences library's com.lb.material_preferences_library
// .PreferenceActivity (not served here): the platform's PreferenceActivity that loads the
// screen's preferences XML, named by the subclass, when it is created.
package com.lb.material_preferences_library;

import android.os.Bundle;

public abstract class PreferenceActivity extends android.preference.PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getPreferencesXmlId());
    }

    protected abstract int getPreferencesXmlId();
}
