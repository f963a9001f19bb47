/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which lives on the phone and can
 * not be had here. A plain map: no tiles are fetched or rendered, only the overlays are drawn.
 */
package com.google.android.maps;

import android.app.Activity;

/** An Activity that holds a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
