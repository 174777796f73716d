package uk.co.ixbelix.activities.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import uk.co.ixbelix.R;

/**
 * The settings IxbelixApplication.getConfig reads, kept in the default shared preferences, and the
 * way to RestoreFactoryBootAnimationActivity.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences);
    }
}
