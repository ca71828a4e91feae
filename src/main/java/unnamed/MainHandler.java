/*
 * Handles message codes for a Link2SD activity that it holds only through a WeakReference; once
 * the activity has been collected, messages are dropped. Code 2 reapplies the filter and hides
 * progress; 4 and 5 remove or add the package named by the "pkg" extra; 3 redraws the adapter; 6
 * enables fast scroll. Code 9 sorts the list and schedules animations and optional cache clearing,
 * while 20, 21 and 23 switch the plus title, layout and ad state. Any exception while handling a
 * message hides the progress indicator instead of being thrown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.norsavo.Link2SD.Link2SD;
import com.norsavo.Link2SD.R;

import java.lang.ref.WeakReference;

/**
 * Generic message handler for the Link2SD activity.
 * The handler internally uses a weak reference to the Activity
 * to avoid possible reference leaks.
 */
public class MainHandler extends Handler {

    /**
     * A raw WeakReference, so get() is cast back to Link2SD in handleMessage.
     */
    private final WeakReference mActivity;

    public MainHandler(Link2SD activity) {
        mActivity = new WeakReference(activity);
    }

    public void handleMessage(Message msg) {

        Link2SD activity = (Link2SD) mActivity.get();
        if (activity == null) {
            return;
        }
        
        try {
            switch (msg.what) {
    
                case 2:
                    // In multi-select mode, selections are cleared before the filter is rebuilt.
                    if (Link2SD.multiSelectMode) {
                        Link2SD.clearAllSelections(activity);
                    }
                    Link2SD.applyFilter(activity);
                    Link2SD.setProgressVisible(activity, false);
                    break;
                    
                case 4:
                    Bundle data = msg.getData();
                    // The package name travels in the message's data Bundle under "pkg", for both
                    // 4 and 5.
                    Link2SD.removeAppPackage(activity, data.getString("pkg"));
                    break;
                    
                case 5:
                    data = msg.getData();
                    Link2SD.addAppPackage(activity, data.getString("pkg"));
                    break;

                case 3:
                    Link2SD.getAppAdapter(activity).notifyDataSetChanged();
                    break;
                    
                case 6:
                    Link2SD.getAppListView(activity).setFastScrollEnabled(true);
                    break;
                    
                case 9:
                    Link2SD.sortApps(activity);
                    if (Link2SD.getPlusAnimLayout(activity).getVisibility() == View.VISIBLE) {
                        LayoutAnimationController an = AnimationUtils.loadLayoutAnimation(activity, R.anim.shake_layout_anim);
                        Link2SD.getPlusAnimLayout(activity).setLayoutAnimation(an);  
                        Handler hnd = new Handler();
                        for (int o = 1; o <= 2; o++) {
                            // Posts two runnables, at 6000 ms and 12000 ms, on a new Handler bound
                            // to the current thread's Looper.
                            hnd.postDelayed(new LayoutAnimationRunnable(this, activity), 6000 * o);
                        }
                    }
                    
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                    if (sp.getBoolean("clear_cache_at_startup", false)) {
                        // The threshold is stored as a string in MB, default "1": 1*1024*1024 =
                        // 1048576 bytes, computed in long. A value that is not a number throws
                        // NumberFormatException, which the outer catch handles.
                        long thresholdMb = Long.parseLong(sp.getString("clear_cache_at_startup_threshold", "1"));
                        new AppCacheManager(activity).confirmClearCache(thresholdMb*1024*1024);
                    }
                    break;

                case 20:
                    // Any timer is cancelled and then purged; failures in either step are ignored.
                    if (Link2SD.getTimer(activity) != null) {
                        try {
                            Link2SD.getTimer(activity).cancel();
                            Link2SD.getTimer(activity).purge();
                        } catch (Exception e){
                            // just cancel the timer
                        }
                    }
                    // Code 20 marks the license as requested, switches the title to the plus name
                    // and hides the plus layout.
                    LicenseHelper.setRequested(true);
                    Link2SD.getCustomTitle(activity).setText(activity.getResources().getString(R.string.miaposi_app_name_plus));
                    Link2SD.getPlusAnimLayout(activity).setVisibility(View.GONE);
                    break;

                case 21:
                case 23:
                    if (Link2SD.getTimer(activity) != null) {
                        try {
                            Link2SD.getTimer(activity).cancel();
                            Link2SD.getTimer(activity).purge();
                        } catch (Exception e){
                            // just cancel the timer
                        }
                    }
                    // Codes 21 and 23 do this work only when getRequested() returns false. They
                    // then load an ad if due, show the plus layout, set
                    // "clear_cache_auto_interval" to "0" and reschedule cache clearing with 0.
                    if (!LicenseHelper.getRequested()) {
                        LicenseHelper.setRequested(false);
                        Link2SD.loadAdIfDue(activity);
                        Link2SD.getPlusAnimLayout(activity).setVisibility(View.VISIBLE);
                        sp = PreferenceManager.getDefaultSharedPreferences(activity);
                        sp.edit().putString("clear_cache_auto_interval", "0").commit();
                        ClearCacheScheduler.scheduleClearCache(activity, 0);
                        // Only code 23 adds the reinstall warning; its OK button has a null
                        // listener, so it just closes the dialog.
                        if (msg.what == 23) {
                            new AlertDialog.Builder(activity)
                            .setTitle(R.string.miaposi_warning)
                            .setMessage(R.string.miaposi_link2sdplus_reinstall)
                            .setNegativeButton(R.string.miaposi_ok, null)
                            .show();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Link2SD.setProgressVisible(activity, false);
        }
    }
}
