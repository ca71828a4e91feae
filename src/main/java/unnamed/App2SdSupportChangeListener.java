/*
 * Vetoes a preference change unless CommonHelper.isApp2SdSupported() reports support. When it is
 * unsupported, a warning dialog appears in the Preferences activity and the method returns false,
 * so the new value is not stored.
 */
package unnamed;

import android.preference.Preference;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.preferences.Preferences;

public class App2SdSupportChangeListener implements Preference.OnPreferenceChangeListener {

	final Preferences prefs;
	
	public App2SdSupportChangeListener(Preferences p) {
		super();
		prefs = p;
	}
	
	@Override
	public boolean onPreferenceChange(Preference arg0, Object prefValue) {
		boolean ret = false;
		if (!CommonHelper.isApp2SdSupported()) {
			CommonHelper.showMessageDialog(
					Preferences.getActivityContext(prefs), 
					Preferences.getActivityContext(prefs).getResources().getString(R.string.miaposi_warning), 
					Preferences.getActivityContext(prefs).getResources().getString(R.string.miaposi_app2sd_not_supported), 
					0);
		} else ret = true;
		// Returning false makes the framework discard the new value; true lets it be saved.
		return ret;
	}

}
