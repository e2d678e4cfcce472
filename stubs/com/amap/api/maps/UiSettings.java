// Stand-in for AMap's UiSettings: holds the map's control and gesture switches.
package com.amap.api.maps;

/**
 * The switches are only stored: the MapView here reads none of them, while AMap shows its controls
 * and allows gestures by them.
 */
public final class UiSettings {
  private boolean zoomControlsEnabled = true;
  private boolean compassEnabled;
  private boolean scaleControlsEnabled;
  private boolean rotateGesturesEnabled = true;
  private boolean tiltGesturesEnabled = true;
  private boolean myLocationButtonEnabled;

  public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
  public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
  public boolean isCompassEnabled() { return compassEnabled; }
  public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
  public boolean isScaleControlsEnabled() { return scaleControlsEnabled; }
  public void setScaleControlsEnabled(boolean enabled) { scaleControlsEnabled = enabled; }
  public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
  public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
  public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
  public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
  public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
  public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }

  // Reached by reflection; the stand-in map draws no logo.
  void setLogoEnable(boolean enabled) {}
}
