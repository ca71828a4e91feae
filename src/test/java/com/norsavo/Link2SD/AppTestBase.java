/*
 * Shared setup for the app's Robolectric tests. Before each test, a local HTTP server answers the
 * config request, and AppConfig is pointed at it. After each test the server is stopped. install
 * registers fake packages that have real apk files, and launch starts the manifest's launcher
 * activity and waits for its list. settle pumps the main looper while background work finishes.
 */
package com.norsavo.Link2SD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does, with the remote config served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Recreated for each test; subclasses may swap its contexts before launching.
     */
    protected HttpServer server;
    /** Body served as sample-bucket/config.txt; a test may change it before launch(). */
    protected String config = "{}";

    @Before
    public void serveConfig() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sample-bucket/config.txt", exchange -> {
            // The config field is read on every request, so a change after setup still applies to
            // later launches.
            byte[] body = config.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The trailing slash lets the app append the bucket path to this base.
        AppConfig.server_url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Installs a package whose apk has the given size and date, with the given data size. */
    protected static PackageInfo install(String pkg, String label, int apkBytes, long modified, long dataBytes) throws Exception {
        // The apk's byte count sets its file size, and its modification time is set below.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[apkBytes]);
        }
        apk.setLastModified(modified);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        // By default all packages share the cache folder's parent as their data folder; callers
        // that need separate ones override it.
        info.applicationInfo.dataDir = apk.getParent();
        info.applicationInfo.enabled = true;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        PackageStats stats = new PackageStats(pkg);
        stats.dataSize = dataBytes;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
        return info;
    }

    /** Runs the main looper, and waits for background work, until the condition holds (5 s at most). */
    protected static boolean settle(BooleanSupplier condition) {
        // Fifty rounds of 100 ms give the 5 s limit; the result is false on timeout or interrupt,
        // and callers decide whether to assert on it.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Resolves the launcher intent of the manifest and starts that activity; waits for the list. */
    protected static Link2SD launch() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Follows the manifest instead of naming a class, so the cast below requires the launcher
        // activity to be a Link2SD.
        Class<? extends Activity> target = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Link2SD activity = (Link2SD) Robolectric.buildActivity(target, launch).setup().get();
        // The installed count includes the app itself, so the wait ends when every package has a
        // row; launch returns even if that never happens.
        int installed = RuntimeEnvironment.getApplication().getPackageManager().getInstalledPackages(0).size();
        settle(() -> Link2SD.getAppAdapter(activity) != null && Link2SD.getAppAdapter(activity).getCount() == installed);
        return activity;
    }
}
