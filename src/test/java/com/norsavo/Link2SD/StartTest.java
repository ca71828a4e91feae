package com.norsavo.Link2SD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    HttpServer server;

    @Before
    public void serveConfig() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sample-bucket/config.txt", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AppConfig.server_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    void install(String pkg, String label, int apkBytes) throws Exception {
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.dataDir = apk.getParent();
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(pkg);
        stats.dataSize = apkBytes * 2L;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    @Test
    public void launcherStartsMainScreenWithInstalledApps() throws Exception {
        install("org.example.alpha", "Alpha", 3000);
        install("org.example.beta", "Beta", 1000);

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> target = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, launch).setup();
        Link2SD activity = (Link2SD) controller.get();
        for (int i = 0; i < 50 && (Link2SD.getAppAdapter(activity) == null || Link2SD.getAppAdapter(activity).getCount() < 3); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ListView list = Link2SD.getAppListView(activity);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(((unnamed.PackageEntry) list.getAdapter().getItem(i)).displayName).append(',');
        }
        System.out.println("Main screen: " + Link2SD.getFilterTitle(activity).getText() + " -> " + labels);
        assertEquals(MainActivity.class, activity.getClass());
        assertTrue(labels.toString(), labels.toString().contains("Alpha,") && labels.toString().contains("Beta,"));
    }
}
