/* Stand-in for the offerwall SDK, which no registry serves. */
package com.xianwan.sdklibrary.utils;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
