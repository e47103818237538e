// Stand-in for the map SDK's MapActivity (not the vendor's code): the map screens' base
// activity; the stand-in MapView needs nothing from it.
package com.amap.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
