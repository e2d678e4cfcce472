// Stand-in for AMap's AnimationSet.
package com.amap.api.maps.model.animation;

import java.util.ArrayList;
import java.util.List;

public class AnimationSet extends Animation {
  public final List<Animation> animations = new ArrayList<>();

  public AnimationSet(boolean shareInterpolator) {}

  public void addAnimation(Animation animation) {
    animations.add(animation);
  }
}
