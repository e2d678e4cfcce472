/*
 * Exercises the native vertical post feed hosted as a platform view. Each test builds the feed
 * through host.view with a list of post maps, then drives it three ways: with touches, with method
 * calls on its per-view channel, and with calls on the shared control channel. It checks pages,
 * bound item views, ExoPlayer state and the events sent back to Dart. The player, the active
 * texture and the preload executor are private, so they are read by reflection. Media come from a
 * WAV clip and PNG images written to the activity's cache directory, and one test serves video
 * from a local HttpServer to watch preload requests. Playback and Dart replies come later, so
 * checks wait with host.waitFor or host.idle.
 */
package world.spektalk.mobile

import android.graphics.Bitmap
import android.graphics.Color
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.viewpager2.widget.ViewPager2
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class NativeSquareFeedViewTest {
    private val host = Host()
    /**
     * Cache directory where every media file of the test is written.
     */
    private val dir = host.activity.cacheDir
    /**
     * Clip written by Wav.bytes(3); the seek test treats it as 3 s long.
     */
    private val clip = File(dir, "clip.wav").apply { writeBytes(Wav.bytes(3)) }
    /**
     * Path of a solid-colour PNG, used as cover and gallery image.
     */
    private val photo = png("photo.png", Color.rgb(200, 120, 60))
    /**
     * Set by open; the helpers below read from it.
     */
    private lateinit var feed: NativeSquareFeedView
    /**
     * Per-view method channel, named from the platform view id in open.
     */
    private lateinit var channel: String
    /**
     * Set only by the preload test; tearDown stops it when present.
     */
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        host.close()
        server?.stop(0)
    }

    /**
     * Writes a 64×36 PNG filled with color and returns its path.
     */
    private fun png(name: String, color: Int): String {
        val bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return File(dir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.path
    }

    /**
     * Builds a video post map. Keys in extra replace the defaults because map plus keeps the
     * right-hand entry.
     */
    private fun video(id: String, url: String = clip.path, extra: Map<String, Any?> = emptyMap()) = mapOf(
        "id" to id, "type" to "video", "authorName" to "A$id", "descText" to "Video $id", "videoUrl" to url,
        "coverImage" to photo, "likeText" to "12", "commentText" to "3", "tagList" to listOf("one", "two"),
    ) + extra

    private fun gallery(id: String) = mapOf("id" to id, "type" to "gallery", "descText" to "Gallery", "imageList" to listOf(photo, photo, photo))

    private fun audio(id: String) = mapOf("id" to id, "type" to "audio", "descText" to "Audio", "audioUrl" to clip.path, "audioDuration" to "0:03")

    private fun image(id: String) = mapOf("id" to id, "type" to "image", "descText" to "Image", "coverImage" to photo)

    /**
     * Creates the feed through its factory with the posts and any extra creation keys, then waits
     * 100 ms for pages to bind.
     */
    private fun open(posts: List<Map<String, Any?>>, extra: Map<String, Any?> = emptyMap()): NativeSquareFeedView {
        val (id, view) = host.view(NativeSquareFeedViewFactory.VIEW_TYPE, mapOf("posts" to posts) + extra)
        channel = "world.spektalk.mobile/native_square_feed_$id"
        feed = view as NativeSquareFeedView
        host.idle(100)
        return feed
    }

    /**
     * Calls a feed method on this view's channel and gives back the reply value.
     */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call(channel, method, args).value

    /**
     * Arguments of every call this view made to Dart with the given method, in order.
     */
    private fun events(method: String) = host.dartCalls.filter { it.first == channel && it.second == method }.map { it.third }

    /**
     * Taken as the outer feed pager; gallery items hold their own nested ViewPager2.
     */
    private fun pager() = feed.view.all().filterIsInstance<ViewPager2>().first()

    /**
     * Finds the bound item view whose boundPostId matches, and fails if none is bound.
     */
    private fun item(postId: String) = feed.view.all().filterIsInstance<NativeSquareFeedItemView>().first { it.boundPostId == postId }

    /**
     * Reads the private player field by reflection.
     */
    private fun player(): ExoPlayer = NativeSquareFeedView::class.java.getDeclaredField("player").let {
        it.isAccessible = true
        it.get(feed) as ExoPlayer
    }

    // After a pause, what the feed sets: a play request on a prepared player. Whether playback
    // then resumes is up to the player, which can stall on Robolectric's audio output.
    private fun playRequested() = player().playWhenReady && player().playbackState != Player.STATE_IDLE

    private fun label(item: View, text: String) = item.all().filterIsInstance<TextView>().first { it.text.toString() == text }

    /**
     * The play icon is found by its drawable type, not by an id.
     */
    private fun playIcon(item: NativeSquareFeedItemView) = item.all().filterIsInstance<android.widget.ImageView>()
        .first { it.drawable is NativeSquarePlayIconDrawable }

    @Test
    fun createsAVerticalPagerOfAllPostKindsAtTheClampedIndex() {
        // currentIndex 9 is past the end of four posts, so the pager clamps to index 3.
        open(listOf(video("v"), gallery("g"), audio("a"), image("i")), mapOf("currentIndex" to 9))
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager().orientation)
        assertEquals(4, pager().adapter!!.itemCount)
        assertEquals(3, pager().currentItem)
        // Exactly one pageChanged event, carrying the clamped index.
        assertEquals(listOf(mapOf("index" to 3)), events("pageChanged"))
        // Neighbours stay bound: the audio page shows its stage, the gallery holds its pages.
        assertEquals(1, item("a").all().count { it is NativeSquareAudioWaveView && it.isShown })
        assertEquals(3, item("g").all().filterIsInstance<ViewPager2>().single().adapter!!.itemCount)
    }

    @Test
    fun theSettledVideoPlaysOnItsTextureAndATapTogglesPause() {
        open(listOf(video("v"), image("i")))
        val item = item("v")
        assertTrue(host.waitFor { player().isPlaying })
        assertNotNull(item.attachedVideoView())
        // The play icon is hidden while the video plays.
        assertEquals(View.GONE, playIcon(item).visibility)
        // Taps the centre of the 360×640 dp screen.
        host.tap(180f, 320f)
        assertFalse(player().isPlaying)
        assertEquals(View.VISIBLE, playIcon(item).visibility)
        host.tap(180f, 320f)
        // Only the play request is checked, since actual playback may stall here.
        assertTrue(player().playWhenReady)
        assertEquals(View.GONE, playIcon(item).visibility)
    }

    @Test
    fun theProgressBarSeeks() {
        open(listOf(video("v")))
        // The bar takes drags once it knows the duration from the progress loop.
        assertTrue(host.waitFor { player().isPlaying && player().currentPosition > 500 })
        // Gives the progress loop time to tell the bar the duration before the tap.
        host.idle(300)
        val bar = item("v").all().filterIsInstance<NativeSquareVideoProgressBar>().single()
        val location = IntArray(2).also { bar.getLocationInWindow(it) }
        // Taps the horizontal midpoint near the bottom edge of the bar.
        host.tap(location[0] + bar.width * 0.5f, location[1] + bar.height - 4f)
        // Half of the 3 s clip, then playing on.
        assertTrue(player().currentPosition in 1_500L..1_600L)
        assertTrue(player().playWhenReady)
    }

    @Test
    fun audioPlaysAndPausesFromItsPanelAndMutedAudioDoesNot() {
        open(listOf(audio("a")))
        assertTrue(host.waitFor { player().isPlaying })
        // The audio panel is the clickable LinearLayout that contains the wave view.
        val panel = item("a").all().filterIsInstance<android.widget.LinearLayout>().first { it.hasOnClickListeners() && it.all().any { v -> v is NativeSquareAudioWaveView } }
        panel.performClick()
        host.idle(0)
        assertFalse(player().isPlaying)
        // Marks playback as muted; after this, a tap on the panel must not start playback.
        call("setActive", mapOf("active" to true, "playbackMuted" to true))
        host.idle(100)
        panel.performClick()
        host.idle(100)
        assertFalse(player().playWhenReady)
    }

    @Test
    fun swipingUpChangesPageAndMovesThePlayer() {
        // The second post uses its own 2 s clip, so the player must switch media.
        open(listOf(video("v1"), video("v2", url = File(dir, "clip2.wav").apply { writeBytes(Wav.bytes(2)) }.path)))
        assertTrue(host.waitFor { player().isPlaying })
        // Drags upward from y 560 to y 60, which moves to the next page.
        host.swipe(180f, 560f, 180f, 60f)
        host.idle(1_000)
        assertEquals(listOf(mapOf("index" to 0), mapOf("index" to 1)), events("pageChanged"))
        assertTrue(host.waitFor { player().isPlaying })
        // The first item's texture is gone or no longer shown.
        assertNull(item("v1").attachedVideoView()?.takeIf { it.isShown })
        assertNotNull(item("v2").attachedVideoView())
    }

    @Test
    fun itemActionsReachDart() {
        open(listOf(video("v"), gallery("g")))
        // Each tap below targets the parent of a label, which is expected to hold the click
        // listener.
        val item = item("v")
        (label(item, "12").parent as View).performClick()
        (label(item, "3").parent as View).performClick()
        (label(item, "More").parent as View).performClick()
        (label(item, "Post").parent as View).performClick()
        (label(item, "Av").parent as View).performClick()
        // The translate button is found as the parent of its loading view.
        item.all().first { it is NativeSquareTranslateLoadingView }.let { it.parent as View }.performClick()
        (label(item, "two").parent as View).performClick()
        // A landscape size makes the fullscreen button appear.
        item.setVideoSize(1920, 1080)
        (label(item, "Full screen").parent as View).performClick()
        // Each action sends exactly one event carrying the page index 0.
        for (method in listOf("likeTap", "commentTap", "moreTap", "publishTap", "authorTap", "translateTap", "fullscreenTap")) {
            assertEquals(method, listOf(mapOf("index" to 0)), events(method))
        }
        // Tag "two" sits at position 1 in tagList and is reported as galleryIndex.
        assertEquals(listOf(mapOf("index" to 0, "galleryIndex" to 1)), events("topicTap"))
        // A portrait video has no fullscreen button.
        item.setVideoSize(1080, 1920)
        assertFalse(label(item, "Full screen").isShown)
    }

    @Test
    fun aDoubleTapOnTheGallerySendsImageTapWithItsPage() {
        open(listOf(gallery("g")))
        val pages = item("g").all().filterIsInstance<ViewPager2>().single()
        // Moves the gallery to its third page, so the image tap should carry galleryIndex 2.
        pages.setCurrentItem(2, false)
        host.idle(50)
        host.tap(180f, 320f)
        host.idle(50)
        host.tap(180f, 320f)
        // Lets the double-tap gesture finish before the events are read.
        host.idle(400)
        assertEquals(listOf(mapOf("index" to 0, "galleryIndex" to 2)), events("imageTap"))
    }

    @Test
    fun horizontalSwipesSwitchTabsOncePerDebounce() {
        open(listOf(video("v"), image("i")))
        // The debounce counts from boot, which the test clock is close to.
        host.idle(500)
        // A leftward drag of 260 px switches to the next tab.
        host.swipe(300f, 300f, 40f, 310f)
        // The opposite drag right after falls inside the debounce and is dropped.
        host.swipe(40f, 300f, 300f, 310f)
        assertEquals(listOf(mapOf("index" to 0)), events("swipeNextTab"))
        assertTrue(events("swipePrevTab").isEmpty())
        host.idle(500)
        // After 500 ms, a rightward drag switches to the previous tab.
        host.swipe(40f, 300f, 300f, 310f)
        assertEquals(listOf(mapOf("index" to 0)), events("swipePrevTab"))
        // Mostly vertical: no tab switch.
        host.idle(500)
        // Moves 100 px left and 200 px down, so it is read as vertical.
        host.swipe(300f, 300f, 200f, 500f)
        assertEquals(1, events("swipeNextTab").size)
    }

    @Test
    fun setPostsClampsAndReplacesTheList() {
        open(listOf(video("v"), image("i")))
        // currentIndex 7 is clamped to 2, the last of three posts.
        call("setPosts", mapOf("posts" to listOf(image("x"), image("y"), image("z")), "currentIndex" to 7))
        host.idle(100)
        assertEquals(3, pager().adapter!!.itemCount)
        assertEquals(2, pager().currentItem)
        assertEquals("z", item("z").boundPostId)
        // An empty list leaves no pages, even with currentIndex 3.
        call("setPosts", mapOf("posts" to emptyList<Any>(), "currentIndex" to 3))
        host.idle(100)
        assertEquals(0, pager().adapter!!.itemCount)
    }

    @Test
    fun setPostsRightAfterAnOverlayKeepsTheSameVideoOnItsSurface() {
        val posts = listOf(video("v"), image("i"))
        open(posts)
        assertTrue(host.waitFor { player().isPlaying })
        // Reads the private texture field fresh on every call.
        val surface = { NativeSquareFeedView::class.java.getDeclaredField("activeTextureView").let { it.isAccessible = true; it.get(feed) } }
        call("setInteractionOverlayVisible", mapOf("visible" to true))
        call("setInteractionOverlayVisible", mapOf("visible" to false))
        // Re-sending the same posts just after the overlay toggles keeps the texture attached.
        call("setPosts", mapOf("posts" to posts, "currentIndex" to 0))
        assertNotNull(surface())
        assertTrue(host.waitFor { playRequested() })
        // Past the 600 ms window the surface is detached.
        call("setInteractionOverlayVisible", mapOf("visible" to true))
        call("setInteractionOverlayVisible", mapOf("visible" to false))
        // Waiting 700 ms passes the 600 ms window, so the next setPosts detaches the texture.
        host.idle(700)
        call("setPosts", mapOf("posts" to posts, "currentIndex" to 0))
        assertNull(surface())
    }

    @Test
    fun updatePostActionsAndTextStateRebindTheItem() {
        open(listOf(video("v", extra = mapOf("originalDescText" to "orig", "translateText" to "Translate"))))
        // Liked state and counts are rebound in place on page 0.
        call("updatePostActions", mapOf("index" to 0, "likeText" to "13", "commentText" to "4", "isLiked" to true))
        val item = item("v")
        assertTrue(label(item, "13").isShown)
        assertTrue(label(item, "4").isShown)
        val heart = item.all().filterIsInstance<android.widget.ImageView>().map { it.drawable }.filterIsInstance<NativeSquareActionIconDrawable>().first()
        val pixels = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).also { heart.setBounds(0, 0, 48, 48); heart.draw(android.graphics.Canvas(it)) }
        // Liked: filled red in the middle.
        assertEquals(0xFFFF4F6D.toInt(), pixels.getPixel(24, 24))
        // Sets the translating state, which shows the loading view, the new label and the new text
        // together.
        call("updatePostTextState", mapOf("index" to 0, "descText" to "Übersetzt", "isTranslating" to true, "translateText" to "Translating"))
        assertTrue(item.all().first { it is NativeSquareTranslateLoadingView }.isShown)
        assertTrue(label(item, "Translating").isShown)
        assertTrue(label(item, "Übersetzt").isShown)
        // Index 5 matches no page and is ignored, so "13" remains.
        call("updatePostActions", mapOf("index" to 5, "likeText" to "x"))
        assertTrue(label(item, "13").isShown)
    }

    @Test
    fun activeOverlayAndInsetCalls() {
        open(listOf(video("v")))
        assertTrue(host.waitFor { player().isPlaying })
        call("setInteractionOverlayVisible", mapOf("visible" to true))
        assertFalse(player().isPlaying)
        // While the overlay shows, playback pauses and paging is off.
        assertFalse(pager().isUserInputEnabled)
        call("setInteractionOverlayVisible", mapOf("visible" to false))
        assertTrue(host.waitFor { playRequested() })
        call("pausePlaybackOnly")
        assertFalse(player().isPlaying)
        // pausePlaybackOnly stops the sound but keeps the texture attached.
        assertNotNull(item("v").attachedVideoView())
        call("resumePlaybackOnly")
        assertTrue(host.waitFor { playRequested() })
        call("pauseAndClearVideo")
        assertFalse(player().isPlaying)
        call("setActive", mapOf("active" to false))
        host.idle(300)
        assertFalse(player().playWhenReady)
        // An inactive feed neither plays nor pages.
        assertFalse(pager().isUserInputEnabled)
        // playbackBlocked keeps an active feed silent until it is cleared.
        call("setActive", mapOf("active" to true, "playbackBlocked" to true))
        host.idle(300)
        assertFalse(player().playWhenReady)
        call("setActive", mapOf("active" to true, "playbackBlocked" to false))
        assertTrue(host.waitFor { playRequested() })

        val bar = item("v").all().filterIsInstance<NativeSquareVideoProgressBar>().single()
        val before = (bar.layoutParams as FrameLayout.LayoutParams).bottomMargin
        call("setBottomContentInset", mapOf("bottomContentInsetDp" to 40))
        // At mdpi one dp is one pixel, so 40 dp adds exactly 40 to the margin.
        assertEquals(before + 40, (bar.layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun anInsetReachesItemViewsThatComeBackFromTheCacheOrPool() {
        // Seven image posts are enough that the pages near index 0 leave the bound set when the
        // pager jumps to index 6.
        open((0..6).map { image("i$it") })
        // Every item view, even for an image, holds one progress bar whose bottom margin carries
        // the inset.
        fun margins() = feed.view.all().filterIsInstance<NativeSquareVideoProgressBar>().map { (it.layoutParams as FrameLayout.LayoutParams).bottomMargin }
        val before = margins().first()
        pager().setCurrentItem(6, false)
        host.idle(100)
        // The inset is set while pages 0–2 are out of view, in the cache or the pool.
        call("setBottomContentInset", mapOf("bottomContentInsetDp" to 40))
        pager().setCurrentItem(0, false)
        host.idle(100)
        // All three views bound around page 0 show the new inset after they come back.
        assertEquals(List(3) { before + 40 }, margins())
    }

    @Test
    fun controlChannelReachesEveryFeedView() {
        open(listOf(video("v")))
        assertTrue(host.waitFor { player().isPlaying })
        val control = "world.spektalk.mobile/native_square_feed_control"
        // Control calls reach feeds that were created with a per-view id of their own.
        host.call(control, "pauseAllPlayback")
        assertFalse(player().isPlaying)
        host.call(control, "resumeAllPlayback")
        assertTrue(host.waitFor { playRequested() })
        host.call(control, "setAllVisible", mapOf("visible" to false))
        assertEquals(View.GONE, feed.view.visibility)
        assertFalse(player().isPlaying)
        host.call(control, "resumeAllPlayback")
        host.idle(300)
        // A hidden feed stays paused even when resumeAllPlayback is called.
        assertFalse(player().playWhenReady)
        // Without a visible argument, setAllVisible shows the feed again.
        host.call(control, "setAllVisible")
        assertEquals(View.VISIBLE, feed.view.visibility)
        assertTrue(host.waitFor { playRequested() })
        // prepareForLogout hides the feed and stops playback.
        host.call(control, "prepareForLogout")
        assertEquals(View.GONE, feed.view.visibility)
        assertFalse(player().isPlaying)
    }

    @Test
    fun hostPauseStopsPlayback() {
        open(listOf(video("v")))
        assertTrue(host.waitFor { player().isPlaying })
        host.controller.pause()
        assertFalse(player().isPlaying)
        assertNull(item("v").attachedVideoView()?.takeIf { it.isShown })
        host.controller.resume()
        assertTrue(host.waitFor { playRequested() })
    }

    @Test
    fun theNextRemoteVideoIsPreloadedIntoTheSharedCache() {
        val requests = CopyOnWriteArrayList<String>()
        // A 900 KiB body, larger than the range the preload should ask for.
        val body = ByteArray(900 * 1024) { (it % 251).toByte() }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Logs each request's path and Range header, then returns the full body with status
            // 200.
            createContext("/") { exchange ->
                requests += exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("Range")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        val base = "http://127.0.0.1:${server!!.address.port}"
        // Only the next page is preloaded, and only a remote video.
        open(listOf(
            image("i"),
            video("r", url = "$base/next.mp4", extra = mapOf("videoSizeBytes" to 600 * 1024, "videoDurationSeconds" to 2)),
            video("far", url = "$base/far.mp4"),
        ))
        // Page 0 is an image, so only the video on page 1 is preloaded; the far video on page 2 is
        // not.
        assertTrue(host.waitFor { requests.isNotEmpty() })
        host.idle(500)
        // Two seconds of a 600 KiB, 2 s video: its first 600 KiB.
        assertEquals(listOf("/next.mp4 bytes=0-614399"), requests)
        // Once those bytes are in the shared cache, the same preload is skipped.
        val preloads = NativeSquareFeedView::class.java.getDeclaredField("preloadExecutor").let { it.isAccessible = true; it.get(feed) as ThreadPoolExecutor }
        // Waits until the single preload task has finished and its bytes are cached.
        assertTrue(host.waitFor { preloads.completedTaskCount == 1L })
        val posts = listOf(image("i"), video("r", url = "$base/next.mp4", extra = mapOf("videoSizeBytes" to 600 * 1024, "videoDurationSeconds" to 2)))
        call("setPosts", mapOf("posts" to posts, "currentIndex" to 0))
        host.idle(500)
        // taskCount is still 1, so no new preload task was submitted.
        assertEquals(1L, preloads.taskCount)
    }

    @Test
    fun longDescriptionsCollapseAndExpandByGrapheme() {
        // Forty x's, a space and forty y's: 81 characters, longer than three lines at this width.
        val long = "x".repeat(40) + " " + "y".repeat(40)
        // 58 characters in 116 UTF-16 units.
        val graphemes = "😀".repeat(29) + "e\u0301".repeat(29)
        open(listOf(image("i") + ("descText" to long) + ("expandText" to "Open"), image("e") + ("descText" to graphemes)))
        val desc = item("i").all().filterIsInstance<TextView>().first { it.text.startsWith("xxx") }
        // The collapsed text ends with the ellipsis and the expandText link.
        assertTrue(desc.text.endsWith("... Open"))
        assertTrue(desc.lineCount <= 3)
        (desc.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(desc) }
        // Expanding shows the full text followed by " Less".
        assertEquals("$long Less", desc.text.toString())
        // Not collapsed.
        host.swipe(180f, 560f, 180f, 60f)
        host.idle(1_000)
        val emoji = item("e").all().filterIsInstance<TextView>().first { it.text.startsWith("😀") }
        assertEquals(graphemes, emoji.text.toString())
    }

    @Test
    fun likeBurstGalleryDotsAndTopicChips() {
        open(listOf(gallery("g") + ("tagList" to listOf("one", "two", "three"))))
        val item = item("g")
        item.all().filterIsInstance<NativeSquareLikeBurstView>().single().let { burst ->
            (burst.parent.parent as View).performClick()
            val animator = NativeSquareLikeBurstView::class.java.getDeclaredField("burstAnimator").apply { isAccessible = true }.get(burst)
            assertTrue((animator as android.animation.ValueAnimator).isRunning)
        }
        // The dot row is found as a LinearLayout of three plain View children, one per gallery
        // image.
        val dots = item.all().filterIsInstance<android.widget.LinearLayout>().first { it.childCount == 3 && it.getChildAt(0).javaClass == View::class.java }
        assertTrue(dots.isShown)
        // At mdpi the dot for the current page is 24 px wide, and the others are 8 px.
        assertEquals(24, dots.getChildAt(0).layoutParams.width)
        assertEquals(8, dots.getChildAt(1).layoutParams.width)
        assertTrue(item.all().filterIsInstance<android.widget.HorizontalScrollView>().single().isShown)
    }

    @Test
    fun mediaSizeFitsTheParent() {
        // A 16:9 ratio in 1080×1920 takes the full width: 1080 / (16/9) = 607.5, giving a height
        // of 607.
        assertEquals(1080 to 607, resolveSquareMediaSize(16f / 9f, 1080, 1920))
        // A 0.5 ratio is limited by height: 1920 × 0.5 = 960 wide.
        assertEquals(960 to 1920, resolveSquareMediaSize(0.5f, 1080, 1920))
    }
}
