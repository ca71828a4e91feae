/*
 * Row handler for the link confirm screen, acting on the library checkbox that LinkConfirm
 * exposes.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.LinkConfirm;

/**
 * Action listener that allows to click a full row, to toggle the lib-checkbox
 */
public class LibLabelClickListener implements View.OnClickListener {
    
    final LinkConfirm confirm;
    
    public LibLabelClickListener(LinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onClick(View v) {
        // The row toggles the box only when it is visible and enabled, so hidden or disabled
        // options are not changed.
        if (LinkConfirm.getLibCheckBox(confirm).getVisibility() == View.VISIBLE && LinkConfirm.getLibCheckBox(confirm).isEnabled()) {
            // The box is read from LinkConfirm again on every call, so the handler always acts on
            // the box the screen holds when the click happens.
            LinkConfirm.getLibCheckBox(confirm).setChecked(!LinkConfirm.getLibCheckBox(confirm).isChecked());
        }
    }

}
