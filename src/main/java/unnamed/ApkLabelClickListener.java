/*
 * Row handler for the link confirm screen, acting on the APK checkbox that LinkConfirm exposes.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.LinkConfirm;

/** Action listener that allows to click a full row, to toggle the apk-checkbox */
public class ApkLabelClickListener implements View.OnClickListener {
    
    final LinkConfirm confirm;
    
    public ApkLabelClickListener(LinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onClick(View v) {
        // The row toggles the box only when it is visible and enabled, so hidden or disabled
        // options are not changed.
        if (LinkConfirm.getApkCheckBox(confirm).getVisibility() == View.VISIBLE && LinkConfirm.getApkCheckBox(confirm).isEnabled()) {
            // The box is read from LinkConfirm again on every call, so the handler always acts on
            // the box the screen holds when the click happens.
            LinkConfirm.getApkCheckBox(confirm).setChecked(!LinkConfirm.getApkCheckBox(confirm).isChecked());
        }
    }

}
