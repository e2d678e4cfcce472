// Stand-in for the Agora RTC Flutter plugin (its engine and calls can't be had here): a plain
// plugin that attaches to the engine and does nothing else.
package io.agora.agora_rtc_ng;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class AgoraRtcNgPlugin implements FlutterPlugin {
  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {}
}
