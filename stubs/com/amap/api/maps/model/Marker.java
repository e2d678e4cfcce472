// Stand-in for AMap's Marker: what the map draws and hit-tests. setPositionByPixels pins it to a
// screen point; `startedAnimation` is the last animation started on it.
package com.amap.api.maps.model;

import android.graphics.Point;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

public final class Marker {
  private final AMap map;
  private MarkerOptions options;
  private Object object;
  private float alpha = 1f;
  private boolean clickable = true;
  private Point pixelPosition;
  private Animation animation;
  public Animation startedAnimation;

  public Marker(AMap map, MarkerOptions options) {
    this.map = map;
    this.options = options;
  }

  public LatLng getPosition() { return options.getPosition(); }
  public MarkerOptions getOptions() { return options; }
  public Object getObject() { return object; }
  public void setObject(Object value) { object = value; }
  public float getAlpha() { return alpha; }
  public void setAlpha(float value) { alpha = value; map.invalidate(); }
  public float getAnchorU() { return options.getAnchorU(); }
  public float getAnchorV() { return options.getAnchorV(); }
  public float getZIndex() { return options.getZIndex(); }
  public void setZIndex(float value) { options.zIndex(value); map.invalidate(); }
  public boolean isClickable() { return clickable; }
  public void setClickable(boolean value) { clickable = value; }
  public Point getPixelPosition() { return pixelPosition; }

  public void setMarkerOptions(MarkerOptions value) {
    options = value;
    map.invalidate();
  }

  public void setIcon(BitmapDescriptor icon) {
    options.icon(icon);
    map.invalidate();
  }

  public void setAnchor(float u, float v) {
    options.anchor(u, v);
    map.invalidate();
  }

  public void setPositionByPixels(int x, int y) {
    pixelPosition = new Point(x, y);
    map.invalidate();
  }

  public void setAnimation(Animation value) { animation = value; }

  /**
   * The animation is only recorded and never plays, whereas an AMap marker runs it over its
   * duration.
   */
  public boolean startAnimation() {
    startedAnimation = animation;
    return animation != null;
  }

  public void remove() {
    map.removeMarker(this);
  }
}
