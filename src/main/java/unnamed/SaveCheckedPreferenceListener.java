/*
 * On every click, saves a checkbox's checked state to the default shared preferences under
 * dont_ask_second_partition.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.norsavo.Link2SD.Link2SD;

public class SaveCheckedPreferenceListener implements View.OnClickListener {
    
    /** The enclosing activity */
    final Link2SD activity;
    
    /** The checkbox to check */
    final CheckBox checkBox;

    public SaveCheckedPreferenceListener(Link2SD activity, CheckBox checkBox) {
        this.activity = activity;
        this.checkBox = checkBox;
    }
    @Override
    public void onClick(View v) {
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // The box is read when the click happens, so the listener can sit on a view other than the
        // checkbox itself.
        prefEditor.putBoolean("dont_ask_second_partition", checkBox.isChecked());
        // commit writes to storage synchronously before returning, unlike apply.
        prefEditor.commit();
    }
}
