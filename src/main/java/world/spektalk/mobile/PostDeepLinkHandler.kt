/*
 * Turns Android VIEW intents carrying a post link into a positive numeric post id and passes it to
 * Flutter over a method channel. A launch intent is stored by captureInitialIntent, and Dart pulls
 * it once through getInitialPostId. Later intents are pushed with openPost once configure has run.
 * The pending id stays set until Dart fetches it or confirms the push.
 */
package world.spektalk.mobile

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

class PostDeepLinkHandler {
    private var channel: MethodChannel? = null
    private var pendingPostId: String? = null

    fun captureInitialIntent(intent: Intent?) {
        // An intent without a valid link keeps any earlier pending id rather than clearing it.
        pendingPostId = extractPostId(intent) ?: pendingPostId
    }

    fun configure(binaryMessenger: BinaryMessenger) {
        channel = MethodChannel(binaryMessenger, CHANNEL_NAME).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getInitialPostId" -> {
                        result.success(pendingPostId)
                        // Cleared after replying, so a second call returns null and the id is
                        // delivered once.
                        pendingPostId = null
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    fun handleNewIntent(intent: Intent?) {
        val postId = extractPostId(intent) ?: return
        // Stored before pushing, so that if configure has not run yet or the push fails,
        // getInitialPostId can still return it.
        pendingPostId = postId
        val channel = channel ?: return
        channel.invokeMethod(
            "openPost",
            postId,
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Clears only if no newer link replaced the id while this call was in flight.
                    if (pendingPostId == postId) {
                        pendingPostId = null
                    }
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    // The pending id stays set.
                }

                override fun notImplemented() = Unit
            },
        )
    }

    fun dispose() {
        // Detaching leaves the pending id in place.
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private fun extractPostId(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) {
            return null
        }
        val uri = intent.data ?: return null
        if (!isSupportedPostLink(uri)) {
            return null
        }
        // Only ids parsing as a Long above zero pass, so "0", "-5" or "abc" give null.
        return uri.getQueryParameter("id")?.takeIf { it.toLongOrNull()?.let { id -> id > 0L } == true }
    }

    private fun isSupportedPostLink(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()
        // Scheme and host are compared case-insensitively, the path exactly, and each && pair
        // binds before the ||.
        return scheme == "spektalk" && host == "post"
            ||
            scheme == "https" &&
            host == "api.postshare.example" &&
            (uri.path == "/share/post" || uri.path == "/share/post.html")
    }

    companion object {
        private const val CHANNEL_NAME = "world.spektalk.mobile/post_deep_link"
    }
}
