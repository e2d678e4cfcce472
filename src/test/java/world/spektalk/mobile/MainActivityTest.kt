package world.spektalk.mobile

import android.app.Notification
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import io.agora.agora_rtc_ng.AgoraRtcNgPlugin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var host: Host? = null

    @get:Rule
    val temp = TemporaryFolder()

    private fun start(link: String? = null) =
        Host(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }).also { host = it }

    @After
    fun tearDown() {
        host?.close()
    }

    @Test
    fun launchCapturesThePostLinkAndDarkensTheNavigationBar() {
        val host = start("spektalk://post?id=42")
        assertEquals(Color.rgb(17, 14, 29), host.activity.window.navigationBarColor)
        assertEquals(mapOf("success" to "42"), host.call(DEEP_LINK, "getInitialPostId").value)
        // Handed out once.
        assertEquals(mapOf("success" to null), host.call(DEEP_LINK, "getInitialPostId").value)
    }

    @Test
    fun pluginRegistrationRunsOncePerPhaseAndAlwaysSucceeds() {
        val host = start()
        val plugins = host.activity.flutterEngine.plugins
        assertFalse(plugins.has(AgoraRtcNgPlugin::class.java))
        repeat(2) {
            assertEquals(mapOf("success" to null), host.call(REGISTRATION, "registerForMainPage").value)
            assertFalse(plugins.has(AgoraRtcNgPlugin::class.java))
        }
        repeat(2) {
            assertEquals(mapOf("success" to null), host.call(REGISTRATION, "registerForChannel").value)
        }
        assertTrue(plugins.has(AgoraRtcNgPlugin::class.java))
        assertEquals("notImplemented", host.call(REGISTRATION, "other").value)
    }

    @Test
    fun laterLinksGoToDartAndBadLinksAreIgnored() {
        val host = start()
        host.answers["openPost"] = null
        host.newIntent("https://api.postshare.example/share/post?id=9")
        host.newIntent("https://api.postshare.example/share/post.html?id=10")
        for (bad in listOf(
            "spektalk://post?id=0",
            "spektalk://post?id=-3",
            "spektalk://post?id=abc",
            "spektalk://post?id=9223372036854775808",
            "spektalk://user?id=5",
            "https://api.postshare.example/share/user?id=5",
            "https://other.example/share/post?id=5",
            "http://api.postshare.example/share/post?id=5",
        )) {
            host.newIntent(bad)
        }
        host.idle(50)
        assertEquals(
            listOf("9", "10"),
            host.dartCalls.filter { it.second == "openPost" }.map { it.third }
        )
        // Dart took both, so nothing is left for getInitialPostId.
        assertEquals(mapOf("success" to null), host.call(DEEP_LINK, "getInitialPostId").value)
    }

    @Test
    fun aLinkThatDartDidNotTakeStaysPending() {
        val host = start()
        host.newIntent("SPEKTALK://POST?id=12")
        host.idle(50)
        assertEquals(mapOf("success" to "12"), host.call(DEEP_LINK, "getInitialPostId").value)
    }

    @Test
    fun fullscreenVideoOpensOnceAndAnswersTrueWhenClosed() {
        val host = start()
        val video = File(host.activity.cacheDir, "clip.wav").apply { writeBytes(Wav.bytes(1)) }
        assertEquals(
            mapOf("error" to listOf("missing_video_url", "Native fullscreen video requires a videoUrl.", null)),
            host.call(VIDEO, "open", mapOf("videoUrl" to " ")).value
        )
        val first = host.call(VIDEO, "open", mapOf("videoUrl" to video.path))
        val screen = host.fullscreen!!.get()
        assertEquals(video.path, screen.intent.getStringExtra("videoUrl"))
        assertEquals("native_video_busy", errorCode(host.call(VIDEO, "open", mapOf("videoUrl" to video.path))))
        assertEquals(Host.Reply.NONE, first.value)
        screen.finish()
        host.idle(0)
        assertEquals(mapOf("success" to true), first.value)
        // The next open goes through again.
        host.call(VIDEO, "open", mapOf("videoUrl" to video.path))
        assertNotNull(host.fullscreen)
    }

    @Test
    fun keepScreenOnSetsAndClearsTheFlag() {
        val host = start()
        val flags = { host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        host.call(CALL_SCREEN, "setKeepScreenOn", mapOf("enabled" to true))
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, flags())
        host.call(CALL_SCREEN, "setKeepScreenOn", mapOf<String, Any>())
        assertEquals(0, flags())
    }

    @Test
    fun callBackgroundRunsTheServiceInTheForegroundUntilStopped() {
        val host = start()
        assertEquals(mapOf("success" to null), host.call(CALL_BACKGROUND, "startCallBackground", mapOf("isVideoCall" to true)).value)
        val service = host.services.values.single().get()
        // A type that the manifest doesn't declare makes startForeground throw on a phone. The
        // package that Robolectric parses comes from aapt, which can't hold these types.
        val manifest = File("src/main/AndroidManifest.xml").readText()
        assertEquals("microphone|camera", Regex("CallBackgroundService\"[^>]*foregroundServiceType=\"([^\"]*)").find(manifest)?.groupValues?.get(1))
        val notification: Notification = shadowOf(service).lastForegroundNotification
        assertEquals("A video call is going on", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            service.foregroundServiceType
        )
        assertEquals(mapOf("success" to null), host.call(CALL_BACKGROUND, "stopCallBackground").value)
        assertTrue(host.services.isEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf || shadowOf(service).isForegroundStopped)
    }

    @Test
    fun voiceCallNotificationSaysVoice() {
        val host = start()
        host.call(CALL_BACKGROUND, "startCallBackground", mapOf("isVideoCall" to false))
        val service = host.services.values.single().get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("A voice call is going on", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    }

    @Test
    fun apkInstallerChecksAsksAndInstalls() {
        val host = start()
        val app = host.activity
        assertEquals(mapOf("success" to false), host.call(APK, "checkInstallPermission").value)
        assertEquals(mapOf("success" to false), host.call(APK, "requestInstallPermission").value)
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:world.spektalk.mobile", settings.dataString)

        val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
        assertEquals("NO_PERMISSION", errorCode(host.call(APK, "installApk", mapOf("filePath" to apk.path))))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(mapOf("success" to true), host.call(APK, "requestInstallPermission").value)
        assertEquals(mapOf("success" to true), host.call(APK, "installApk", mapOf("filePath" to apk.path)).value)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://world.spektalk.mobile.fileprovider/cache/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun apkInstallerErrors() {
        val host = start()
        shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("INVALID_ARGUMENT", errorCode(host.call(APK, "installApk", mapOf("filePath" to "  "))))
        assertEquals("FILE_NOT_FOUND", errorCode(host.call(APK, "installApk", mapOf("filePath" to "/nope/a.apk"))))
        // Outside the provider's cache and files paths.
        val outside = temp.newFile("outside.apk")
        assertEquals("INSTALL_ERROR", errorCode(host.call(APK, "installApk", mapOf("filePath" to outside.path))))
    }

    @Test
    fun commentDialogOpensFromItsChannelAndAnswersWhenClosed() {
        val host = start()
        val reply = host.call(COMMENTS, "open", "not a map")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.dismiss()
        host.idle(0)
        assertEquals(mapOf("success" to null), reply.value)
    }

    @Test
    fun lifecycleReachesTheViewsTheDialogAndTheDeepLinkHandler() {
        val host = start()
        val (_, map) = host.view(NativeAmapMapViewFactory.VIEW_TYPE, mapOf<String, Any>())
        val mapView = map.view as com.amap.api.maps.MapView
        val dialogReply = host.call(COMMENTS, "open", mapOf<String, Any>())
        host.controller.pause().stop().destroy()
        host.idle(0)
        assertEquals("destroyed", mapView.lifecycle)
        assertEquals(mapOf("success" to null), dialogReply.value)
        assertEquals("notImplemented", host.call(DEEP_LINK, "getInitialPostId").value)
        this.host = null
    }

    private fun errorCode(reply: Host.Reply) = ((reply.value as Map<*, *>)["error"] as List<*>)[0]

    companion object {
        const val DEEP_LINK = "world.spektalk.mobile/post_deep_link"
        const val REGISTRATION = "world.spektalk.mobile/plugin_registration"
        const val VIDEO = "world.spektalk.mobile/native_video_fullscreen"
        const val CALL_SCREEN = "world.spektalk.mobile/call_screen"
        const val CALL_BACKGROUND = "world.spektalk.mobile/call_background"
        const val APK = "apk_installer"
        const val COMMENTS = "world.spektalk.mobile/native_square_comment_dialog"
    }
}
