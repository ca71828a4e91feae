/*
 * Opens the market page for a related package, named as this app's package name with "Link2SD"
 * replaced by "link2sd.plus". Any failure shows a short failure toast. Returning false does not
 * mark the click as handled.
 */
package unnamed;

import android.preference.Preference;
import android.widget.Toast;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.preferences.Preferences;

public class PlusAppClickListener implements Preference.OnPreferenceClickListener {
	final Preferences prefs;
	
	public PlusAppClickListener(Preferences p){
		prefs = p;
	}
	
	@Override
	public boolean onPreferenceClick(Preference arg0) {
		try{
			CommonHelper.openMarket(Preferences.getActivityContext(prefs), 
					prefs.getPackageName().replace("Link2SD", "link2sd.plus"));
		} catch (Exception e) {
			Toast.makeText(Preferences.getActivityContext(prefs), R.string.miaposi_failure, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

}
