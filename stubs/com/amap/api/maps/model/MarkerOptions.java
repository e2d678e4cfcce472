// Stand-in for AMap's MarkerOptions.
package com.amap.api.maps.model;

public final class MarkerOptions {
  private LatLng position;
  private BitmapDescriptor icon;
  private float anchorU = 0.5f;
  private float anchorV = 1f;
  private float zIndex;

  public MarkerOptions position(LatLng value) { position = value; return this; }
  public MarkerOptions icon(BitmapDescriptor value) { icon = value; return this; }
  public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
  public MarkerOptions zIndex(float value) { zIndex = value; return this; }
  public LatLng getPosition() { return position; }
  public BitmapDescriptor getIcon() { return icon; }
  public float getAnchorU() { return anchorU; }
  public float getAnchorV() { return anchorV; }
  public float getZIndex() { return zIndex; }
}
