/*
 * Fetches a JSON config from AppConfig.server_url plus a fixed path on the AsyncTask background
 * thread and copies its string fields into static AppConfig fields.
 */
package com.norsavo.Link2SD;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

class AsyncTaskParseJson extends AsyncTask<String, String, String> {

    String yourJsonStringUrl = AppConfig.server_url + "sample-bucket/config.txt";
    JSONArray dataJsonArr = null;

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... arg0) {

        try {

            // instantiate our json parser
            JsonParser jParser = new JsonParser();

            // get json string from url
            JSONObject json = jParser.getJSONFromUrl(yourJsonStringUrl);

            // Each group has its own try: a missing key stops only the rest of that group, so
            // fields already set and other groups keep their values. A null json also fails here
            // per group.
            try {
                AppConfig.more_app  = json.getString("more_app");
                AppConfig.more_title  = json.getString("more_title");
                AppConfig.more_text  = json.getString("more_text");
                AppConfig.more_url  = json.getString("more_url");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                AppConfig.show_ads_start  = json.getString("show_ads_start");
                AppConfig.show_ads_back  = json.getString("show_ads_back");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            try {
                AppConfig.start_de  = json.getString("start_de");
                AppConfig.start_ap  = json.getString("start_ap");
                AppConfig.start_show_on_exit  = json.getString("start_show_on_exit");
                AppConfig.start_show_on_welcome  = json.getString("start_show_on_welcome");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception e) {
            // Reached when the parser itself throws; doOnFinishedLoadConfig still runs in the
            // finally.
            e.printStackTrace();
        } finally {
            // все что в этом блоке в любом случае выполнится после выполнения try блока
            AppConfig.doOnFinishedLoadConfig();
        }


        // onPostExecute does nothing, so results reach the app only through the AppConfig statics.
        return null;

    }

    @Override
    protected void onPostExecute(String strFromDoInBg) {

    }
}
