// Stand-in for Flutter's BinaryMessenger (Flutter can't be had here). Messages travel as objects
// rather than encoded bytes: the engine stand-in (DartExecutor) routes them by channel name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

  void send(String channel, MethodCall call, MethodChannel.Result callback);
}
