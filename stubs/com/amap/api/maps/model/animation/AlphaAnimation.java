// Stand-in for AMap's AlphaAnimation.
package com.amap.api.maps.model.animation;

public class AlphaAnimation extends Animation {
  public AlphaAnimation(float fromAlpha, float toAlpha) {}
}
