/*
 * Runs a scripted session. Every non-blank line of the steps file is read up front. If the first
 * line has a launch URL, it becomes the ACTION_VIEW intent that the Host starts with, and then
 * each line is applied to that Host in file order. A step's first key names the action, its other
 * keys hold the arguments, and events and results go to standard output. The Host must exist
 * before the loop, because $CACHE is filled from its activity's cache directory.
 */
package world.spektalk.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches MainActivity under Robolectric and replays the JSON-lines file named by
 * -Dsteps, one step a line, printing one line per event (see README). Not part of the suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Start {
    @Test
    fun run() {
        val lines = File(System.getProperty("steps") ?: error("name the steps file with -Dsteps=FILE"))
            .readLines().filter { it.isNotBlank() }
        // A missing or empty launch key on the first line starts MainActivity with no intent. On
        // any line, the launch step itself only prints the activity's intent data.
        val launch = lines.firstOrNull()?.let { JSONObject(it).optString("launch") }?.takeIf { it.isNotEmpty() }
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
        val host = Host(launch) { println(it) }
        // $CACHE stands for the app's cache directory, Dart's temporary directory.
        for (step in lines.map { JSONObject(it.replace("\$CACHE", host.activity.cacheDir.path)) }) {
            // keys().next() throws on an empty object. On a line with several keys, the step is
            // whichever key keys() yields first.
            val key = step.keys().next()
            val value = Json.fromJson(step.get(key))
            when (key) {
                "launch" -> println("launched ${host.activity.intent.data ?: ""}".trim())
                "call" -> host.call(value as String, step.getString("method"), Json.fromJson(step.opt("args")))
                "answer" -> {
                    host.answers[value as String] = Json.fromJson(step.opt("value"))
                    // The delay is stored under the same name only when delayMs is present.
                    if (step.has("delayMs")) host.answerDelays[value] = step.getLong("delayMs")
                }
                "view" -> host.view(value as String, Json.fromJson(step.opt("args")))
                "dispose" -> host.dispose((value as Number).toInt())
                "intent" -> host.newIntent(value as String)
                // The user's switch on the "install unknown apps" settings screen.
                "allowInstall" -> shadowOf(host.activity.packageManager).setCanRequestPackageInstalls(value as Boolean)
                // A file written as Dart's download writes it.
                "copy" -> (value as List<*>).let { File(it[0] as String).copyTo(File(it[1] as String), overwrite = true) }
                "tap" -> (value as List<*>).let { host.tap(it.float(0), it.float(1)) }
                "swipe" -> (value as List<*>).let { host.swipe(it.float(0), it.float(1), it.float(2), it.float(3)) }
                "text" -> (host.front().findFocus() as? TextView)?.append(value as String)
                "back" -> back(host)
                "idle" -> host.idle((value as Number).toLong())
                "screenshot" -> screenshot(host.front(), File(value as String))
                else -> error("unknown step $step")
            }
        }
        host.close()
    }

    /**
     * Coordinates may be whole or fractional in the file, so they are read through Number.
     */
    private fun List<*>.float(index: Int) = (this[index] as Number).toFloat()

    private fun back(host: Host) {
        val root = host.front()
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        host.idle(0)
    }

    private fun screenshot(root: View, file: File) {
        // Bitmap.createBitmap throws on a zero side, so a root that is not laid out gives a 1x1
        // image.
        val window = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(window))
        // What the window leaves clear, such as a TextureView with no frame, shows black.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.BLACK)
        Canvas(bitmap).drawBitmap(window, 0f, 0f, null)
        // absoluteFile gives a bare file name a parent directory, so that directory can be made.
        file.absoluteFile.parentFile?.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${file.path} ${bitmap.width}x${bitmap.height}")
    }
}
