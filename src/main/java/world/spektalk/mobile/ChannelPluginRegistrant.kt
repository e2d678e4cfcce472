package world.spektalk.mobile

import io.agora.agora_rtc_ng.AgoraRtcNgPlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Adds each start phase's Flutter plugins to the engine. MainActivity calls every phase at most
 * once per activity instance.
 */
object ChannelPluginRegistrant {
    fun registerBootstrapPlugins(flutterEngine: FlutterEngine) {
        // This code names no plugin for the bootstrap phase.
    }

    fun registerMainPagePlugins(flutterEngine: FlutterEngine) {
        // This code names no plugin for the main-page phase.
    }

    /**
     * The call plugin records audio and video, so it is added only after the user agreed to the
     * privacy terms.
     */
    fun registerAfterPrivacyConsent(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(AgoraRtcNgPlugin())
    }
}
