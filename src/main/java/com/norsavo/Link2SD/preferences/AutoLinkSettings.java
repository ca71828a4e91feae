/*
 * Shows the auto-link preference screen from its XML resource under the chosen theme and locale,
 * and the action bar's home button closes it.
 */
package com.norsavo.Link2SD.preferences;

import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;

public class AutoLinkSettings extends SherlockPreferenceActivity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CommonHelper.applyLocale(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme must be set before super.onCreate so the window is built with it.
		setTheme(CommonHelper.getThemeStyle(this));
 
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.miaposi_settings_autolink);
		
		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        this.setTitle(getResources().getString(R.string.miaposi_setup_auto_link_prefs));

	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Home simply finishes the activity rather than navigating to a parent screen.
	        case android.R.id.home:
	            finish();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}
