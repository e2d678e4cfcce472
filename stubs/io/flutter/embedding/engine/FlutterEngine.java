// Stand-in for Flutter's FlutterEngine: its messenger, platform views and plugins.
package io.flutter.embedding.engine;

import android.view.ViewGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Unlike Flutter's engine, built from a Context, it takes the view platform views join.
 */
public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final PlatformViewsController platformViewsController;
  private final PluginRegistry plugins = new PluginRegistry();

  public FlutterEngine(ViewGroup flutterView) {
    platformViewsController = new PlatformViewsController(flutterView);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PlatformViewsController getPlatformViewsController() {
    return platformViewsController;
  }

  public PluginRegistry getPlugins() {
    return plugins;
  }
}
