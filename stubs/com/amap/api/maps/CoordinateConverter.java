// Stand-in for AMap's CoordinateConverter: AMap's detailed data covers mainland China, taken here
// as its bounding box.
package com.amap.api.maps;

public final class CoordinateConverter {
  private CoordinateConverter() {}

  public static boolean isAMapDataAvailable(double latitude, double longitude) {
    return latitude >= 18.0 && latitude <= 53.56 && longitude >= 73.66 && longitude <= 135.05;
  }
}
