/*
 * Routes the confirmation screen's action button to a background task, chosen by the code that
 * LinkConfirm.getAction returns. The tasks are uninstall, reinstall with "" or with
 * CommonHelper.optionS or optionF, batch freeze or unfreeze, and create or remove links. The link
 * codes (0/10 and 1/11) are reached only when at least one of the apk, dex or lib checkboxes is
 * both enabled and checked; if none is, a "no selection" toast is shown instead. Each task is
 * started with an empty Handler array.
 */
package unnamed;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.LinkConfirm;
import com.norsavo.Link2SD.R;

/**
 * Action listener that kicks in the action to perform.
 * The action to perform is determined by looking at the confirmation
 * activity's current action mode.
 */
public class ActionClickListener implements View.OnClickListener {
    
    final LinkConfirm confirm;
    
    public ActionClickListener(LinkConfirm confirm) {
        this.confirm = confirm;
    }
    
    @Override
    public void onClick(View v) {
        // The codes are tested in this order, so 2, 3, 4 and 12 to 17 start their task without any
        // checkbox test. Paired codes such as 14 and 3 start the same task with the same option.
        if (LinkConfirm.getAction(this.confirm) == 2 || LinkConfirm.getAction(this.confirm) == 12) {
            new UninstallTask(this.confirm).execute(new Handler[] {});
        } else if (LinkConfirm.getAction(this.confirm) == 13) {
            new ReinstallAppTask(this.confirm, "").execute(new Handler[] {});
        } else if (LinkConfirm.getAction(this.confirm) == 14 || LinkConfirm.getAction(this.confirm) == 3) {
            new ReinstallAppTask(this.confirm, CommonHelper.optionS).execute(new Handler[] {});
        } else if (LinkConfirm.getAction(this.confirm) == 15 || LinkConfirm.getAction(this.confirm) == 4) {
            new ReinstallAppTask(this.confirm, CommonHelper.optionF).execute(new Handler[] {});
        } else if (LinkConfirm.getAction(this.confirm) == 16) {
            new BatchActionTask(this.confirm, CommonHelper.freezeMode).execute(new Handler[] {});
        } else if (LinkConfirm.getAction(this.confirm) == 17) {
            new BatchActionTask(this.confirm, CommonHelper.unfreezeMode).execute(new Handler[] {});
        } else if ((LinkConfirm.getApkCheckBox(this.confirm).isEnabled() && LinkConfirm.getApkCheckBox(this.confirm).isChecked())
                    || (LinkConfirm.getDexCheckBox(this.confirm).isEnabled() && LinkConfirm.getDexCheckBox(this.confirm).isChecked())
                    || (LinkConfirm.getLibCheckBox(this.confirm).isEnabled() && LinkConfirm.getLibCheckBox(this.confirm).isChecked())) {
            
            if (LinkConfirm.getAction(this.confirm) == 0 || LinkConfirm.getAction(this.confirm) == 10) {
                // Links are created when there is no single selected app, when that app is not on
                // the SD card, or when CommonHelper.isAdbEnabled returns true. Only a selected
                // SD-card app with that check false gets the ADB warning instead.
                if (LinkConfirm.getSelectedApp() == null || !LinkConfirm.getSelectedApp().isOnSdCard || CommonHelper.isAdbEnabled(this.confirm)) {
                    new CreateLinkTask(this.confirm).execute(new Handler[] {});
                } else {
                    CommonHelper.showAdbWarning(this.confirm);
                }
            } else if (LinkConfirm.getAction(this.confirm) == 1 || LinkConfirm.getAction(this.confirm) == 11) {
                // With a box checked but a code other than 0, 1, 10 or 11, no task starts and no
                // toast appears.
                new RemoveLinkTask(this.confirm).execute(new Handler[] {});
            }
        } else {
            // Reached only when no earlier code matched and all three checkboxes are disabled or
            // unchecked.
            Toast.makeText(this.confirm, R.string.miaposi_no_selection, Toast.LENGTH_SHORT).show();
        }
    }

}
