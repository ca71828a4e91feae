/*
 * View click handler that calls CommonHelper.showBuyPromo with the activity, whichever view was
 * clicked.
 */
package unnamed;

import android.view.View;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.Link2SD;

public class OpenHelpListener implements View.OnClickListener {

    /** The enclosing activity */
    final Link2SD activity;

    public OpenHelpListener(Link2SD act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        CommonHelper.showBuyPromo(activity);
    }
}
