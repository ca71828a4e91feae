package unnamed;

import android.view.View;

import com.norsavo.Link2SD.LinkConfirm;

/**
 * Action listener that allows to click a full row, to toggle the third checkbox
 */
public class CheckBoxThreeClickListener implements View.OnClickListener {
    
    final LinkConfirm confirm;
    
    public CheckBoxThreeClickListener(LinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onClick(View v) {
        // The row toggles the box only when it is visible and enabled, so hidden or disabled
        // options are not changed.
        if (LinkConfirm.getDataCheckBox(confirm).getVisibility() == View.VISIBLE && LinkConfirm.getDataCheckBox(confirm).isEnabled()) {
            LinkConfirm.getDataCheckBox(confirm).setChecked(!LinkConfirm.getDataCheckBox(confirm).isChecked());
        }
    }

}
