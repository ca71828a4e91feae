/*
 * Accepts a new link mode only when LicenseHelper.getRequested() is true. It then shows the chosen
 * entry as the list's summary and passes the mode to ClearCacheScheduler.scheduleClearCache.
 * Otherwise it shows a purchase prompt and rejects the change.
 */
package unnamed;

import android.preference.ListPreference;
import android.preference.Preference;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.preferences.Preferences;

public class LinkModeChangeListener implements Preference.OnPreferenceChangeListener {
	final Preferences prefs;
	final ListPreference listPref;
	
	public LinkModeChangeListener(Preferences p, ListPreference lp){
		prefs = p;
		listPref = lp;
	}
	
	@Override
	public boolean onPreferenceChange(Preference arg0, Object arg1) {
		// The new value must be a numeric string; anything else throws NumberFormatException here.
		final int mode = Integer.parseInt((String)arg1);
		boolean ret = false;
		if (LicenseHelper.getRequested()){
			// Change list preference summary
			final int index = listPref.findIndexOfValue(mode+"");
			CharSequence summary = listPref.getEntries()[index];
			listPref.setSummary(summary);
			ClearCacheScheduler.scheduleClearCache(Preferences.getActivityContext(prefs), mode);
			ret = true;
		} else {
			CommonHelper.showBuyPromo(Preferences.getActivityContext(prefs));
		}
		return ret;
	}

}
