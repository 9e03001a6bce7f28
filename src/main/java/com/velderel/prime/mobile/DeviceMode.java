package com.velderel.prime.mobile;

import android.content.Context;
import android.content.res.Configuration;

/** Tells a TV apart from other devices by its UI mode type. */
public final class DeviceMode {

    private DeviceMode() {}

    public static boolean tv(Context context) {
        int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
