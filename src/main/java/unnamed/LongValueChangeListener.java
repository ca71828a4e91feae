/*
 * Validates an edit-text value as a whole number of megabytes. Null or empty values are rejected
 * silently, and non-numeric ones are rejected with an error dialog. An accepted value updates the
 * summary through Preferences.formatSizeMb.
 */
package unnamed;

import android.preference.EditTextPreference;
import android.preference.Preference;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.preferences.Preferences;

public class LongValueChangeListener implements Preference.OnPreferenceChangeListener {

	final Preferences prefs;
	final EditTextPreference editPref;
	
	public LongValueChangeListener(Preferences p, EditTextPreference pre){
		prefs = p;
		editPref = pre;
	}
	
	@Override
	public boolean onPreferenceChange(Preference arg0, Object prefValue) {
		boolean ret = false;
		String sValue = (String)prefValue;
		if ((sValue != null) && (!"".equals(sValue))){
			long sizeInMb = 0;
			try {
				// "12" parses to 12 and is accepted, as is "-3". "12.5" or "abc" throws, and the
				// dialog shows the exception text.
				sizeInMb = Long.parseLong(sValue);
			} catch (NumberFormatException e) {
				CommonHelper.showMessageDialog(
						Preferences.getActivityContext(prefs), 
						Preferences.getActivityContext(prefs).getResources().getString(R.string.miaposi_failure), e.toString(), 0);
				return ret;//value rejected
			}
			editPref.setSummary(Preferences.formatSizeMb(prefs, sizeInMb));
			ret = true;
		}
		return ret;
	}

}
