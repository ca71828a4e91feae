package unnamed;

import android.view.View;

import com.norsavo.Link2SD.LinkConfirm;

/** Action listener that "finishes" the confirmation activity. */
public class CloseActivityClickListener implements View.OnClickListener {
    
    final LinkConfirm confirm;
    
    public CloseActivityClickListener(LinkConfirm confirm) {
        this.confirm = confirm;
    }

    @Override
    public void onClick(View v) {
        // Closes the confirmation screen without running any action.
        confirm.finish();
    }

}
