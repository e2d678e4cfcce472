/*
 * Hosts the Flutter UI and serves as its native bridge. It registers the Dart-facing method
 * channels for plugin registration, the fullscreen video screen, the square feed, call screen and
 * background handling, APK installing and the comment dialog. It also registers the map and
 * square-feed platform-view factories. The Activity lifecycle callbacks are forwarded to those
 * factories, the deep-link handler and the dialog so they pause, resume and release with the host.
 * The channel handlers run on calls from Dart and share this instance's registration flags and
 * pending video result.
 */
package world.spektalk.mobile

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager

import androidx.core.content.FileProvider

import io.agora.agora_rtc_ng.AgoraPIPFlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : AgoraPIPFlutterActivity() {
    /**
     * Created in configureFlutterEngine and disposed in onDestroy; the handler for the
     * comment-dialog channel holds the same dialog through a local reference.
     */
    private var nativeSquareCommentDialog: NativeSquareCommentDialog? = null
    /**
     * Holds the Dart call for the fullscreen video that is open. Only one may be pending, and it
     * is answered in onActivityResult.
     */
    private var pendingVideoResult: MethodChannel.Result? = null
    private var amapMapViewFactory: NativeAmapMapViewFactory? = null
    private var squareFeedViewFactory: NativeSquareFeedViewFactory? = null
    private val postDeepLinkHandler = PostDeepLinkHandler()
    /**
     * Each flag makes its registration idempotent for this activity instance. A recreated activity
     * starts again at false and registers once more on its new engine.
     */
    private var channelPluginsRegistered = false
    private var mainPagePluginsRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate is where the Flutter embedding configures the engine and so calls
        // postDeepLinkHandler.configure. Capturing the launch intent first means the handler
        // already holds it by then.
        postDeepLinkHandler.captureInitialIntent(intent)
        super.onCreate(savedInstanceState)
        applySystemNavigationBarStyle()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        ChannelPluginRegistrant.registerBootstrapPlugins(flutterEngine)
        postDeepLinkHandler.configure(flutterEngine.dartExecutor.binaryMessenger)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            PLUGIN_REGISTRATION_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "registerForMainPage" -> {
                    // Dart may send this more than once, for example after a page rebuild. Later
                    // calls skip registration but still succeed, so the caller never sees an error
                    // for a repeat.
                    if (!mainPagePluginsRegistered) {
                        ChannelPluginRegistrant.registerMainPagePlugins(flutterEngine)
                        mainPagePluginsRegistered = true
                    }
                    result.success(null)
                }
                "registerForChannel" -> {
                    // Runs registerAfterPrivacyConsent at most once per instance. Every call still
                    // returns success so Dart can call it without tracking state.
                    if (!channelPluginsRegistered) {
                        ChannelPluginRegistrant.registerAfterPrivacyConsent(flutterEngine)
                        channelPluginsRegistered = true
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        // The factories are kept in fields so the lifecycle callbacks below can forward
        // onHostResume, onHostPause and onHostDestroy to the views they created.
        amapMapViewFactory = NativeAmapMapViewFactory(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        squareFeedViewFactory = NativeSquareFeedViewFactory(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        // The non-null assertions cannot fail because both fields were assigned just above on this
        // thread.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            NativeAmapMapViewFactory.VIEW_TYPE,
            amapMapViewFactory!!
        )
        flutterEngine.platformViewsController.registry.registerViewFactory(
            NativeSquareFeedViewFactory.VIEW_TYPE,
            squareFeedViewFactory!!
        )
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            NATIVE_VIDEO_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> openNativeVideoFullscreen(call.argument("videoUrl"), result)
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            NATIVE_SQUARE_FEED_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setAllVisible" -> {
                    // A missing "visible" argument is treated as true, so a bare call shows every
                    // feed view.
                    squareFeedViewFactory?.setAllVisible(call.argument("visible") ?: true)
                    result.success(null)
                }
                "resumeAllPlayback" -> {
                    squareFeedViewFactory?.resumeAllPlayback()
                    result.success(null)
                }
                "pauseAllPlayback" -> {
                    squareFeedViewFactory?.pauseAllPlayback()
                    result.success(null)
                }
                "prepareForLogout" -> {
                    squareFeedViewFactory?.prepareForLogout()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CALL_SCREEN_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "setKeepScreenOn" -> {
                    // A missing "enabled" argument counts as false and clears FLAG_KEEP_SCREEN_ON,
                    // letting the screen turn off again.
                    setCallKeepScreenOn(call.argument("enabled") ?: false)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CALL_BACKGROUND_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "startCallBackground" -> startCallBackgroundKeepAlive(
                    isVideoCall = call.argument("isVideoCall") ?: false,
                    result = result
                )
                "stopCallBackground" -> stopCallBackgroundKeepAlive(result)
                else -> result.notImplemented()
            }
        }
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            APK_INSTALLER_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "checkInstallPermission" -> result.success(checkInstallPermission())
                "requestInstallPermission" -> requestInstallPermission(result)
                "installApk" -> {
                    // A null, empty or whitespace-only path is refused here, before any file
                    // lookup.
                    val filePath = call.argument<String>("filePath")
                    if (!filePath.isNullOrBlank()) {
                        installApk(filePath, result)
                    } else {
                        result.error("INVALID_ARGUMENT", "APK文件路径不能为空", null)
                    }
                }
                else -> result.notImplemented()
            }
        }
        val dialog = NativeSquareCommentDialog(
            this,
            flutterEngine.dartExecutor.binaryMessenger
        )
        nativeSquareCommentDialog = dialog
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            NativeSquareCommentDialog.CHANNEL_NAME
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> {
                    // Arguments that are not a map become an empty map, so the dialog always
                    // receives a map.
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    dialog.open(args, result)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Views are resumed after super.onResume and paused before super.onPause, so they are only
        // active while the activity is.
        amapMapViewFactory?.onHostResume()
        squareFeedViewFactory?.onHostResume()
    }

    override fun onPause() {
        squareFeedViewFactory?.onHostPause()
        amapMapViewFactory?.onHostPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Everything is released and the fields nulled before super.onDestroy. Later channel calls
        // then hit null-safe calls on the factory fields and do nothing.
        postDeepLinkHandler.dispose()
        squareFeedViewFactory?.onHostDestroy()
        squareFeedViewFactory = null
        nativeSquareCommentDialog?.dispose()
        nativeSquareCommentDialog = null
        amapMapViewFactory?.onHostDestroy()
        amapMapViewFactory = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent rather than the launch one, before
        // the deep-link handler processes it.
        setIntent(intent)
        postDeepLinkHandler.handleNewIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dart receives true whatever the resultCode and data, meaning only that the fullscreen
        // screen has closed. Clearing the field lets the next open call through.
        if (requestCode == REQUEST_NATIVE_VIDEO_FULLSCREEN) {
            pendingVideoResult?.success(true)
            pendingVideoResult = null
        }
    }

    private fun openNativeVideoFullscreen(videoUrl: String?, result: MethodChannel.Result) {
        if (videoUrl.isNullOrBlank()) {
            result.error("missing_video_url", "Native fullscreen video requires a videoUrl.", null)
            return
        }
        // A second open while one is pending is refused, so the first Dart call is never
        // overwritten and left unanswered.
        if (pendingVideoResult != null) {
            result.error("native_video_busy", "A native fullscreen video is already open.", null)
            return
        }
        pendingVideoResult = result
        val intent = Intent(this, NativeVideoFullscreenActivity::class.java)
        intent.putExtra(NativeVideoFullscreenActivity.EXTRA_VIDEO_URL, videoUrl)
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_NATIVE_VIDEO_FULLSCREEN)
            // Passing zero for both animations opens the fullscreen screen without a transition.
            overridePendingTransition(0, 0)
        } catch (error: Exception) {
            // On failure the pending result is cleared; otherwise every later open would be
            // refused as busy.
            pendingVideoResult = null
            result.error("native_video_open_failed", error.message, null)
        }
    }

    private fun applySystemNavigationBarStyle() {
        // The dark navigation bar color and the icon flag below are set together so the icons stay
        // readable on it.
        window.navigationBarColor = Color.rgb(17, 14, 29)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Use light navigation bar icons on the dark app surface.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system's contrast scrim on Android Q and later so the bar shows the
            // exact color set above.
            window.isNavigationBarContrastEnforced = false
        }
    }

    private fun setCallKeepScreenOn(enabled: Boolean) {
        if (enabled) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun startCallBackgroundKeepAlive(
        isVideoCall: Boolean,
        result: MethodChannel.Result
    ) {
        val intent = Intent(this, CallBackgroundService::class.java).apply {
            action = CallBackgroundService.ACTION_START_BACKGROUND
            putExtra(CallBackgroundService.EXTRA_IS_VIDEO_CALL, isVideoCall)
        }
        try {
            // On Android O and later a background app may only start this service as a foreground
            // service. The platform then expects CallBackgroundService to call startForeground
            // promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            // Success means only that the start request was accepted, not that the service is
            // already running.
            result.success(null)
        } catch (error: Exception) {
            result.error("call_background_start_failed", error.message, null)
        }
    }

    private fun stopCallBackgroundKeepAlive(result: MethodChannel.Result) {
        // No action is needed to stop the service; the component name alone identifies it.
        val intent = Intent(this, CallBackgroundService::class.java)
        try {
            stopService(intent)
            result.success(null)
        } catch (error: Exception) {
            result.error("call_background_stop_failed", error.message, null)
        }
    }

    private fun checkInstallPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, installing APKs needs the per-app "install unknown apps" grant,
            // which this call reports.
            return packageManager.canRequestPackageInstalls()
        }
        return true
    }

    private fun requestInstallPermission(result: MethodChannel.Result) {
        // Answers false right after opening the settings screen, without waiting for the user's
        // choice. Dart has to call checkInstallPermission again after returning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !checkInstallPermission()) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
            result.success(false)
        } else {
            result.success(true)
        }
    }

    private fun installApk(filePath: String, result: MethodChannel.Result) {
        try {
            val file = File(filePath)
            if (!file.exists()) {
                result.error("FILE_NOT_FOUND", "APK文件不存在", null)
                return
            }
            // The grant is checked again here because the user may have revoked it since
            // requestInstallPermission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !checkInstallPermission()) {
                result.error("NO_PERMISSION", "没有安装未知应用权限", null)
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The installer gets temporary read access to the content URI; a raw file path would
            // not be readable by it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The authority must match the FileProvider declared for this package. A file outside
            // its configured paths makes getUriForFile throw, which is reported as INSTALL_ERROR.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            startActivity(intent)
            // true means the system installer was launched; it does not mean the install finished.
            result.success(true)
        } catch (error: Exception) {
            result.error("INSTALL_ERROR", "安装APK失败: ${error.message}", null)
        }
    }

    companion object {
        private const val CALL_SCREEN_CHANNEL = "world.spektalk.mobile/call_screen"
        private const val CALL_BACKGROUND_CHANNEL = "world.spektalk.mobile/call_background"
        private const val APK_INSTALLER_CHANNEL = "apk_installer"
        private const val NATIVE_VIDEO_CHANNEL = "world.spektalk.mobile/native_video_fullscreen"
        private const val NATIVE_SQUARE_FEED_CHANNEL =
            "world.spektalk.mobile/native_square_feed_control"
        private const val PLUGIN_REGISTRATION_CHANNEL =
            "world.spektalk.mobile/plugin_registration"
        /**
         * Matched in onActivityResult to tell the fullscreen video's result apart from other
         * activity results.
         */
        private const val REQUEST_NATIVE_VIDEO_FULLSCREEN = 7301
    }
}
