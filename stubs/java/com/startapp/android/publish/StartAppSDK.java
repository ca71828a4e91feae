// Stand-in for the StartApp ad SDK's com.startapp.android.publish API: records the last app id.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

    public static String appId;

    /**
     * Keeps only appId; the context, developer id and enabled flag are ignored, while the SDK
     * initialises itself with all of them.
     */
    public static void init(Context context, String developerId, String appId, boolean enabled) {
        StartAppSDK.appId = appId;
    }
}
