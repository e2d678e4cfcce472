// Stand-in for Flutter's PlatformViewsController. When Dart asks for a platform view, the factory
// registered for its view type makes it with the given id and creation args, and its view is added
// to the Flutter view; Dart's dispose removes it and calls its dispose().
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Map;

public final class PlatformViewsController {
  private final PlatformViewRegistry registry = new PlatformViewRegistry();
  private final Map<Integer, PlatformView> views = new HashMap<>();
  private final ViewGroup flutterView;

  public PlatformViewsController(ViewGroup flutterView) {
    this.flutterView = flutterView;
  }

  public PlatformViewRegistry getRegistry() {
    return registry;
  }

  public PlatformView createView(String viewType, int viewId, Object args) {
    PlatformViewFactory factory = registry.factories.get(viewType);
    if (factory == null) {
      throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
    }
    Context context = flutterView.getContext();
    PlatformView view = factory.create(context, viewId, args);
    views.put(viewId, view);
    flutterView.addView(view.getView(), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return view;
  }

  public void disposeView(int viewId) {
    PlatformView view = views.remove(viewId);
    if (view == null) {
      return;
    }
    flutterView.removeView(view.getView());
    view.dispose();
  }
}
