package com.norsavo.Link2SD;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.startapp.android.publish.StartAppSDK;

import org.json.JSONObject;

/**
 * Static holder for remotely loaded settings. Flags are strings, and only exactly "1" turns one
 * on.
 */
public class AppConfig {
	public static String show_ads_start="0";
	public static String show_ads_back="0";
	public static String more_app="0";
	public static String more_title="";
	public static String more_text="";
	public static String more_url="";
	/*
	 * StartApp ads configuration
	 */
	public static String start_de="";
	public static String start_ap="";
	public static String start_show_on_exit="0";
	public static String start_show_on_welcome="0";
	public static String server_url="https://s3.amazonaws.com/";
	public static String package_name = "";
	static MainActivity mainActivity;
	static ProgressDialog dialog;
	static boolean isLoaded = false;
	
	/*
	 * Initialize configuration with this parameter
	 * context : the MainActivity
	 */
	public static void init(MainActivity context){
		mainActivity = context;
		package_name = getPackageName();
		try{
			dialog = new ProgressDialog(context);
			dialog.setMessage("Please wait!");
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
		new AsyncTaskParseJson().execute();
	}
	
	/*
	 * get package name of this app
	 */
	public static String getPackageName(){
		// Valid only after init has set mainActivity.
		return mainActivity.getPackageName();
	}

	/*
	 * Check request to show StartApp interstitial on exit or not
	 */
	public static boolean requestShowStartAppOnExit(){
		return start_show_on_exit.equals("1");
	}
	
	/*
	 * Check request to show StartApp interstitial on welcome
	 */
	public static boolean requestShowStartAppOnWelcome(){
		return start_show_on_welcome.equals("1");
	}
	
	/*check if package was installed in phone or not*/
	public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
                // Any NameNotFoundException is reported as not installed.
                pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
                installed = true;
        } catch (NameNotFoundException e) {
                installed = false;
        }
        return installed;
	}
	
	/*
	 * check if need or not to show interstitial on back
	 */
	public static boolean showAdsOnBack(){
		return show_ads_back.equals("1");
	}
	
	/*
	 * check if need or not to show interstitial on start
	 */
	public static boolean showAdsOnStart(){
		return show_ads_start.equals("1");
	}
	
	/*
	 * get country of user
	 */
	public static String getCountry(){
		// Cached in the "config_data" preferences. A failed lookup stores an empty string, which
		// counts as missing, so the next call looks it up again over the network on the calling
		// thread.
		String countryResult = "";
		SharedPreferences prefs = mainActivity.getSharedPreferences("config_data", Context.MODE_PRIVATE);
		String country = prefs.getString("country", "");
		if(country==null || country.equals("")){
			JsonParser jParser = new JsonParser();
			
			try {
				JSONObject json = jParser.getJSONFromUrl("http://ip-api.com/json");
				countryResult = json.getString("country");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			SharedPreferences.Editor editor = mainActivity.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit();
			editor.putString("country", countryResult);
	        editor.commit();
		}
		else{
			countryResult = country;
		}
		return countryResult;
	}
	
	public static void doOnFinishedLoadConfig(){
		// The SDK is initialized before either start-up ad is requested.
		initStartApp();
			
        isLoaded=true;
		dialog.dismiss();
		if(showAdsOnStart()){
			mainActivity.showAdsOnStart();
		}
		if(requestShowStartAppOnWelcome()){
			mainActivity.showStartAppSplash();
		}
	}
	
	/*
	 * Initialize StartApp SDK for advertisement
	 */
	public static void initStartApp(){
		StartAppSDK.init(mainActivity, start_de, start_ap, true);
	}
}
