// Stand-in for AMap's map controller (the AMap renderer and map data can't be had here): keeps the
// camera clamped to the zoom limits, reports each camera change to the listener, and holds the
// markers that MapView draws.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public final class AMap {
  public static final int MAP_TYPE_NIGHT = 3;

  public interface OnMapLoadedListener {
    void onMapLoaded();
  }

  public interface OnCameraChangeListener {
    void onCameraChange(CameraPosition position);

    void onCameraChangeFinish(CameraPosition position);
  }

  public interface OnMarkerClickListener {
    boolean onMarkerClick(Marker marker);
  }

  private final MapView mapView;
  private final UiSettings uiSettings = new UiSettings();
  // The markers on the map, in the order added.
  public final List<Marker> markers = new ArrayList<>();
  private LatLng target = new LatLng(39.909187, 116.397451);
  private float zoom = 10f;
  private float minZoom = 3f;
  private float maxZoom = 20f;
  private int mapType = 1;
  private boolean trafficEnabled;
  OnMapLoadedListener mapLoadedListener;
  private OnCameraChangeListener cameraChangeListener;
  OnMarkerClickListener markerClickListener;

  AMap(MapView mapView) {
    this.mapView = mapView;
  }

  public int getMapType() { return mapType; }
  public void setMapType(int type) { mapType = type; }
  public boolean isTrafficEnabled() { return trafficEnabled; }
  public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
  /**
   * The flag is ignored and nothing is shown, whereas AMap switches its indoor maps on or off.
   */
  public void showIndoorMap(boolean enabled) {}
  public UiSettings getUiSettings() { return uiSettings; }

  public void setMinZoomLevel(float level) {
    minZoom = level;
    zoom = clamp(zoom);
  }

  public void setMaxZoomLevel(float level) {
    maxZoom = level;
    zoom = clamp(zoom);
  }

  public void setOnMapLoadedListener(OnMapLoadedListener listener) { mapLoadedListener = listener; }
  public void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
  public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

  public CameraPosition getCameraPosition() {
    return new CameraPosition(target, zoom);
  }

  public Projection getProjection() {
    return new Projection(target, zoom, mapView.getWidth(), mapView.getHeight());
  }

  public void moveCamera(CameraUpdate update) {
    setCamera(update.target != null ? update.target : target, update.zoom != null ? update.zoom : zoom, true);
  }

  /** No frames in between: the camera reaches the update at once, as moveCamera does. */
  public void animateCamera(CameraUpdate update) {
    moveCamera(update);
  }

  void setCamera(LatLng nextTarget, float nextZoom, boolean finished) {
    target = nextTarget;
    zoom = clamp(nextZoom);
    mapView.invalidate();
    CameraPosition position = getCameraPosition();
    if (cameraChangeListener != null) {
      cameraChangeListener.onCameraChange(position);
      if (finished) {
        cameraChangeListener.onCameraChangeFinish(position);
      }
    }
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options);
    markers.add(marker);
    mapView.invalidate();
    return marker;
  }

  /** Called by Marker.remove. */
  public void removeMarker(Marker marker) {
    markers.remove(marker);
    mapView.invalidate();
  }

  public void invalidate() {
    mapView.invalidate();
  }

  public void clear() {
    // Only markers are removed, whereas AMap's clear also removes other overlays such as polylines
    // and circles.
    new ArrayList<>(markers).forEach(Marker::remove);
  }

  private float clamp(float value) {
    return Math.max(minZoom, Math.min(maxZoom, value));
  }
}
