/*
 * Applies a chosen install location by writing a one-line shell script into the app's files
 * directory, setting its mode, running it in the shell session, then deleting it. The change is
 * accepted only when ADB is enabled and the script succeeds with blank output. Otherwise a warning
 * or failure dialog appears and the preference keeps its old value. Error text comes from the root
 * marker check, from an "Error: " line in the output, or from the raw error stream.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.text.Html;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.preferences.Preferences;

import java.io.FileOutputStream;

public class SetInstallLocationListener implements Preference.OnPreferenceChangeListener {
	final Preferences prefs;
	
	public SetInstallLocationListener(Preferences p){
		prefs = p;
	}
	
	/*
	 * Sets the chosen install location through a generated shell script.
	 * The new value is only accepted if the script produced no output.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	@Override
	public boolean onPreferenceChange(Preference arg0, Object prefValue) {
		boolean ret = false;
		// Without ADB, no script is written and false is returned after the warning.
		if (!CommonHelper.isAdbEnabled(Preferences.getActivityContext(prefs))) {
			CommonHelper.showAdbWarning(Preferences.getActivityContext(prefs));
		} else {
			String filename = new String(new char[]{'s','e','t','i','l','c'});
			try {
				CommonHelper.installNativeBinary(Preferences.getActivityContext(prefs));
				
				//check if SDK 14+ and decide which setInstallLocation method to use
				String method = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
						? 
						(new String(new char[]{'s','e','t','-','i','n','s','t','a','l','l','-','l','o','c','a','t','i','o','n'})) 
						: 
						(new String(new char[]{'s','e','t','I','n','s','t','a','l','l','L','o','c','a','t','i','o','n'}));
				
				// The string form of prefValue is appended as the method's argument, so the
				// selected value goes straight into the command.
				String output = "#!"+ShellSession.shellPath + CommonHelper.newline + CommonHelper.packageManagerCommand + " " + method + " " + prefValue.toString();
				FileOutputStream outStream = Preferences.getActivityContext(prefs).openFileOutput(filename, Context.MODE_PRIVATE);
				outStream.write(output.getBytes());
				outStream.close();
				
				// Mode 770 is set first so the script can be executed on the next line.
				CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 " + Preferences.getActivityContext(prefs).getFilesDir()+"/"+filename);
				CommandResult cr = CommonHelper.shell.runInSession(Preferences.getActivityContext(prefs).getFilesDir()+"/"+filename);
				// Any output at all, even without "Error: ", counts as failure.
				if (cr.isSuccess() && cr.output.trim().equals("")){
					ret = true;
				} else {
					String message = null;
					if (CommonHelper.hasMarker(cr.error)) {
						message = Preferences.getActivityContext(prefs).getResources().getString(R.string.miaposi_root_alert);
						message = message.replace("[br]", "<br>");
					} else {
						final String errMsg = "Error: ";
						if (cr.output.indexOf(errMsg)>-1){
							// Error occurred
							int start = cr.output.indexOf(errMsg);
							// The message ends at the next newline or at the end.
							int end = cr.output.indexOf('\n', start);
							if (end < 0) end = cr.output.length();
							// For output "x\nError: bad", start is 2 and no newline follows, so
							// end is the length 12 and substring(9,12) gives "bad".
							message = cr.output.substring(start+errMsg.length(), end);
						} else message = cr.error;
					}
					new AlertDialog.Builder(Preferences.getActivityContext(prefs))
					.setTitle(R.string.miaposi_failure)
					.setMessage(Html.fromHtml(message))
					.setPositiveButton(R.string.miaposi_ok, new PrefDialogCloseListener(this))
					.show();
				}
			} catch (Exception e) { 
				// An exception rejects the change with no dialog; the finally block still deletes
				// the script.
				return ret;
	        } finally {
	        	Preferences.getActivityContext(prefs).deleteFile(filename);
	        }
		}
		return ret;
	}
	
}
