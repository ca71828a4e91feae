// Stand-in for the Google AdMob SDK's com.google.ads API: a banner view that shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /**
     * The attributes only reach View here, while the SDK's banner reads its ad unit and size from
     * them.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {
    }
}
