/*
 * Restarts the Preferences activity after any change by finishing it and starting its own intent
 * without animation. When Link2SD.uiHandler exists, it also sets Link2SD.restartRequested. The
 * change is always accepted.
 */
package unnamed;

import android.content.Intent;
import android.preference.Preference;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.preferences.Preferences;

public class RestartActivityListener implements Preference.OnPreferenceChangeListener {
	final Preferences prefs;
	
	public RestartActivityListener(Preferences p){
		prefs = p;
	}
	
	@Override
	public boolean onPreferenceChange(Preference arg0, Object arg1) {
		if (Link2SD.uiHandler != null){
			Link2SD.restartRequested = true;
		}
		Intent i = prefs.getIntent();
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		prefs.finish();
		prefs.startActivity(i);
		return true;
	}
}
