// Stand-in for Flutter's FlutterPlugin: a plugin attached to an engine.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  final class FlutterPluginBinding {}
}
