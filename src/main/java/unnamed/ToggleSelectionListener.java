package unnamed;

import android.view.View;

import com.norsavo.Link2SD.Link2SD;

public class ToggleSelectionListener implements View.OnClickListener {

    /** The enclosing activity */
    final Link2SD activity;

    public ToggleSelectionListener(Link2SD act) {
        activity = act;
    }

    @Override
    public void onClick(View v) {
        if (Link2SD.getDrawerLayout(activity).j(Link2SD.getDrawerView(activity)))  {
            Link2SD.getDrawerLayout(activity).i(Link2SD.getDrawerView(activity));
        } else {
            Link2SD.getDrawerLayout(activity).h(Link2SD.getDrawerView(activity));
        }
    }
}
