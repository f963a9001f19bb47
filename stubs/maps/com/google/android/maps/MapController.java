/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which lives on the phone and can
 * not be had here. A plain map: no tiles are fetched or rendered, only the overlays are drawn.
 */
package com.google.android.maps;

/**
 * Keeps the centre and the zoom level of its MapView. It may be called from any thread, so it does
 * not redraw: the caller invalidates the view.
 */
public class MapController {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private volatile GeoPoint center = new GeoPoint(0, 0);
	private volatile int zoom = MIN_ZOOM;

	public int setZoom(int zoomLevel) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		return zoom;
	}

	public boolean zoomIn() {
		int before = zoom;
		return setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = zoom;
		return setZoom(before - 1) != before;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	GeoPoint getCenter() {
		return center;
	}

	int getZoom() {
		return zoom;
	}
}
