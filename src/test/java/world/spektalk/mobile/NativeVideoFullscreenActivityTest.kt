/*
 * Drives the fullscreen video screen under Robolectric with a two-second silent WAV in the app's
 * cache. The open helper makes the host, has it call the video channel's open with the file path,
 * and returns the screen the host then holds. The tests touch, click and press back on that
 * screen, then check the single time text, the centre play icon and whether the activity is
 * finishing. Each test must call open first, because open makes the host that tearDown closes.
 */
package world.spektalk.mobile

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeVideoFullscreenActivityTest {
    private lateinit var host: Host

    /**
     * The !! throws if the open call left no fullscreen screen on the host.
     */
    private fun open(): NativeVideoFullscreenActivity {
        host = Host()
        val clip = File(host.activity.cacheDir, "clip.wav").apply { writeBytes(Wav.bytes(2)) }
        host.call(MainActivityTest.VIDEO, "open", mapOf("videoUrl" to clip.path))
        return host.fullscreen!!.get()
    }

    @After
    fun tearDown() = host.close()

    /**
     * single() throws unless exactly one view of the type is in the window, so a second instance
     * of any looked-up view breaks these tests.
     */
    private fun <T : View> NativeVideoFullscreenActivity.find(type: Class<T>): T =
        window.decorView.all().filterIsInstance(type).single()

    @Test
    fun playsTheFileShowsTimeAndSeeksByDragging() {
        val screen = open()
        val time = screen.window.decorView.all().filterIsInstance<TextView>().single()
        // The total reading 00:02 shows that the player has read the file's length.
        assertTrue(host.waitFor { time.text == "00:00 / 00:02" })
        val bar = screen.find(NativeVideoFullscreenProgressBar::class.java)
        val y = bar.height / 2f
        val x = bar.width / 2f
        val down = SystemClock.uptimeMillis()
        // Pressing mid-bar previews half of 2 s, so the text shows 00:01 while the finger is down.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        assertEquals("00:01 / 00:02", time.text)
        // The release is at three quarters of the width, which is 1.5 s of 2.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, bar.width * 0.75f, y, 0))
        // Released, the text shows the player's own position again: the seek moved it to 1.5 s.
        assertEquals("00:01 / 00:02", time.text)
        // The centre play icon stays hidden: the user did not pause.
        assertEquals(View.GONE, screen.find(PlayIconView::class.java).visibility)
    }

    @Test
    fun closeIconCloses() {
        val screen = open()
        screen.find(CloseIconView::class.java).performClick()
        host.idle(0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backCloses() {
        val screen = open()
        screen.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        screen.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        host.idle(0)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun tapTogglesPauseWithTheCentreIcon() {
        val screen = open()
        val time = screen.window.decorView.all().filterIsInstance<TextView>().single()
        // Playing: the position moves on.
        assertTrue(host.waitFor { time.text.endsWith("/ 00:02") && !time.text.startsWith("00:00") })
        // The first child under android.R.id.content is the screen's own root, and clicking it
        // stands for a tap on the video.
        val content = screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        val icon = screen.find(PlayIconView::class.java)
        content.performClick()
        host.idle(0)
        assertEquals(View.VISIBLE, icon.visibility)
        // The bottom bar's button toggles the same way.
        screen.find(NativeVideoPlayPauseButton::class.java).performClick()
        host.idle(0)
        assertEquals(View.GONE, icon.visibility)
    }
}
