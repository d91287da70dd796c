/*
 * Builds its screen from R.xml.preferences; PreferenceActivity saves each edit straight into the
 * default shared preferences.
 */
package gimi.tele;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The test-mode settings: the stored account and identification key, shown and edited. */
public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
