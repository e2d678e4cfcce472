// Stand-in for AMap's BitmapDescriptor: a marker icon bitmap and its size.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
  private final Bitmap bitmap;

  BitmapDescriptor(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public Bitmap getBitmap() { return bitmap; }
  public int getWidth() { return bitmap.getWidth(); }
  public int getHeight() { return bitmap.getHeight(); }
}
