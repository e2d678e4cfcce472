// Stand-in for AMap's Projection: Web Mercator with 256 px tiles, the camera target at the view's
// centre.
package com.amap.api.maps;

import android.graphics.Point;
import com.amap.api.maps.model.LatLng;

public final class Projection {
  private final double centerX;
  private final double centerY;
  private final double worldSize;
  private final int width;
  private final int height;

  Projection(LatLng target, float zoom, int width, int height) {
    this.worldSize = 256.0 * Math.pow(2.0, zoom);
    this.centerX = worldX(target.longitude);
    this.centerY = worldY(target.latitude);
    this.width = width;
    this.height = height;
  }

  /**
   * Bearing and tilt are not taken into account, whereas AMap's projection follows them when the
   * map is rotated or tilted.
   */
  public Point toScreenLocation(LatLng latLng) {
    return new Point(
        (int) Math.round(worldX(latLng.longitude) - centerX + width / 2.0),
        (int) Math.round(worldY(latLng.latitude) - centerY + height / 2.0));
  }

  public LatLng fromScreenLocation(Point point) {
    double wx = centerX + point.x - width / 2.0;
    double wy = centerY + point.y - height / 2.0;
    double lng = wx / worldSize * 360.0 - 180.0;
    double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
    return new LatLng(lat, lng);
  }

  private double worldX(double longitude) {
    return (longitude + 180.0) / 360.0 * worldSize;
  }

  private double worldY(double latitude) {
    double sin = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude))));
    return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
  }
}
