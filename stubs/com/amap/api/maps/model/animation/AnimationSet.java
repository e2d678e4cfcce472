// Stand-in for AMap's AnimationSet.
package com.amap.api.maps.model.animation;

public class AnimationSet extends Animation {
  public AnimationSet(boolean shareInterpolator) {}

  /**
   * The animation is dropped, unlike AMap, which adds it to the set.
   */
  public void addAnimation(Animation animation) {}
}
