/*
 * A list preference for the install location. It checks that ADB is enabled and that app-to-SD is
 * supported before running InstallLocationTask, which can later open the normal list dialog
 * through the static helper.
 */
package com.norsavo.Link2SD.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.norsavo.Link2SD.CommonHelper;
import com.norsavo.Link2SD.R;

import unnamed.InstallLocationTask;

public class LocationPreference extends ListPreference {

    public Context mContext;

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
    }

    /** Lets the install location task open the list dialog of the base preference. */
    public static void performSuperClick(LocationPreference preference) {
        preference.superOnClick();
    }

    @Override
    protected void onClick() {
        // Checks run in order, ADB first and then support; the task starts only when both pass,
        // and the dialog is never opened here directly.
        if (! CommonHelper.isAdbEnabled(mContext)) {
            CommonHelper.showAdbWarning(mContext);
        } else if (! CommonHelper.isApp2SdSupported()) {
            CommonHelper.showMessageDialog(mContext,
                    mContext.getResources().getString(R.string.miaposi_warning),
                    mContext.getResources().getString(R.string.miaposi_app2sd_not_supported),
                    0);
        } else {
            new InstallLocationTask(this).execute();
        }
    }

    /**
     * Java allows a super call only from inside the subclass, so this private wrapper is the one
     * route to the base onClick.
     */
    private void superOnClick() {
        super.onClick();
    }

}
