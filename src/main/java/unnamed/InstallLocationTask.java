/*
 * Reads the system's current install location on a background thread and applies it to a
 * LocationPreference. onPreExecute shows a progress dialog. doInBackground writes a small shell
 * script to the app's files directory, sets its mode, runs it and parses the output. onPostExecute
 * dismisses the dialog, then either performs the preference's normal click or shows the error in
 * an alert. A null result means success; any other string is the message to display.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;
import com.norsavo.Link2SD.preferences.LocationPreference;

import java.io.FileOutputStream;

public class InstallLocationTask extends AsyncTask<Void, Void, String> {

	final LocationPreference preference;
	private ProgressDialog progressDialog;
    
	public InstallLocationTask(LocationPreference p){
		super();
		preference = p;
	}
	
	/*
	 * Reads the current install location through a generated shell script.
	 * Returns null on success, otherwise an error message.
	 */
	@SuppressLint("InlinedApi")
	protected String runScript(Void...voids){
		String ret = null;
		// Script file name; the finally block deletes this file on every path.
		String filename = new String(new char[]{'g','e','t','i','l','c'});
		try {
			CommonHelper.installNativeBinary(preference.mContext);
			
			//check if SDK 14+ and decide which getInstallLocation method to use
			String method = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
					? 
					(new String(new char[]{'g','e','t','-','i','n','s','t','a','l','l','-','l','o','c','a','t','i','o','n'})) 
					: 
					(new String(new char[]{'g','e','t','I','n','s','t','a','l','l','L','o','c','a','t','i','o','n'}));
			
			// The script is a shebang line naming ShellSession.shellPath, followed by the package
			// manager command with the method name chosen by SDK level.
			String script = "#!"+ShellSession.shellPath + CommonHelper.newline + CommonHelper.packageManagerCommand + " " + method;
			// MODE_PRIVATE writes into getFilesDir(), the same directory the shell commands below
			// build their path from.
			FileOutputStream outStream = preference.mContext.openFileOutput(filename, Context.MODE_PRIVATE);
			outStream.write(script.getBytes());
			outStream.close();

			// Sets mode 770 on the script in the session shell, so it can be executed afterwards.
			CommonHelper.shell.runInSession(CommonHelper.utilCommandWithAltOption + " 770 " + preference.mContext.getFilesDir()+"/"+filename);
			// A one-off shell is used when no session is available; it applies the mode first.
			boolean inSession = CommonHelper.shell.isAvailable();
			if (!inSession) CommonHelper.shell.runOnce(CommonHelper.utilCommandWithAltOption + " 770 " + preference.mContext.getFilesDir()+"/"+filename);
			// Runs the script in the session when one is available, otherwise in a one-off shell.
			CommandResult cr = inSession ? CommonHelper.shell.runInSession(preference.mContext.getFilesDir()+"/"+filename)
					: CommonHelper.shell.runOnce(preference.mContext.getFilesDir()+"/"+filename);
			
			// Output containing "Error: " counts as failure even when the command succeeded. For
			// output "2\n", substring(0,1) is "2", so index 2 is selected. A non-digit first
			// character throws NumberFormatException, which the catch below returns as the
			// message.
			if (cr.isSuccess() && !cr.output.contains("Error: ")){
				// The installation location number is the first character of the output
				preference.setValueIndex(Integer.parseInt(cr.output.substring(0,1)));
			} else {
				String message = null;
				// A marker in the error stream selects the root alert text, with [br] turned into
				// HTML line breaks for the dialog.
				if (CommonHelper.hasMarker(cr.error)) {
					message = preference.mContext.getResources().getString(R.string.miaposi_root_alert);
					message = message.replace("[br]", "<br>");
					ret = message;
				} else {
					// The message runs from after "Error: " to the next newline or the end.
					if (!cr.output.isEmpty() && cr.output.indexOf("Error: ")>-1){
						// Error occurred
						int start = cr.output.indexOf("Error: ");
						// For output "Error: bad\n", start is 0 and end is 10, so substring(7,10)
						// gives "bad".
						int end = cr.output.indexOf('\n', start);
						if (end < 0) end = cr.output.length();
						ret = cr.output.substring(start+"Error: ".length(), end);
					} else {
						// When the output holds no error text, the message is the error stream
						// with Link2SD.stripText removed.
						ret = cr.error.replace(Link2SD.stripText, "");
					}
				}
			}
		} catch (Exception e) {
			// Any exception becomes the message, falling back to its toString when getMessage() is
			// null, so an exception is never reported as success.
			return e.getMessage()==null? ""+e : e.getMessage();
        } finally {
        	// Runs on every path, including the early return from the catch.
        	preference.mContext.deleteFile(filename);
        }
    	return ret;
	}
	
    /** Start AsyncTask methods */
    @Override
    protected String doInBackground(Void... args) {
        // Runs on the worker thread; onPreExecute and onPostExecute run on the UI thread.
        return runScript(args);
    }

    @Override
    protected void onPostExecute(String errorMessage) {
    	showResult(errorMessage);
    }
    
    @Override
    protected void onPreExecute(){
    	// showResult reads this field, so the dialog must be created here before any result
    	// arrives. It cannot be cancelled by the user.
    	progressDialog = ProgressDialog.show(
    			preference.mContext, "", preference.mContext.getResources().getString(R.string.miaposi_wait), true, false);
    }
    /** End AsyncTask methods */
    
    protected void showResult(String errorMessage){
    	// Any exception from dismiss is swallowed, so the result is still shown.
    	if (progressDialog.isShowing()){ 
    		try { progressDialog.dismiss(); } catch(Exception e) {}
    	}
    	
    	if (errorMessage == null) {
    		// On success, control passes to LocationPreference.performSuperClick, which continues
    		// with the value set in runScript.
    		LocationPreference.performSuperClick(preference);
    	} else {
    		// The OK listener takes no action; the builder's button closes the alert by itself.
    		new AlertDialog.Builder(preference.mContext)
    		.setTitle(R.string.miaposi_failure)
    		.setMessage(Html.fromHtml(errorMessage.replace("[br]", "<br>")))
    		.setPositiveButton(R.string.miaposi_ok, new TaskDialogCloseListener(this))
    		.show();
    	}
    }
}
