/*
 * Draws the location marker bitmap at center, rotated to CamerAlert.myHeading about a point dip
 * pixels in from its top-left corner.
 */
package com.alvanex.cameralert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;

public class FixedMyLocationOverlay<GeoPoint> {
	private Bitmap bitmapOrg;
	private int dip;
	private Point center;
	private Matrix mat;
	
	public FixedMyLocationOverlay(Context context, EnhancedMapView mapView) { }
	protected void drawMyLocation(Canvas canvas, EnhancedMapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		if (bitmapOrg == null) {
			// Eleven density-scaled pixels, rounded; a scale of 1.5 gives (int)(16.5 + 0.5) = 17.
			dip = (int) (11 * CamerAlert.scale + 0.5f);
			center = new Point();
			mat = new Matrix();
		}
		
		// Rotate the location marker according to the current heading
		mat.reset();
		mat.setTranslate(center.x - dip, center.y - dip);
		// Because preRotate comes after setTranslate, the bitmap is rotated about its own (dip,
		// dip) point first and then moved into place.
		mat.preRotate(CamerAlert.myHeading, dip, dip);
		canvas.drawBitmap(bitmapOrg, mat, null);
	}
}
