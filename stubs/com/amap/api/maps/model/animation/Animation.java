// Stand-in for AMap's marker Animation: the stand-in map shows markers at their final state.
package com.amap.api.maps.model.animation;

public abstract class Animation {
  public void setDuration(long value) {}
}
