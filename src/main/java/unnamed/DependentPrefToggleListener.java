/*
 * Keeps an edit-text preference's enabled state in step with a checkbox. On each click, the
 * checkbox's current checked state is copied into the text preference's setEnabled. Returning true
 * tells the framework the click was handled.
 */
package unnamed;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.norsavo.Link2SD.preferences.Preferences;

public class DependentPrefToggleListener implements Preference.OnPreferenceClickListener {

	final Preferences prefs;
	final CheckBoxPreference checkBox;
	final EditTextPreference editText;
	
	public DependentPrefToggleListener(Preferences p, CheckBoxPreference cbp, EditTextPreference etp){
		prefs = p;
		checkBox = cbp;
		editText = etp;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		if (checkBox.isChecked()){
            editText.setEnabled(true);
        } else {
            editText.setEnabled(false);
        }
		return true;
	}

}
