/*
 * Preference-click handler that gets the activity context through the Preferences screen's static
 * accessor and opens CommonHelper's about dialog there.
 */
package unnamed;

import android.preference.Preference;
import android.widget.Toast;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.preferences.Preferences;

/**
 * Shows CommonHelper's about dialog with argument 2. Any exception becomes a failure toast, and
 * the click is left unconsumed.
 */
public class WhatsNewClickListener implements Preference.OnPreferenceClickListener {
	/**
	 * The screen whose activity context is resolved on each click, not stored once.
	 */
	final Preferences prefs;
	
	public WhatsNewClickListener(Preferences p){
		prefs = p;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		try{
			CommonHelper.showAboutDialog(Preferences.getActivityContext(prefs), 2);
		} catch (Exception e) {
			// The toast uses the same context lookup as the failed call.
			Toast.makeText(Preferences.getActivityContext(prefs), R.string.miaposi_failure, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

}
