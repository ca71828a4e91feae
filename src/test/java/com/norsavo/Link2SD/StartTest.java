/*
 * Launches the main screen with two installed packages, then checks its filter title and the
 * display names in its app list. The count is 3 because the app itself, App Linker, is listed too,
 * in the order Alpha, App Linker, Beta; the loop leaves a comma after each name.
 */
package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsMainScreenWithInstalledApps() throws Exception {
        install("org.example.alpha", "Alpha", 3000, 1000000000000L, 6000);
        install("org.example.beta", "Beta", 1000, 1100000000000L, 2000);

        Link2SD activity = launch();

        ListView list = Link2SD.getAppListView(activity);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(((unnamed.PackageEntry) list.getAdapter().getItem(i)).displayName).append(',');
        }
        System.out.println("Main screen: " + Link2SD.getFilterTitle(activity).getText() + " -> " + labels);
        // launch returns a Link2SD, but the activity the launcher starts is the MainActivity
        // class.
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals("All apps (3)", Link2SD.getFilterTitle(activity).getText().toString());
        assertEquals("Alpha,App Linker,Beta,", labels.toString());
    }
}
