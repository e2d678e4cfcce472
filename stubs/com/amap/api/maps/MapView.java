// Stand-in for AMap's MapView (the AMap renderer can't be had here): a plain View that draws a flat
// background and each visible marker's icon at its projected point. A tap on a marker's icon calls
// the marker click listener; a drag pans the camera. It reports loaded once laid out after onCreate
// while privacy was shown and agreed. `lifecycle` is the last lifecycle call it got.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapView extends View {
  private final AMap map = new AMap(this);
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int touchSlop;
  private boolean loaded;
  private float downX;
  private float downY;
  private boolean dragging;
  public String lifecycle = "new";

  public MapView(Context context) {
    super(context);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    setBackgroundColor(Color.rgb(38, 34, 58));
  }

  public AMap getMap() {
    return map;
  }

  /**
   * This and the other lifecycle methods here only record the call, whereas AMap's MapView needs
   * onCreate to set up its map.
   */
  public void onCreate(Bundle savedInstanceState) {
    lifecycle = "created";
  }

  public void onResume() {
    lifecycle = "resumed";
  }

  public void onPause() {
    lifecycle = "paused";
  }

  public void onDestroy() {
    lifecycle = "destroyed";
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    if (!loaded && !lifecycle.equals("new") && !lifecycle.equals("destroyed")
        && MapsInitializer.privacyShown && MapsInitializer.privacyAgreed && map.mapLoadedListener != null) {
      loaded = true;
      map.mapLoadedListener.onMapLoaded();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (Marker marker : drawOrder()) {
      RectF rect = iconRect(marker);
      if (rect == null || marker.getAlpha() <= 0f) {
        continue;
      }
      paint.setAlpha(Math.round(marker.getAlpha() * 255));
      canvas.drawBitmap(marker.getOptions().getIcon().getBitmap(), null, rect, paint);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Only one pointer is followed: a second finger's events fall to default, so there is no pinch
    // zoom or rotation as in AMap's MapView.
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        downY = event.getY();
        dragging = false;
        return true;
      case MotionEvent.ACTION_MOVE:
        if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
          dragging = true;
        }
        if (dragging) {
          pan(event, false);
        }
        return true;
      case MotionEvent.ACTION_UP:
        if (dragging) {
          pan(event, true);
        } else {
          tap(event.getX(), event.getY());
        }
        return true;
      default:
        return true;
    }
  }

  private void pan(MotionEvent event, boolean finished) {
    CameraPosition camera = map.getCameraPosition();
    float x = getWidth() / 2f - (event.getX() - downX);
    float y = getHeight() / 2f - (event.getY() - downY);
    downX = event.getX();
    downY = event.getY();
    map.setCamera(map.getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))), camera.zoom, finished);
  }

  private void tap(float x, float y) {
    List<Marker> order = drawOrder();
    for (int i = order.size() - 1; i >= 0; i--) {
      Marker marker = order.get(i);
      RectF rect = iconRect(marker);
      if (rect != null && marker.isClickable() && marker.getAlpha() > 0f && rect.contains(x, y)) {
        if (map.markerClickListener != null) {
          map.markerClickListener.onMarkerClick(marker);
        }
        return;
      }
    }
  }

  private List<Marker> drawOrder() {
    List<Marker> order = new ArrayList<>(map.markers);
    order.sort(Comparator.comparingDouble(Marker::getZIndex));
    return order;
  }

  private RectF iconRect(Marker marker) {
    BitmapDescriptor icon = marker.getOptions().getIcon();
    Bitmap bitmap = icon == null ? null : icon.getBitmap();
    if (bitmap == null || bitmap.isRecycled() || getWidth() <= 0) {
      return null;
    }
    Point point = marker.getPixelPosition();
    if (point == null) {
      point = map.getProjection().toScreenLocation(marker.getPosition());
    }
    float left = point.x - icon.getWidth() * marker.getAnchorU();
    float top = point.y - icon.getHeight() * marker.getAnchorV();
    return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
  }
}
