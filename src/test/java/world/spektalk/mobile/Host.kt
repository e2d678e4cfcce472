package world.spektalk.mobile

import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Plays Dart's and the device's part around MainActivity under Robolectric, for the tests and the
 * start runner: Dart calls channels and answers native calls; the device launches the activities
 * and services that the app starts, and delivers their results.
 */
internal class Host(launch: Intent? = null, private val onEvent: (String) -> Unit = {}) {
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    val activity: MainActivity get() = controller.get()
    val executor: DartExecutor get() = activity.flutterEngine.dartExecutor
    /** Every native→Dart call: channel, method, arguments. */
    val dartCalls = mutableListOf<Triple<String, String, Any?>>()
    /** Dart's answers by method; an unanswered method gets notImplemented. */
    val answers = mutableMapOf<String, Any?>()
    /** How long Dart takes to answer a method, in ms, beyond the channel's own delay. */
    val answerDelays = mutableMapOf<String, Long>()
    var fullscreen: ActivityController<NativeVideoFullscreenActivity>? = null
    val services = mutableMapOf<String, ServiceController<CallBackgroundService>>()
    private var nextViewId = 0

    init {
        executor.dart = DartExecutor.Dart { channel, call, reply ->
            dartCalls += Triple(channel, call.method, call.arguments)
            onEvent("dart $channel ${call.method} ${Json.write(call.arguments)}")
            val answer = Runnable {
                if (answers.containsKey(call.method)) reply.success(answers[call.method]) else reply.notImplemented()
            }
            answerDelays[call.method]?.let { Handler(Looper.getMainLooper()).postDelayed(answer, it) } ?: answer.run()
        }
    }

    /** A Dart call; the reply lands in the returned holder (after idle for late replies). */
    fun call(channel: String, method: String, args: Any? = null): Reply {
        val reply = Reply { onEvent("reply $channel $method ${Json.write(it)}") }
        executor.callFromDart(channel, MethodCall(method, args), reply)
        device()
        return reply
    }

    fun view(viewType: String, args: Any?): Pair<Int, PlatformView> {
        val id = nextViewId++
        onEvent("view $viewType $id")
        val view = activity.flutterEngine.platformViewsController.createView(viewType, id, args)
        idle(20)
        return id to view
    }

    fun dispose(id: Int) = activity.flutterEngine.platformViewsController.disposeView(id)

    fun newIntent(uri: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        device()
    }

    fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        device()
    }

    /** Lets the player threads work while the clock runs, until [done] or about 5 s of real time. */
    fun waitFor(done: () -> Boolean): Boolean {
        repeat(250) {
            if (done()) return true
            idle(20)
            Thread.sleep(20)
        }
        return done()
    }

    /** The front-most window's root: a showing dialog, else the top activity. */
    fun front(): View {
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) return dialog.window!!.decorView
        return topActivity().window.decorView
    }

    fun topActivity(): Activity = fullscreen?.get() ?: activity

    fun tap(x: Float, y: Float) = swipe(x, y, x, y, steps = 0)

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, steps: Int = 10) {
        val root = front()
        val downTime = SystemClock.uptimeMillis()
        fun send(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x1, y1)
        for (step in 1..steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            send(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / steps, y1 + (y2 - y1) * step / steps)
        }
        send(MotionEvent.ACTION_UP, x2, y2)
        idle(0)
    }

    /** The device: launches what the app started, and returns the fullscreen screen's result. */
    fun device() {
        val app = shadowOf(activity.application)
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            val intent = started.intent
            if (intent.component?.className == NativeVideoFullscreenActivity::class.java.name) {
                onEvent("started ${NativeVideoFullscreenActivity::class.java.simpleName}")
                controller.pause()
                fullscreen = Robolectric.buildActivity(NativeVideoFullscreenActivity::class.java, intent).setup()
            } else {
                onEvent("started ${intent.action} ${intent.data}")
            }
        }
        fullscreen?.let { screen ->
            if (screen.get().isFinishing) {
                fullscreen = null
                screen.pause().stop().destroy()
                controller.resume()
                shadowOf(activity).receiveResult(
                    Intent(activity, NativeVideoFullscreenActivity::class.java),
                    Activity.RESULT_CANCELED,
                    null
                )
                onEvent("finished ${NativeVideoFullscreenActivity::class.java.simpleName}")
            }
        }
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val service = Robolectric.buildService(CallBackgroundService::class.java, intent).create().startCommand(0, 1)
            services[name] = service
            onEvent("service started ${intent.component?.shortClassName}")
            val shadow = shadowOf(service.get())
            shadow.lastForegroundNotification?.extras?.let {
                onEvent("foreground ${shadow.lastForegroundNotificationId} ${it.getCharSequence(Notification.EXTRA_TITLE)}: ${it.getCharSequence(Notification.EXTRA_TEXT)}")
            }
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
            onEvent("service stopped ${intent.component?.shortClassName}")
        }
    }

    fun close() {
        fullscreen?.pause()?.stop()?.destroy()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    internal class Reply(private val onReply: (Any?) -> Unit = {}) : MethodChannel.Result {
        var value: Any? = NONE

        override fun success(result: Any?) = answer(mapOf("success" to result))

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            answer(mapOf("error" to listOf(errorCode, errorMessage, errorDetails)))

        override fun notImplemented() = answer("notImplemented")

        private fun answer(value: Any?) {
            this.value = value
            onReply(value)
        }

        companion object {
            val NONE = Any()
        }
    }
}
