/*
 * Asks the system LocationManager whether the GPS provider is enabled.
 */
package com.norrerix.yd.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * 手机状态检查
 */
public class CheckStateUtils {

    /** GPS 是否已开启 */
    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
