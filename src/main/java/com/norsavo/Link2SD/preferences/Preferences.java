/*
 * Builds the main settings screen. It applies theme and locale, loads the preference XML, attaches
 * a listener object to each interactive preference, and fills summaries from the stored values.
 * Listeners receive this activity, and the static accessors give them its context and the megabyte
 * formatter. The clear-cache threshold field is enabled only while the startup clearing box is
 * stored as checked, and its summary shows the stored megabyte count.
 */
package com.norsavo.Link2SD.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import unnamed.App2SdSupportChangeListener;
import unnamed.DependentPrefToggleListener;
import unnamed.LicenseHelper;
import unnamed.LinkModeChangeListener;
import unnamed.AboutClickListener;
import unnamed.WhatsNewClickListener;
import unnamed.LongValueChangeListener;
import unnamed.PlusAppClickListener;
import unnamed.RestartActivityListener;
import unnamed.RestartActivityOnChangeListener;
import unnamed.SetInstallLocationListener;

public class Preferences extends SherlockPreferenceActivity {

    /**
     * Set first in onCreate and used there for the theme and the shared preferences; other classes
     * read it through the static accessor.
     */
    private Context activityContext;

    public static Context getActivityContext(Preferences preferences) {
        return preferences.activityContext;
    }

    /**
     * Below 1024 only the raw count is shown, so 500 gives 500MB; at 1024 or more the byte size is
     * appended, so 2048 gives 2048MB followed by formatSize of 2147483648 in parentheses.
     */
    private String formatSizeMb(long sizeInMb) {
        String result = sizeInMb + "MB";
        if (sizeInMb >= 1024) {
            result += " (" + CommonHelper.formatSize(sizeInMb * 1024 * 1024) + ")";
        }
        return result;
    }

    public static String formatSizeMb(Preferences preferences, long sizeInMb) {
        return preferences.formatSizeMb(sizeInMb);
    }


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		CommonHelper.applyLocale(this);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        activityContext = this;

        // Theme and locale are applied before super.onCreate so the first layout uses them.
        setTheme(CommonHelper.getThemeStyle(activityContext));

        CommonHelper.applyLocale(this);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.miaposi_settings);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.setTitle(getResources().getString(R.string.miaposi_settings_menu));
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                activityContext);

        PreferenceScreen preferenceScreen = (PreferenceScreen) this.findPreference("preferenceScreen");

        if (LicenseHelper.getRequested()) {
        }

        if (! Link2SD.hasSdExt) {
        }

        if (CommonHelper.isFroyoOrNewer() == false) {
        }

        // Each key must exist in the loaded XML, because the findPreference results are used
        // without null checks.
        this.findPreference("install_location").setOnPreferenceChangeListener(new SetInstallLocationListener(this));
        this.findPreference("notifyapp2sd").setOnPreferenceChangeListener(new App2SdSupportChangeListener(this));
        this.findPreference("plus").setOnPreferenceClickListener(new PlusAppClickListener(this));
        this.findPreference("about").setOnPreferenceClickListener(new AboutClickListener(this));
        this.findPreference("whatsnew").setOnPreferenceClickListener(new WhatsNewClickListener(this));

        EditTextPreference clearCacheAtStartThreshold =
                (EditTextPreference)this.findPreference("clear_cache_at_startup_threshold");
        // The field's enabled state starts from the stored checkbox value, which defaults to
        // false; the click listener is given both preferences to keep them in step afterward.
        if (prefs.getBoolean("clear_cache_at_startup", false)) {
            clearCacheAtStartThreshold.setEnabled(true);
        } else {
            clearCacheAtStartThreshold.setEnabled(false);
        }

        CheckBoxPreference clearCacheAtStartup =
                (CheckBoxPreference)this.findPreference("clear_cache_at_startup");
        clearCacheAtStartup.setOnPreferenceClickListener(
                new DependentPrefToggleListener(this, clearCacheAtStartup, clearCacheAtStartThreshold));


        String clearCacheAtStartThresholdValue =
                prefs.getString("clear_cache_at_startup_threshold", "1");
        // The stored string must parse as a long; an unset value falls back to 1, which gives the
        // summary 1MB.
        clearCacheAtStartThreshold.setSummary(formatSizeMb(Long.parseLong(clearCacheAtStartThresholdValue)));
        clearCacheAtStartThreshold.setText(clearCacheAtStartThresholdValue);
        clearCacheAtStartThreshold.setOnPreferenceChangeListener(new LongValueChangeListener(this, clearCacheAtStartThreshold));


        final ListPreference languagePref = (ListPreference)this.findPreference("language");
        // The summary lookup needs the stored value to be among the list's entry values, since the
        // index goes straight into getEntries; the defaults here are default, dark and 0.
        int languagePrefIndex = languagePref.findIndexOfValue(prefs.getString("language", "default"));
        languagePref.setSummary(languagePref.getEntries()[languagePrefIndex]);
        // Each list summary is set once here from the stored value, and later changes go to the
        // attached listener.
        languagePref.setOnPreferenceChangeListener(new RestartActivityListener(this));

        final ListPreference themePref = (ListPreference)this.findPreference("theme");
        int themePrefIndex = themePref.findIndexOfValue(prefs.getString("theme", "dark"));
        themePref.setSummary(themePref.getEntries()[themePrefIndex]);
        themePref.setOnPreferenceChangeListener(new RestartActivityOnChangeListener(this));

        final ListPreference clearCacheAutoInterval =
                (ListPreference)this.findPreference("clear_cache_auto_interval");
        int clearCacheAutoIntervalIndex = clearCacheAutoInterval.findIndexOfValue(
                prefs.getString("clear_cache_auto_interval", "0"));
        clearCacheAutoInterval.setSummary(clearCacheAutoInterval.getEntries()[clearCacheAutoIntervalIndex]);
        clearCacheAutoInterval.setOnPreferenceChangeListener(new LinkModeChangeListener(this, clearCacheAutoInterval));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
