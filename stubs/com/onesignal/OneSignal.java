// Stand-in for the OneSignal push SDK, which can't be had here: it only logs the external user id.
package com.onesignal;

import android.util.Log;

public class OneSignal {

    public static void setExternalUserId(String id) {
        Log.i("OneSignal", "external user id " + id);
    }
}
