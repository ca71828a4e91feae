/*
 * A list preference whose row shows a plus icon unless LicenseHelper.getRequested() returns true;
 * the icon's visibility is decided again each time the row view is built.
 */
package com.norsavo.Link2SD.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norsavo.Link2SD.R;

import unnamed.LicenseHelper;

public class PurchasePreference extends ListPreference {

    public PurchasePreference(Context context) {
        // Passes null attributes, so only default values apply.
        super(context, null);
    }

    public PurchasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public View getView(View convertView, ViewGroup parent) {
        View view = super.getView(convertView, parent);
        
        // The row layout must contain this icon id, because the lookup result is used without a
        // null check.
        ImageView iconPlus = (ImageView) view.findViewById(R.id.miaposi_pref_icon_plus);
        
        iconPlus.setVisibility(LicenseHelper.getRequested() ? View.GONE : View.VISIBLE);
        
        return view;
    }

}
