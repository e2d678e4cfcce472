/*
 * Hosts a Flutter platform view that shows posts in a vertical ViewPager2 and drives one shared
 * Media3 ExoPlayer, so only the current page's video or audio plays. Flutter calls arrive in
 * onMethodCall and set the active, blocked, muted, overlay and external-pause flags, then pause
 * playback or schedule it. Pager page and scroll events, holder attach events and holder recycling
 * also lead into the same playback path. Every attempt goes through scheduleSettledVideoPlayback,
 * which drops requests whose videoSettleSerial is stale, and then playCurrentItemIfNeeded, which
 * checks every gate and binds the player to the current holder's TextureView. A per-process
 * SimpleCache in the companion serves both playback and a two-thread preload of the next video's
 * first bytes.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import java.io.File
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 原生方屏信息流 PlatformView。
 *
 * 这个文件负责处理“如何播放”的完整问题，包括：
 * - 是否允许播放
 * - 哪一条是当前块
 * - 哪个 holder 持有真实视频面
 * - 当前音频和视频互斥播放
 * - 预热策略、横向 Tab 手势、根级播放器生命周期
 *
 * 由 Flutter MethodChannel 驱动，内部使用 ViewPager2 + Media3 播放器。
 */
class NativeSquareFeedView(
    context: Context,
    messenger: BinaryMessenger,
    viewId: Int,
    params: Map<*, *>,
    initialHostResumed: Boolean,
    private val onDispose: (NativeSquareFeedView) -> Unit,
) : PlatformView, MethodChannel.MethodCallHandler {
    /**
     * The channel name ends with viewId, so each platform view instance has its own channel, and
     * the Flutter side must build the same name from the same id.
     */
    private val channel =
        MethodChannel(messenger, "world.spektalk.mobile/native_square_feed_$viewId")

    /**
     * Cache, preload and cache-size lookups use the application context.
     */
    private val appContext = context.applicationContext
    /**
     * Two worker threads run preloadVideoHeader, so at most two preloads download at once; dispose
     * calls shutdownNow on this pool.
     */
    private val preloadExecutor: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Main-thread handler for the progress loop, holder retries, the overlay frame-preserve
     * timeout, first-frame checks and the delayed player release.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val rootView = FrameLayout(context)
    private val viewPager = ViewPager2(context)
    /**
     * The adapter reports item actions to handleAction and recycled holders to
     * handleHolderRecycled, so both come back into this view's playback state.
     */
    private val adapter =
        NativeSquareFeedAdapter(
            ::handleAction,
            ::handleHolderRecycled,
        )
    /**
     * Kotlin runs property initializers in declaration order, so this factory must come before
     * player, which reads it. preloadVideoHeader uses the same factory, so preloaded bytes land in
     * the cache that playback reads.
     */
    private val cacheDataSourceFactory = buildCacheDataSourceFactory(appContext)
    /**
     * One player serves the whole feed. Switching pages moves its texture and media item instead
     * of creating a new player.
     */
    private val player =
        ExoPlayer
            .Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory))
            .setLoadControl(buildLoadControl())
            .build()
    /**
     * Pushes position and duration to the current holder every 250 ms and reposts itself only
     * while shouldRunProgressLoop holds. updateProgressLoop removes any pending copy before
     * posting, so at most one chain runs.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            syncPlaybackProgress()
            if (shouldRunProgressLoop()) {
                mainHandler.postDelayed(this, PROGRESS_UPDATE_DELAY_MS)
            }
        }
    }
    /**
     * Clears the scheduled flag before trying again, so playCurrentItemIfNeeded can queue the next
     * retry if the holder is still missing.
     */
    private val holderPlaybackRetryRunnable = Runnable {
        isHolderPlaybackRetryScheduled = false
        if (isDisposed) return@Runnable
        playCurrentItemIfNeeded()
    }
    /**
     * Ends the frame-preserve window that beginOverlayFramePreserve opened.
     */
    private val clearOverlayFramePreserveRunnable = Runnable {
        shouldPreserveVideoFrameAfterOverlay = false
    }

    /**
     * Entries that are not maps are dropped by parsePosts.
     */
    private var postList: List<NativeSquareFeedPost> = parsePosts(params["posts"])
    /**
     * Stored as given. Only the pager position is clamped in init, and later onPageSelected
     * replaces this with the pager's real position.
     */
    private var currentIndex: Int = (params["currentIndex"] as? Number)?.toInt() ?: 0
    /**
     * A negative or missing inset becomes 0.
     */
    private var bottomContentInsetDp: Float =
        ((params["bottomContentInsetDp"] as? Number)?.toFloat() ?: 0f).coerceAtLeast(0f)
    /**
     * Read once from the creation params and passed to the adapter. It never changes afterwards.
     */
    private val isDetailMode: Boolean = params["isDetailMode"] as? Boolean ?: false
    /**
     * Host lifecycle flag. It is true between onHostResume and onHostPause, and playback and the
     * progress loop need it.
     */
    private var isHostResumed: Boolean = initialHostResumed
    /**
     * Defaults to true when the param is absent. setActive overwrites it, and it also gates pager
     * input.
     */
    private var isNativeActive: Boolean = params["active"] as? Boolean ?: true
    /**
     * Changed only by setNativeViewVisible. A hidden view is GONE and has its video detached.
     */
    private var isNativeViewVisible: Boolean = true
    /**
     * While true, paging is disabled and playback is paused, but the texture stays bound.
     */
    private var isInteractionOverlayVisible: Boolean = false
    /**
     * Set by pauseNativePlayback and prepareForLogout and cleared by resumeNativePlayback. While
     * true, no gate path starts playback.
     */
    private var isExternallyPaused: Boolean = false
    /**
     * The strongest gate. It stops playback starts, preloads and the playback actions listed in
     * isPlaybackAction.
     */
    private var isPlaybackBlocked: Boolean = params["playbackBlocked"] as? Boolean ?: false
    /**
     * Muted sets the player volume to 0, and audio posts are then not played at all.
     */
    private var isPlaybackMuted: Boolean = params["playbackMuted"] as? Boolean ?: false
    /**
     * Set only by a user tap, so automatic resumes leave a paused video paused. prepareVideo and
     * prepareAudio reset it for each new media.
     */
    private var isVideoManuallyPaused: Boolean = false
    /**
     * The audio counterpart of isVideoManuallyPaused, set by audio taps.
     */
    private var isAudioManuallyPaused: Boolean = false
    /**
     * Recorded at videoSeekStart and consumed at videoSeekEnd to decide whether to resume.
     */
    private var wasPlayingBeforeSeek: Boolean = false
    /**
     * Last scroll state sent to holders, used to skip repeated notifications.
     */
    private var isPagerScrolling: Boolean = false
    /**
     * The texture the player currently renders into. Code compares it by identity with a holder's
     * attached view to tell whether the player is already bound there.
     */
    private var activeTextureView: TextureView? = null
    /**
     * Page whose holder shows the active video. -1 means none; detachActiveVideoSurface resets it
     * unless the last frame is kept.
     */
    private var activeVideoIndex: Int = -1
    /**
     * Page whose holder shows the active audio. -1 means none.
     */
    private var activeAudioIndex: Int = -1
    /**
     * Media URL loaded into the player as video. prepareAudio empties it and prepareVideo empties
     * currentAudioUrl, so at most one of the two is non-empty.
     */
    private var currentVideoUrl: String = ""
    private var currentAudioUrl: String = ""
    /**
     * Last size reported by the player, reapplied when the same media is attached to a new holder.
     * It is zeroed on every new prepare.
     */
    private var currentVideoWidth: Int = 0
    private var currentVideoHeight: Int = 0
    /**
     * Generation counter, raised on page selection and setPosts. Posted playback and preload tasks
     * capture it and give up if it has moved.
     */
    private var videoSettleSerial: Int = 0
    /**
     * Synchronized because the main thread adds and preload threads remove. add returning false
     * means that URL is already being preloaded.
     */
    private val preloadingVideoUrlSet: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())
    /**
     * One of "none", "local", "cache", "network" or "audio". Only "network" can show the waiting
     * indicator.
     */
    private var currentPrepareSource: String = "none"
    /**
     * Cached bytes measured at prepare time and refreshed while a network source buffers.
     */
    private var currentPrepareCachedBytes: Long = 0L
    private var isShowingNetworkWaiting: Boolean = false
    /**
     * Generation counter for delayed first-frame checks. A rendered first frame, a detach or a
     * newer check raises it, so older checks do nothing.
     */
    private var frameVisibleCheckSerial: Int = 0
    /**
     * Counts retries since the last reset. At most MAX_HOLDER_PLAYBACK_RETRY_COUNT are queued.
     */
    private var holderPlaybackRetryCount: Int = 0
    private var isHolderPlaybackRetryScheduled: Boolean = false
    /**
     * Keeps the posted attach in attachHolderPlaybackListener from adding a second listener.
     */
    private var isHolderAttachPlaybackListenerAttached: Boolean = false
    /**
     * True for OVERLAY_FRAME_PRESERVE_MS after an overlay closes. While true, pauseAndClearVideo
     * and setPosts keep the current frame on screen when the page and URL are unchanged.
     */
    private var shouldPreserveVideoFrameAfterOverlay: Boolean = false
    /**
     * Time of the last swipe sent to Flutter, from SystemClock.elapsedRealtime.
     */
    private var lastTabSwipeAtMs: Long = 0L
    /**
     * Touch-down point of the current gesture. Move deltas are measured from it.
     */
    private var rootTabSwipeDownX: Float = 0f
    private var rootTabSwipeDownY: Float = 0f
    /**
     * The two lock flags are mutually exclusive within one gesture and reset on up or cancel.
     */
    private var isRootTabSwipeLockedHorizontal: Boolean = false
    private var isRootTabSwipeLockedVertical: Boolean = false
    /**
     * Ensures only one tab swipe is sent per gesture.
     */
    private var hasTriggeredRootTabSwipe: Boolean = false
    private var isRootTabSwipeDetectorAttached: Boolean = false
    /**
     * True when the gesture began in a tag scroll area, so the rest of that gesture is ignored.
     */
    private var isRootTagScrollGesture: Boolean = false
    /**
     * Zero until prepareForLogout sets it, and read once by dispose through
     * releasePlayerAfterDelay.
     */
    private var playerReleaseDelayMs: Long = 0L

    private var isDisposed = false

    /**
     * The handler is set first so Flutter calls can arrive. configureRoot attaches the adapter
     * before posts are submitted, and the current item is set without animation.
     */
    init {
        channel.setMethodCallHandler(this)
        configureRoot()
        configurePlayer()
        adapter.setBottomContentInsetDp(bottomContentInsetDp)
        adapter.setDetailMode(isDetailMode)
        adapter.submit(postList)
        viewPager.setCurrentItem(coerceInPostRange(currentIndex), false)
        // Playback is posted because the pager has no laid-out holders yet. If the holder is still
        // missing, the retry loop and the attach listener try again.
        scheduleNextVideoPreload()
        viewPager.post {
            scheduleSettledVideoPlayback()
        }
        // Starts polling only if the host is resumed and every other gate already holds.
        updateProgressLoop()
    }

    override fun getView(): android.view.View = rootView

    /**
     * isDisposed makes a second call a no-op. Pending main-handler tasks are removed and the
     * texture is unbound before the player is released, possibly after a delay.
     */
    override fun dispose() {
        if (isDisposed) return
        isDisposed = true
        // Runs before teardown so the owner can drop its reference while the view is still intact.
        onDispose(this)
        channel.setMethodCallHandler(null)
        mainHandler.removeCallbacks(progressRunnable)
        mainHandler.removeCallbacks(holderPlaybackRetryRunnable)
        mainHandler.removeCallbacks(clearOverlayFramePreserveRunnable)
        activeTextureView?.let { player.clearVideoTextureView(it) }
        activeTextureView = null
        releasePlayerAfterDelay()
        // Interrupts running preloads. Their exceptions are swallowed in preloadVideoHeader, and
        // the finally block still removes their URLs.
        preloadExecutor.shutdownNow()
    }

    /**
     * Playback is only scheduled when the view is visible. playCurrentItemIfNeeded still checks
     * the other gates.
     */
    fun onHostResume() {
        if (isDisposed) return
        isHostResumed = true
        updateProgressLoop()
        if (isNativeViewVisible) {
            scheduleSettledVideoPlayback()
        }
    }

    /**
     * The preserve window is cleared first, so pauseAndClearVideo fully detaches the surface
     * instead of keeping the last frame.
     */
    fun onHostPause() {
        if (isDisposed) return
        isHostResumed = false
        clearOverlayFramePreserve()
        updateProgressLoop()
        pauseAndClearVideo()
    }

    /**
     * Pauses without detaching, so the current frame stays on screen. The flag stops any later
     * gate path from restarting playback.
     */
    fun pauseNativePlayback() {
        if (isDisposed) return
        isExternallyPaused = true
        pausePlaybackOnly()
    }

    /**
     * When inactive or blocked, only the flag is cleared, and a later setActive or resume call
     * starts playback.
     */
    fun resumeNativePlayback() {
        if (isDisposed) return
        isExternallyPaused = false
        if (!isNativeActive || isPlaybackBlocked) return
        scheduleSettledVideoPlayback()
    }

    /**
     * Returns early when the value is unchanged. Hiding clears the preserve window and detaches
     * the video, and showing schedules playback.
     */
    fun setNativeViewVisible(visible: Boolean) {
        if (isDisposed || isNativeViewVisible == visible) return
        isNativeViewVisible = visible
        rootView.visibility = if (visible) android.view.View.VISIBLE else android.view.View.GONE
        updateProgressLoop()
        if (!visible) {
            clearOverlayFramePreserve()
            pauseAndClearVideo()
        } else {
            scheduleSettledVideoPlayback()
        }
    }

    /**
     * Sets the release delay so a dispose during logout releases the player after 6 s. The extra
     * pauseAndClearVideo covers the case where the view was already hidden, because
     * setNativeViewVisible then returns early.
     */
    fun prepareForLogout() {
        if (isDisposed) return
        playerReleaseDelayMs = LOGOUT_PLAYER_RELEASE_DELAY_MS
        isExternallyPaused = true
        setNativeViewVisible(false)
        pauseAndClearVideo()
    }

    fun onHostDestroy() {
        dispose()
    }

    /**
     * Exceptions from release are swallowed. With a delay, the task is posted after dispose
     * removed the other callbacks, so it still runs later on the main thread.
     */
    private fun releasePlayerAfterDelay() {
        val delay = playerReleaseDelayMs
        val releaseTask = Runnable {
            try {
                player.release()
            } catch (_: Exception) {
            }
        }
        if (delay > 0) {
            mainHandler.postDelayed(releaseTask, delay)
        } else {
            releaseTask.run()
        }
    }

    /**
     * Every known method replies success, including calls ignored because of a bad index. Unknown
     * methods reply notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setBottomContentInset" -> {
                // A missing or negative inset becomes 0, and updateBottomContentInset ignores
                // changes under 0.5 dp.
                updateBottomContentInset(
                    (call.argument<Number>("bottomContentInsetDp")?.toFloat() ?: 0f).coerceAtLeast(0f),
                )
                result.success(null)
            }

            "setActive" -> {
                // A missing "active" means true, while missing blocked or muted values keep their
                // previous state.
                isNativeActive = call.argument<Boolean>("active") ?: true
                isPlaybackBlocked = call.argument<Boolean>("playbackBlocked") ?: isPlaybackBlocked
                isPlaybackMuted = call.argument<Boolean>("playbackMuted") ?: isPlaybackMuted
                player.volume = if (isPlaybackMuted) 0f else 1f
                // Paging is allowed only when the view is active and no overlay is shown.
                viewPager.isUserInputEnabled =
                    isNativeActive && !isInteractionOverlayVisible
                updateProgressLoop()
                // The first match wins. Blocked detaches. Active and not externally paused
                // schedules playback. Externally paused pauses but keeps the surface. Inactive
                // detaches. Example: active true and externally paused true reaches the third
                // branch.
                when {
                    isPlaybackBlocked -> pauseAndClearVideo()
                    isNativeActive && !isExternallyPaused -> scheduleSettledVideoPlayback()
                    isExternallyPaused -> pausePlaybackOnly()
                    else -> pauseAndClearVideo()
                }
                result.success(null)
            }

            "pausePlaybackOnly" -> {
                pausePlaybackOnly()
                result.success(null)
            }

            "resumePlaybackOnly" -> {
                // The "active" argument is used for this call only and does not change
                // isNativeActive. When not blocked but inactive or externally paused, nothing
                // changes.
                val active = call.argument<Boolean>("active") ?: isNativeActive
                isPlaybackBlocked = call.argument<Boolean>("playbackBlocked") ?: isPlaybackBlocked
                isPlaybackMuted = call.argument<Boolean>("playbackMuted") ?: isPlaybackMuted
                player.volume = if (isPlaybackMuted) 0f else 1f
                if (isPlaybackBlocked) {
                    pausePlaybackOnly()
                } else if (active && !isExternallyPaused) {
                    scheduleSettledVideoPlayback()
                }
                result.success(null)
            }

            "pauseAndClearVideo" -> {
                pauseAndClearVideo()
                result.success(null)
            }

            "setPosts" -> {
                // 只要列表发生变化，就让旧的异步播放回调失效
                videoSettleSerial++
                val nextPosts = parsePosts(call.argument("posts"))
                // A missing index keeps the current one.
                val requestedIndex = call.argument<Number>("currentIndex")?.toInt() ?: currentIndex
                // Example: a requested index of 7 with 5 posts becomes 4. An empty list gives 0.
                val nextIndex = if (nextPosts.isEmpty()) 0 else requestedIndex.coerceIn(0, nextPosts.lastIndex)
                // The preserved frame survives only when the overlay window is open, the index is
                // unchanged and the post at that index still has the loaded video URL. Otherwise
                // the window is cleared and the surface fully detaches.
                val preserveOverlayFrame =
                    shouldPreserveVideoFrameAfterOverlay && nextIndex == currentIndex
                if (!preserveOverlayFrame || nextPosts.getOrNull(nextIndex)?.videoUrl != currentVideoUrl) {
                    clearOverlayFramePreserve()
                }
                // Runs before postList is replaced, because activeHolderAt matches holders against
                // post ids in the current list.
                pauseAndClearVideo()
                postList = nextPosts
                currentIndex = nextIndex
                adapter.submit(nextPosts)
                // Jumps without animation. Whether onPageSelected fires depends on the pager.
                viewPager.setCurrentItem(currentIndex, false)
                scheduleNextVideoPreload()
                // Waits two frames so the adapter can rebind. A later setPosts or page selection
                // moves the serial and cancels this attempt.
                schedulePlaybackAfterListSettled()
                result.success(null)
            }

            "updatePostActions" -> {
                val index = call.argument<Number>("index")?.toInt()
                if (index != null && index in postList.indices) {
                    // copy keeps every field the call did not send. The list is replaced by a
                    // modified copy instead of being changed in place.
                    val nextPost = postList[index].copy(
                        likeText = call.argument<String>("likeText") ?: postList[index].likeText,
                        commentText =
                            call.argument<String>("commentText") ?: postList[index].commentText,
                        isLiked = call.argument<Boolean>("isLiked") ?: postList[index].isLiked,
                    )
                    postList = postList.toMutableList().apply { this[index] = nextPost }
                    // The adapter keeps the new state for later binds, and a visible holder
                    // showing this post is updated directly.
                    adapter.updateActions(index, nextPost)
                    activeHolderAt(index)?.feedItemView?.bindActionState(nextPost)
                }
                result.success(null)
            }

            "updatePostTextState" -> {
                val index = call.argument<Number>("index")?.toInt()
                if (index != null && index in postList.indices) {
                    // Same pattern as updatePostActions, for the description and translation
                    // fields.
                    val nextPost = postList[index].copy(
                        descText = call.argument<String>("descText") ?: postList[index].descText,
                        isTranslated =
                            call.argument<Boolean>("isTranslated") ?: postList[index].isTranslated,
                        isTranslating =
                            call.argument<Boolean>("isTranslating") ?: postList[index].isTranslating,
                        translateText =
                            call.argument<String>("translateText") ?: postList[index].translateText,
                    )
                    postList = postList.toMutableList().apply { this[index] = nextPost }
                    adapter.updateTextState(index, nextPost)
                    activeHolderAt(index)?.feedItemView?.bindTextState(nextPost)
                }
                result.success(null)
            }

            "setInteractionOverlayVisible" -> {
                // A missing "visible" means false, so the overlay is treated as closed.
                isInteractionOverlayVisible = call.argument<Boolean>("visible") ?: false
                isPlaybackBlocked = call.argument<Boolean>("playbackBlocked") ?: isPlaybackBlocked
                isPlaybackMuted = call.argument<Boolean>("playbackMuted") ?: isPlaybackMuted
                player.volume = if (isPlaybackMuted) 0f else 1f
                // 浮层显示时只禁止滑动并暂停播放，不销毁当前 Texture。
                rootView.visibility =
                    if (isNativeViewVisible) android.view.View.VISIBLE else android.view.View.GONE
                viewPager.visibility = android.view.View.VISIBLE
                viewPager.isUserInputEnabled =
                    isNativeActive && !isInteractionOverlayVisible
                updateProgressLoop()
                // Opening the overlay pauses only. Closing it while blocked detaches. Otherwise,
                // if active, a 600 ms preserve window opens before playback is scheduled, so a
                // clear that arrives meanwhile keeps the frame.
                if (isInteractionOverlayVisible) {
                    clearOverlayFramePreserve()
                    pausePlaybackForOverlay()
                } else if (isPlaybackBlocked) {
                    pauseAndClearVideo()
                } else if (!isExternallyPaused) {
                    val activeNow = call.argument<Boolean>("active") ?: isNativeActive
                    if (activeNow) {
                        beginOverlayFramePreserve()
                        scheduleSettledVideoPlayback()
                    }
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * 配置根布局、竖向 ViewPager2 和翻页回调。
     */
    private fun configureRoot() {
        // The black background shows wherever no page content covers the root.
        rootView.setBackgroundColor(Color.BLACK)
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        // Keeps two pages on each side of the current page bound, so the pages next to it already
        // have holders.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        // Both attach helpers post themselves, because ViewPager2's internal RecyclerView, read as
        // child 0, may not be usable until the pager is set up.
        attachRootHorizontalTabSwipeDetector()
        attachHolderPlaybackListener()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Raising the serial drops pending settled-playback and preload tasks scheduled
                // for the old page.
                videoSettleSerial++
                if (position != currentIndex) {
                    // 在切到新的一页之前，先解除旧页面的视频面绑定，
                    // 避免旧 holder 的首帧回调把封面错误抬回去。
                    clearOverlayFramePreserve()
                    detachActiveVideoSurface()
                }
                currentIndex = position
                // Prepares without playing while the page animates, so buffering overlaps the
                // scroll. Playback starts when the scroll state returns to idle.
                prepareCurrentVideoForUpcomingPlayback()
                scheduleNextVideoPreload()
                // Flutter receives the new index on every selection, including a repeat of the
                // current index.
                channel.invokeMethod("pageChanged", mapOf("index" to position))
            }

            override fun onPageScrollStateChanged(state: Int) {
                // Any non-idle state pauses without detaching. Idle schedules playback for the
                // settled page.
                updateProgressVisibilityForPageScrolling(state != ViewPager2.SCROLL_STATE_IDLE)
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    scheduleSettledVideoPlayback()
                } else {
                    pausePlaybackOnly()
                }
            }
        })
        rootView.addView(
            viewPager,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    // 监听播放容器挂进 RecyclerView 窗口的时机，借此重新尝试起播。
    private fun attachHolderPlaybackListener() {
        // If the inner RecyclerView is not found, the post returns without attaching and nothing
        // tries again.
        viewPager.post {
            if (isHolderAttachPlaybackListenerAttached) return@post
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return@post
            isHolderAttachPlaybackListenerAttached = true
            recyclerView.addOnChildAttachStateChangeListener(
                object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewAttachedToWindow(view: android.view.View) {
                        val holder = recyclerView.getChildViewHolder(view) as? NativeSquareFeedHolder
                        // A second chance to start playback when the current page's holder arrives
                        // after the first attempt found none.
                        if (holder?.bindingAdapterPosition == currentIndex) {
                            scheduleSettledVideoPlayback()
                        }
                    }

                    override fun onChildViewDetachedFromWindow(view: android.view.View) = Unit
                },
            )
        }
    }

    /**
     * 在根级 RecyclerView 上观察触摸事件，识别横向切换 Tab 的手势。
     */
    private fun attachRootHorizontalTabSwipeDetector() {
        viewPager.post {
            if (isRootTabSwipeDetectorAttached) return@post
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return@post
            isRootTabSwipeDetectorAttached = true
            // Watch only: onInterceptTouchEvent returns false, so the pager still handles vertical
            // paging itself.
            recyclerView.addOnItemTouchListener(
                object : RecyclerView.SimpleOnItemTouchListener() {
                    override fun onInterceptTouchEvent(
                        rv: RecyclerView,
                        event: MotionEvent,
                    ): Boolean {
                        trackRootHorizontalTabSwipe(event)
                        return false
                    }

                    override fun onTouchEvent(
                        rv: RecyclerView,
                        event: MotionEvent,
                    ) {
                        trackRootHorizontalTabSwipe(event)
                    }
                },
            )
        }
    }

    private fun trackRootHorizontalTabSwipe(event: MotionEvent) {
        // On multi-image gallery pages, horizontal swipes are left to the gallery, so no tab swipe
        // is detected.
        if (postList.getOrNull(currentIndex)?.type == "gallery" &&
            (postList.getOrNull(currentIndex)?.imageList?.size ?: 0) > 1
        ) {
            return
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                isRootTagScrollGesture = isRootTouchInsideTagScrollArea(event)
                if (isRootTagScrollGesture) {
                    // 话题区域的横向滚动留给条目自己处理，这里不识别 Tab 手势。
                    return
                }
                // Paging input is re-enabled at each touch-down, using the same rule as setActive.
                viewPager.isUserInputEnabled = isNativeActive && !isInteractionOverlayVisible
                rootTabSwipeDownX = event.x
                rootTabSwipeDownY = event.y
                hasTriggeredRootTabSwipe = false
                isRootTabSwipeLockedHorizontal = false
                isRootTabSwipeLockedVertical = false
                isRootTouchInsideProgressDragArea(event)
            }

            MotionEvent.ACTION_MOVE -> {
                // Nothing is detected over the progress bar, after a vertical lock, or once a
                // swipe has fired in this gesture.
                if (isRootTagScrollGesture) return
                if (isRootTouchInsideProgressDragArea(event) ||
                    isRootTabSwipeLockedVertical ||
                    hasTriggeredRootTabSwipe
                ) {
                    return
                }

                // Deltas are measured from the down point. Example at density 3: dx -230 px, dy 40
                // px locks horizontal (230 ≥ 60 and 230 > 46), then triggers (230 ≥ 216 and 230 >
                // 50), sending swipeNextTab.
                val deltaX = event.x - rootTabSwipeDownX
                val deltaY = event.y - rootTabSwipeDownY
                if (!isRootTabSwipeLockedHorizontal &&
                    shouldLockHorizontalTabSwipe(deltaX, deltaY)
                ) {
                    isRootTabSwipeLockedHorizontal = true
                }
                // Vertical lock is checked only while not locked horizontal, and it ends detection
                // for the rest of the gesture.
                if (!isRootTabSwipeLockedHorizontal &&
                    shouldLockVerticalTabSwipe(deltaX, deltaY)
                ) {
                    isRootTabSwipeLockedVertical = true
                    return
                }
                if (!isRootTabSwipeLockedHorizontal ||
                    !shouldTriggerHorizontalTabSwipe(deltaX, deltaY)
                ) {
                    return
                }

                // Marked before sending, so later moves in the same gesture return early. A
                // positive dx means the finger moved right, which sends swipePrevTab.
                hasTriggeredRootTabSwipe = true
                dispatchTabSwipe(
                    method = if (deltaX > 0f) "swipePrevTab" else "swipeNextTab",
                    index = currentIndex,
                    source = "root",
                )
            }

            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP,
            -> {
                // Resets all per-gesture state and restores paging input.
                isRootTagScrollGesture = false
                hasTriggeredRootTabSwipe = false
                isRootTabSwipeLockedHorizontal = false
                isRootTabSwipeLockedVertical = false
                viewPager.isUserInputEnabled =
                    isNativeActive && !isInteractionOverlayVisible
            }
        }
    }

    // 横向位移达到阈值且明显大于纵向位移时，锁定为横向手势。
    private fun shouldLockHorizontalTabSwipe(
        deltaX: Float,
        deltaY: Float,
    ): Boolean {
        val absX = kotlin.math.abs(deltaX)
        val absY = kotlin.math.abs(deltaY)
        // Example at density 3: locking needs |dx| ≥ 60 px and |dx| > 1.15·|dy|.
        return absX >= dpRoot(TAB_SWIPE_HORIZONTAL_LOCK_DP) && absX > absY * TAB_SWIPE_HORIZONTAL_LOCK_RATIO
    }

    private fun shouldLockVerticalTabSwipe(
        deltaX: Float,
        deltaY: Float,
    ): Boolean {
        val absX = kotlin.math.abs(deltaX)
        val absY = kotlin.math.abs(deltaY)
        // Example at density 3: a vertical lock needs |dy| ≥ 108 px and |dy| > 1.6·|dx|.
        return absY >= dpRoot(TAB_SWIPE_VERTICAL_LOCK_DP) && absY > absX * TAB_SWIPE_VERTICAL_LOCK_RATIO
    }

    private fun shouldTriggerHorizontalTabSwipe(
        deltaX: Float,
        deltaY: Float,
    ): Boolean {
        val absX = kotlin.math.abs(deltaX)
        val absY = kotlin.math.abs(deltaY)
        // Example at density 3: triggering needs |dx| ≥ 216 px and |dx| > 1.25·|dy|.
        return absX >= dpRoot(TAB_SWIPE_MIN_DISTANCE_DP) && absX > absY * TAB_SWIPE_HORIZONTAL_RATIO
    }

    private fun dispatchTabSwipe(
        method: String,
        index: Int,
        source: String,
    ) {
        // The debounce is shared by root and item swipes. Example: an item swipe at 1000 ms
        // followed by a root swipe at 1300 ms drops the second, since 300 < 450.
        val now = SystemClock.elapsedRealtime()
        if (now - lastTabSwipeAtMs < TAB_SWIPE_DEBOUNCE_MS) return
        lastTabSwipeAtMs = now
        channel.invokeMethod(method, mapOf("index" to index))
    }

    private fun isRootTouchInsideProgressDragArea(event: MotionEvent): Boolean {
        // Converts from RecyclerView coordinates to item-local ones by subtracting the child's
        // left and top. Children that are not NativeSquareFeedItemView return false.
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return false
        val child = recyclerView.findChildViewUnder(event.x, event.y)
        val feedItemView = child as? NativeSquareFeedItemView ?: return false
        return feedItemView.isVideoProgressDragArea(
            event.x - feedItemView.left,
            event.y - feedItemView.top,
        )
    }

    private fun isRootTouchInsideTagScrollArea(event: MotionEvent): Boolean {
        // Same lookup as isRootTouchInsideProgressDragArea, asking the item about its tag scroll
        // area instead.
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return false
        val child = recyclerView.findChildViewUnder(event.x, event.y)
        val feedItemView = child as? NativeSquareFeedItemView ?: return false
        return feedItemView.isTagScrollArea(
            event.x - feedItemView.left,
            event.y - feedItemView.top,
        )
    }

    private fun dpRoot(value: Float): Float {
        // Example: at density 2.75, 20 dp becomes 55 px.
        return value * rootView.resources.displayMetrics.density
    }

    /**
     * 配置循环播放、音量和播放器事件监听。
     */
    private fun configurePlayer() {
        // REPEAT_MODE_ONE loops the current media item instead of moving to another.
        player.repeatMode = Player.REPEAT_MODE_ONE
        player.volume = if (isPlaybackMuted) 0f else 1f
        player.addListener(object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // The size is stored so playCurrentItemIfNeeded can reapply it when the same media
                // moves to a new holder.
                currentVideoWidth = videoSize.width
                currentVideoHeight = videoSize.height
                activeHolder()?.feedItemView?.setVideoSize(videoSize.width, videoSize.height)
            }

            override fun onRenderedFirstFrame() {
                val holder = activeHolder() ?: return
                // Ignored unless the current holder's attached view is the texture the player
                // renders into, so a frame drawn for another holder does not change this one.
                if (holder.feedItemView?.attachedVideoView() !== activeTextureView) return
                // 作废尚未执行的首帧补偿检查。
                frameVisibleCheckSerial++
                holder.feedItemView?.setVideoFirstFrameRendered()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Audio and video share one player, so the current post type decides which holder
                // state is updated.
                if (isCurrentAudioActive()) {
                    activeHolder()?.feedItemView?.setAudioPlaying(
                        isPlaying = isPlaying,
                        isManuallyPaused = isAudioManuallyPaused,
                    )
                    syncPlaybackProgress()
                    return
                }
                activeHolder()?.feedItemView?.setVideoPlaying(
                    isPlaying = isPlaying,
                    isManuallyPaused = isVideoManuallyPaused,
                )
                // 开始播放时补一次首帧可见检查。
                if (isPlaying) {
                    scheduleFirstFrameVisibleCheck("isPlaying")
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // The waiting indicator is recomputed on every state change. For video, READY also
                // queues the first-frame fallback check.
                syncVideoWaitingState(playbackState)
                if (isCurrentAudioActive()) {
                    syncPlaybackProgress()
                    return
                }
                if (playbackState == Player.STATE_READY) {
                    scheduleFirstFrameVisibleCheck("ready")
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Only indicator and progress are refreshed. Nothing here retries or changes the
                // media item.
                syncVideoWaitingState(player.playbackState)
                syncPlaybackProgress()
            }
        })
    }

    // 下一帧再尝试播放当前项，序号已过期的请求直接丢弃
    internal fun scheduleSettledVideoPlayback() {
        // Each new request resets the retry budget. The serial captured here lets a page change or
        // setPosts cancel the posted attempt.
        resetHolderPlaybackRetry()
        val targetSerial = videoSettleSerial
        viewPager.post {
            if (targetSerial != videoSettleSerial) return@post
            playCurrentItemIfNeeded()
        }
    }

    // 列表替换后隔两帧再尝试播放。
    private fun schedulePlaybackAfterListSettled() {
        // Posts twice, checking the serial each time, before handing off to
        // scheduleSettledVideoPlayback.
        val targetSerial = videoSettleSerial
        viewPager.post {
            if (targetSerial != videoSettleSerial) return@post
            viewPager.post {
                if (targetSerial != videoSettleSerial) return@post
                scheduleSettledVideoPlayback()
            }
        }
    }

    private fun resetHolderPlaybackRetry() {
        holderPlaybackRetryCount = 0
        isHolderPlaybackRetryScheduled = false
        mainHandler.removeCallbacks(holderPlaybackRetryRunnable)
    }

    // 当前 holder 还没就绪时有限次数地重试，超过次数就停。
    private fun scheduleHolderPlaybackRetry() {
        // With 30 retries at 120 ms, retries last about 3.6 s. Only one is pending at a time, and
        // none is queued while the pager is off-window.
        if (
            holderPlaybackRetryCount >= MAX_HOLDER_PLAYBACK_RETRY_COUNT ||
            !viewPager.isAttachedToWindow ||
            isHolderPlaybackRetryScheduled
        ) {
            return
        }
        holderPlaybackRetryCount += 1
        isHolderPlaybackRetryScheduled = true
        mainHandler.postDelayed(holderPlaybackRetryRunnable, HOLDER_PLAYBACK_RETRY_DELAY_MS)
    }

    private fun beginOverlayFramePreserve() {
        shouldPreserveVideoFrameAfterOverlay = true
        // Calling again restarts the 600 ms timer instead of adding a second one.
        mainHandler.removeCallbacks(clearOverlayFramePreserveRunnable)
        mainHandler.postDelayed(
            clearOverlayFramePreserveRunnable,
            OVERLAY_FRAME_PRESERVE_MS,
        )
    }

    private fun clearOverlayFramePreserve() {
        shouldPreserveVideoFrameAfterOverlay = false
        mainHandler.removeCallbacks(clearOverlayFramePreserveRunnable)
    }

    internal fun handleAction(
        method: String,
        index: Int,
        progressValue: Float?,
    ) {
        // Indexes outside the current list are ignored. While blocked, only playback actions are
        // dropped, and other actions still reach Flutter.
        if (index !in postList.indices) return
        if (isPlaybackBlocked && isPlaybackAction(method)) return
        when (method) {
            "videoSeekStart" -> beginVideoSeek(index)
            "videoSeek" -> seekCurrentVideo(progressValue, index)
            "videoSeekEnd" -> finishVideoSeek(index)
            "videoTap" -> toggleVideoPlayback(index)
            "audioTap" -> toggleAudioPlayback(index)
            "imageTap" -> {
                // Falls back to 0 when no bound holder is found for that index.
                val galleryIndex = activeHolderAt(index)?.feedItemView?.currentGalleryIndex() ?: 0
                channel.invokeMethod("imageTap", mapOf("index" to index, "galleryIndex" to galleryIndex))
            }
            else -> {
                if (method.startsWith("topicTap:")) {
                    // Example: "topicTap:3" sends tag index 3 and an unparsable suffix sends 0,
                    // passed under the "galleryIndex" key.
                    val tagIndex = method.substringAfter("topicTap:").toIntOrNull() ?: 0
                    channel.invokeMethod("topicTap", mapOf("index" to index, "galleryIndex" to tagIndex))
                    return
                }
                if (method == "swipePrevTab" || method == "swipeNextTab") {
                    dispatchTabSwipe(method, index, "item")
                    return
                }
                // Any other action is forwarded to Flutter by name with the post index.
                channel.invokeMethod(method, mapOf("index" to index))
            }
        }
    }

    private fun isPlaybackAction(method: String): Boolean {
        return when (method) {
            "videoSeekStart", "videoSeek", "videoSeekEnd", "videoTap", "audioTap" -> true
            else -> false
        }
    }

    // holder 被回收时若仍持有当前视频面，就先解绑
    internal fun handleHolderRecycled(holder: NativeSquareFeedHolder) {
        // Compared by identity. Detaching here unbinds the player's texture from the view being
        // recycled.
        if (holder.feedItemView?.attachedVideoView() === activeTextureView) {
            detachActiveVideoSurface()
        }
    }

    // 播放门禁：条件都满足时才播放当前项
    private fun playCurrentItemIfNeeded() {
        // If any gate fails, retries are cancelled as well, so nothing restarts until a later
        // schedule call.
        if (
            !isHostResumed ||
            !isNativeViewVisible ||
            !isNativeActive ||
            isPlaybackBlocked ||
            isExternallyPaused ||
            isInteractionOverlayVisible ||
            currentIndex !in postList.indices
        ) {
            resetHolderPlaybackRetry()
            return
        }
        // 翻页进行中不启动播放
        if (viewPager.scrollState != ViewPager2.SCROLL_STATE_IDLE) return

        val currentPost = postList[currentIndex]
        // Audio posts with a URL take the audio path. When muted they are cleared instead of
        // played.
        if (currentPost.type == "audio" && currentPost.audioUrl.isNotBlank()) {
            if (isPlaybackMuted) {
                pauseAndClearVideo()
                return
            }
            playCurrentAudioIfNeeded(currentPost)
            return
        }
        // Posts that are neither playable audio nor video with a URL clear any previous playback.
        if (currentPost.type != "video" || currentPost.videoUrl.isBlank()) {
            pauseAndClearVideo()
            return
        }

        // The holder may not be laid out yet after a page jump or list change, so a limited retry
        // is queued.
        val holder = activeHolder()
        if (holder == null) {
            scheduleHolderPlaybackRetry()
            return
        }
        resetHolderPlaybackRetry()
        val wantedTextureView = holder.feedItemView?.attachedVideoView()
        // Reuse path: the same URL is loaded and already renders into this holder's texture, so
        // the player only resumes, unless the user paused it.
        if (
            currentVideoUrl == currentPost.videoUrl &&
            activeTextureView != null &&
            activeTextureView === wantedTextureView
        ) {
            activeVideoIndex = currentIndex
            holder.feedItemView?.setVideoActive(true)
            if (!isVideoManuallyPaused && !player.isPlaying) {
                player.play()
            }
            holder.feedItemView?.setVideoPlaying(
                isPlaying = player.isPlaying,
                isManuallyPaused = isVideoManuallyPaused,
            )
            syncVideoWaitingState(player.playbackState)
            scheduleFirstFrameVisibleCheck("reuseSurface")
            scheduleNextVideoPreload()
            return
        }

        // Turns off the previous video holder's active state before the texture moves to the
        // current page.
        if (activeVideoIndex != currentIndex) {
            activeHolderAt(activeVideoIndex)?.feedItemView?.setVideoActive(false)
        }
        activeTextureView?.let { previousTextureView ->
            player.clearVideoTextureView(previousTextureView)
        }
        // The view returned here becomes activeTextureView and the player's render target.
        val textureView = holder.feedItemView!!.requireVideoView()
        activeTextureView = textureView
        activeVideoIndex = currentIndex
        holder.feedItemView?.setVideoCoveredByOverlay(false)
        holder.feedItemView?.setVideoActive(true)
        player.setVideoTextureView(textureView)
        // Non-zero only when the loaded media already reported a size. New prepares zero it.
        if (currentVideoWidth > 0 && currentVideoHeight > 0) {
            holder.feedItemView?.setVideoSize(currentVideoWidth, currentVideoHeight)
        }
        // The player already holds this URL, for example from
        // prepareCurrentVideoForUpcomingPlayback during the scroll, so it is only attached and
        // played, not reloaded.
        if (currentVideoUrl == currentPost.videoUrl && player.playbackState != Player.STATE_IDLE) {
            if (!isVideoManuallyPaused) {
                player.play()
            }
            holder.feedItemView?.setVideoPlaying(
                isPlaying = player.isPlaying,
                isManuallyPaused = isVideoManuallyPaused,
            )
            syncVideoWaitingState(player.playbackState)
            scheduleFirstFrameVisibleCheck("attachPrepared")
            scheduleNextVideoPreload()
            return
        }

        // Fresh load. prepareVideo already sets playWhenReady, and the line after repeats it.
        prepareVideo(currentPost.videoUrl, playWhenReady = true)
        player.playWhenReady = true
        scheduleFirstFrameVisibleCheck("preparePlay")
        scheduleNextVideoPreload()
    }

    /**
     * 选中新页后先 prepare 当前视频，但不立即播放。
     */
    private fun prepareCurrentVideoForUpcomingPlayback() {
        // Unlike playCurrentItemIfNeeded, there is no visibility or scroll-state check, because
        // this runs while the page is still moving.
        if (
            !isHostResumed ||
            !isNativeActive ||
            isPlaybackBlocked ||
            isExternallyPaused ||
            isInteractionOverlayVisible ||
            currentIndex !in postList.indices
        ) {
            return
        }

        val currentPost = postList[currentIndex]
        if (currentPost.type != "video" || currentPost.videoUrl.isBlank()) {
            return
        }
        // Skipped when the player already holds this URL, so buffered data is kept.
        if (currentVideoUrl == currentPost.videoUrl && player.playbackState != Player.STATE_IDLE) {
            return
        }
        prepareVideo(currentPost.videoUrl, playWhenReady = false)
    }

    private fun prepareVideo(videoUrl: String, playWhenReady: Boolean) {
        // A different URL ends the preserve window, so the old frame is not kept for new media.
        if (currentVideoUrl != videoUrl) {
            clearOverlayFramePreserve()
        }
        currentVideoUrl = videoUrl
        currentAudioUrl = ""
        currentVideoWidth = 0
        currentVideoHeight = 0
        // Both manual-pause flags reset, so new media starts unpaused.
        isVideoManuallyPaused = false
        isAudioManuallyPaused = false
        isShowingNetworkWaiting = false
        // The source and cached byte count are recorded before prepare, and syncVideoWaitingState
        // uses them.
        currentPrepareSource = resolvePlaybackSource(videoUrl)
        currentPrepareCachedBytes = cachedBytesFor(videoUrl, preloadTargetBytesForUrl(videoUrl))
        player.volume = if (isPlaybackMuted) 0f else 1f
        player.playWhenReady = playWhenReady
        // Hides any waiting indicator left from the previous media until the player reports
        // buffering.
        activeHolder()?.feedItemView?.setVideoWaiting(false)
        player.setMediaItem(MediaItem.fromUri(buildVideoUri(videoUrl)))
        player.prepare()
    }

    private fun playCurrentAudioIfNeeded(currentPost: NativeSquareFeedPost) {
        if (isPlaybackMuted) return
        val holder = activeHolder() ?: return
        // The shared player cannot show video while playing audio, so any video texture is
        // detached first.
        detachActiveVideoSurface()
        if (activeAudioIndex != currentIndex) {
            activeHolderAt(activeAudioIndex)?.feedItemView?.setAudioActive(false)
        }
        activeAudioIndex = currentIndex
        holder.feedItemView?.setAudioActive(true)
        // Resumes the loaded audio instead of reloading it, unless the user paused it.
        if (currentAudioUrl == currentPost.audioUrl && player.playbackState != Player.STATE_IDLE) {
            if (!isAudioManuallyPaused && !player.isPlaying) {
                player.play()
            }
            holder.feedItemView?.setAudioPlaying(player.isPlaying, isAudioManuallyPaused)
            syncPlaybackProgress()
            return
        }
        prepareAudio(currentPost.audioUrl, playWhenReady = true)
        player.playWhenReady = true
        syncPlaybackProgress()
    }

    private fun prepareAudio(audioUrl: String, playWhenReady: Boolean) {
        // Returns before changing state while muted, so muted audio never loads.
        if (isPlaybackMuted) return
        currentAudioUrl = audioUrl
        currentVideoUrl = ""
        currentVideoWidth = 0
        currentVideoHeight = 0
        isAudioManuallyPaused = false
        isVideoManuallyPaused = false
        isShowingNetworkWaiting = false
        // The source is "audio", so syncVideoWaitingState never shows the network waiting
        // indicator for audio.
        currentPrepareSource = "audio"
        currentPrepareCachedBytes = 0L
        player.playWhenReady = playWhenReady
        player.setMediaItem(MediaItem.fromUri(buildVideoUri(audioUrl)))
        player.prepare()
    }

    private fun pauseAndClearVideo() {
        resetHolderPlaybackRetry()
        // Computed before pausing, from the preserve window, page and URL. When true, the texture
        // stays bound and the last frame stays visible.
        val keepCurrentVideoFrame = shouldKeepCurrentVideoFrame()
        player.pause()
        activeHolderAt(activeVideoIndex)?.feedItemView?.setVideoActive(false, keepCurrentVideoFrame)
        activeHolderAt(activeAudioIndex)?.feedItemView?.setAudioActive(false)
        // The audio index is always cleared. The video index is cleared only by a full detach.
        activeAudioIndex = -1
        detachActiveVideoSurface(keepLastFrame = keepCurrentVideoFrame)
    }

    // 只暂停播放并刷新播放状态，不解绑视频面。
    private fun pausePlaybackOnly() {
        // The surface and indices stay, so a later attempt hits the reuse path in
        // playCurrentItemIfNeeded.
        player.pause()
        if (isCurrentAudioActive()) {
            activeHolder()?.feedItemView?.setAudioPlaying(false, isAudioManuallyPaused)
            return
        }
        activeHolder()?.feedItemView?.setVideoPlaying(false, isVideoManuallyPaused)
    }

    // 浮层显示时只暂停播放
    private fun pausePlaybackForOverlay() {
        pausePlaybackOnly()
    }

    private fun detachActiveVideoSurface(keepLastFrame: Boolean = false) {
        // 开始解绑当前 surface 时，作废旧的首帧定时检查。
        frameVisibleCheckSerial++
        activeHolderAt(activeVideoIndex)?.feedItemView?.setVideoActive(false, keepLastFrame)
        // Keeping the last frame leaves activeTextureView and activeVideoIndex intact, so the next
        // attempt on this page reuses them.
        if (keepLastFrame) {
            // 保留最后一帧时不解绑播放器。
            return
        }
        activeTextureView?.let { oldTextureView ->
            player.clearVideoTextureView(oldTextureView)
        }
        activeTextureView = null
        activeVideoIndex = -1
    }

    private fun shouldKeepCurrentVideoFrame(): Boolean {
        // All four conditions must hold: the window is open, the active video is on the current
        // page, the post still exists, and it is a video with the loaded URL.
        if (!shouldPreserveVideoFrameAfterOverlay) return false
        if (activeVideoIndex != currentIndex) return false
        val currentPost = postList.getOrNull(currentIndex) ?: return false
        return currentPost.type == "video" && currentPost.videoUrl == currentVideoUrl
    }

    // 首帧回调可能没到，延迟检查一次并在播放就绪时补标首帧
    private fun scheduleFirstFrameVisibleCheck(reason: String) {
        // Each call raises the serial, so only the latest scheduled check can act.
        val targetSerial = ++frameVisibleCheckSerial
        mainHandler.postDelayed(
            {
                if (isDisposed || targetSerial != frameVisibleCheckSerial) return@postDelayed
                val holder = activeHolder() ?: return@postDelayed
                val textureView = activeTextureView ?: return@postDelayed
                // The check applies only if the same holder, texture and page are still active,
                // the texture is available and the player is READY.
                if (
                    !isHostResumed ||
                    !isNativeActive ||
                    isPlaybackBlocked ||
                    isInteractionOverlayVisible ||
                    currentIndex != activeVideoIndex ||
                    holder.feedItemView?.attachedVideoView() !== textureView ||
                    !textureView.isAvailable ||
                    player.playbackState != Player.STATE_READY
                ) {
                    return@postDelayed
                }
                // Skipped when playback is neither running nor requested, so a paused video is not
                // marked as rendered.
                if (!player.isPlaying && !player.playWhenReady) return@postDelayed
                // Marks the first frame only when the holder reports no visible frame yet.
                if (holder.feedItemView?.isVideoFrameVisible() == true) return@postDelayed
                holder.feedItemView?.setVideoFirstFrameRendered()
            },
            FIRST_FRAME_VISIBLE_CHECK_DELAY_MS,
        )
    }

    private fun syncVideoWaitingState(playbackState: Int) {
        when (playbackState) {
            // READY and ENDED always hide the indicator.
            Player.STATE_READY, Player.STATE_ENDED -> updateNetworkWaiting(false)
            else -> {
                if (currentPrepareSource == "network") {
                    currentPrepareCachedBytes = cachedBytesFor(
                        currentVideoUrl,
                        preloadTargetBytesForUrl(currentVideoUrl),
                    )
                }
                // Example: a network source buffering with 300 KB cached shows waiting. Once the
                // refreshed count reaches 512 KB it hides, even while still buffering.
                updateNetworkWaiting(
                    playbackState == Player.STATE_BUFFERING &&
                        currentPrepareSource == "network" &&
                        currentPrepareCachedBytes < MIN_CACHED_PLAY_BYTES,
                )
            }
        }
    }

    private fun updateNetworkWaiting(visible: Boolean) {
        if (isShowingNetworkWaiting != visible) {
            isShowingNetworkWaiting = visible
        }
        // 把等待状态同步给当前视频块
        activeHolder()?.feedItemView?.setVideoWaiting(visible)
    }

    // 点击视频时切换播放和暂停。
    private fun toggleVideoPlayback(index: Int) {
        if (index !in postList.indices || postList[index].type != "video") return
        val currentPost = postList[index]
        if (index != currentIndex) {
            // Taps may arrive for another page, and currentIndex follows the tapped page.
            currentIndex = index
        }
        // If the player already holds this URL, this page is adopted as the active video page.
        if (currentVideoUrl == currentPost.videoUrl && player.playbackState != Player.STATE_IDLE) {
            activeVideoIndex = index
        }
        // When the URL is not loaded or not bound to this page, the gated start path runs instead
        // of a plain toggle.
        if (currentVideoUrl != currentPost.videoUrl || activeVideoIndex != index) {
            playCurrentItemIfNeeded()
            return
        }
        // The user's choice is stored in isVideoManuallyPaused, so automatic resumes keep it.
        if (player.isPlaying) {
            isVideoManuallyPaused = true
            player.pause()
        } else {
            isVideoManuallyPaused = false
            player.play()
        }
        activeHolder()?.feedItemView?.setVideoPlaying(
            isPlaying = player.isPlaying,
            isManuallyPaused = isVideoManuallyPaused,
        )
    }

    private fun toggleAudioPlayback(index: Int) {
        // Non-audio posts and every tap while muted are ignored.
        if (index !in postList.indices || postList[index].type != "audio" || isPlaybackMuted) return
        val currentPost = postList[index]
        if (index != currentIndex) {
            currentIndex = index
        }
        // Toggles only when this page's audio is loaded and active. Otherwise the gated path loads
        // it.
        if (currentAudioUrl == currentPost.audioUrl && activeAudioIndex == index) {
            if (player.isPlaying) {
                isAudioManuallyPaused = true
                player.pause()
            } else {
                isAudioManuallyPaused = false
                player.play()
            }
            activeHolder()?.feedItemView?.setAudioPlaying(player.isPlaying, isAudioManuallyPaused)
            syncPlaybackProgress()
            return
        }
        playCurrentItemIfNeeded()
    }

    private fun seekCurrentVideo(progressValue: Float?, index: Int) {
        // Only the current page's video can seek, and a missing progress value is ignored.
        if (progressValue == null || index != currentIndex || currentIndex !in postList.indices) return
        if (postList[currentIndex].type != "video") return
        val durationMs = player.duration
        // A non-positive duration, for example while it is still unknown, skips the seek.
        if (durationMs <= 0L) return
        // Example: a duration of 60000 ms and progress 0.25 gives 15000 ms. Values outside 0..1
        // are clamped.
        val target = (durationMs * progressValue.coerceIn(0f, 1f)).toLong()
        player.seekTo(target)
        syncPlaybackProgress()
    }

    private fun beginVideoSeek(index: Int) {
        // Counts as playing if playback is running or requested, or if the current page is READY
        // and not paused by the user.
        wasPlayingBeforeSeek =
            player.isPlaying ||
                player.playWhenReady ||
                (
                    !isVideoManuallyPaused &&
                        index == currentIndex &&
                        player.playbackState == Player.STATE_READY
                    )
        if (wasPlayingBeforeSeek) {
            player.pause()
        }
        syncPlaybackProgress()
    }

    private fun finishVideoSeek(index: Int) {
        if (wasPlayingBeforeSeek && !isVideoManuallyPaused && index == currentIndex) {
            // May rebind the surface first. Play is then forced only if the current post's URL is
            // the loaded one.
            playCurrentItemIfNeeded()
            if (
                currentIndex in postList.indices &&
                currentVideoUrl == postList[currentIndex].videoUrl
            ) {
                player.playWhenReady = true
                player.play()
            }
            updateProgressLoop()
        }
        // Always cleared, so a later videoSeekEnd without a start does not resume.
        wasPlayingBeforeSeek = false
        syncPlaybackProgress()
    }

    // 这里只负责“把当前播放器状态倒给 holder”，不要在这里顺手决定播不播
    private fun syncPlaybackProgress() {
        // Negative values, such as an unknown duration, become 0 before reaching the holder.
        val durationMs = player.duration.coerceAtLeast(0L)
        val currentPositionMs = player.currentPosition.coerceAtLeast(0L)
        if (isCurrentAudioActive()) {
            activeHolder()?.feedItemView?.setAudioProgress(
                currentMs = currentPositionMs,
                durationMs = durationMs,
                isPlaying = player.isPlaying,
            )
            return
        }
        activeHolder()?.feedItemView?.setVideoProgress(
            currentMs = currentPositionMs,
            durationMs = durationMs,
            isPlaying = player.isPlaying,
        )
    }

    private fun isCurrentAudioActive(): Boolean {
        // True only when the current page is the active audio page and is an audio post.
        return currentIndex == activeAudioIndex &&
            postList.getOrNull(currentIndex)?.type == "audio"
    }

    private fun updateProgressLoop() {
        // Removing first keeps a single polling chain even when called repeatedly.
        mainHandler.removeCallbacks(progressRunnable)
        if (shouldRunProgressLoop()) {
            mainHandler.post(progressRunnable)
        }
    }

    // 只有“前台 + 可见 + 激活 + 未阻止 + 无浮层”同时成立，进度轮询才继续跑。
    private fun shouldRunProgressLoop(): Boolean {
        return !isDisposed &&
            isHostResumed &&
            isNativeViewVisible &&
            isNativeActive &&
            !isPlaybackBlocked &&
            !isInteractionOverlayVisible
    }

    /**
     * The holder for currentIndex, or null if none is bound to that post.
     */
    internal fun activeHolder(): NativeSquareFeedHolder? = activeHolderAt(currentIndex)

    private fun activeHolderAt(index: Int): NativeSquareFeedHolder? {
        if (index !in postList.indices) return null
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return null
        // A holder is accepted only if it shows the post's id, because after a list change the
        // holder at a position can still show an old post.
        val directHolder = recyclerView.findViewHolderForAdapterPosition(index) as? NativeSquareFeedHolder
        if (directHolder?.feedItemView?.boundPostId == postList[index].id) {
            return directHolder
        }
        // Falls back to scanning attached children by binding position, with the same id check.
        for (childIndex in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(childIndex)
            val holder = recyclerView.getChildViewHolder(child) as? NativeSquareFeedHolder ?: continue
            if (
                holder.bindingAdapterPosition == index &&
                holder.feedItemView?.boundPostId == postList[index].id
            ) {
                return holder
            }
        }
        return null
    }

    // 只在滚动状态真正变化时通知 adapter 和各个 holder。
    private fun updateProgressVisibilityForPageScrolling(isScrolling: Boolean) {
        // Repeated states are skipped. The adapter keeps the value for later binds, and the loop
        // updates attached holders.
        if (isPagerScrolling == isScrolling) return
        isPagerScrolling = isScrolling
        adapter.setPageScrolling(isScrolling)
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
        for (index in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(index)
            val holder = recyclerView.getChildViewHolder(child) as? NativeSquareFeedHolder ?: continue
            holder.feedItemView?.setPageScrolling(isScrolling)
        }
    }

    private fun updateBottomContentInset(nextDp: Float) {
        // Changes under 0.5 dp are ignored. The adapter keeps the value for views attached later,
        // and the loop updates holders already attached.
        if (kotlin.math.abs(bottomContentInsetDp - nextDp) < 0.5f) return
        // Example: from 24.0 dp, a request of 24.4 is ignored and 24.5 is applied.
        bottomContentInsetDp = nextDp
        adapter.setBottomContentInsetDp(nextDp)
        val recyclerView = viewPager.getChildAt(0) as? RecyclerView ?: return
        for (index in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(index)
            val holder = recyclerView.getChildViewHolder(child) as? NativeSquareFeedHolder ?: continue
            holder.feedItemView?.setBottomContentInsetDp(nextDp)
        }
    }

    private fun coerceInPostRange(index: Int): Int {
        // An empty list gives 0, otherwise the index is clamped into 0..lastIndex.
        if (postList.isEmpty()) return 0
        return index.coerceIn(0, postList.lastIndex)
    }

    private fun buildVideoUri(videoUrl: String): Uri {
        // Any other string is treated as a file path, for example "/data/x.mp4" becomes a file
        // URI.
        return if (
            videoUrl.startsWith("http://") ||
            videoUrl.startsWith("https://") ||
            videoUrl.startsWith("content://")
        ) {
            Uri.parse(videoUrl)
        } else {
            Uri.fromFile(File(videoUrl))
        }
    }

    private fun scheduleNextVideoPreload() {
        // Nothing is preloaded while playback is blocked.
        if (isPlaybackBlocked) return
        val targetSerial = videoSettleSerial
        val sourceIndex = currentIndex
        // 稍后再预热下一条，页面已变化时放弃。
        viewPager.postDelayed(
            {
                // Gives up if the view was disposed, the list or page changed, or playback became
                // blocked during the 120 ms wait.
                if (isDisposed || targetSerial != videoSettleSerial || isPlaybackBlocked || currentIndex != sourceIndex) {
                    return@postDelayed
                }
                // Only the next index is preloaded. Past the end, preloadVideoAt returns without
                // action.
                preloadVideoAt(sourceIndex + 1)
            },
            NEXT_VIDEO_PREPARE_DELAY_MS,
        )
    }

    private fun preloadVideoAt(index: Int) {
        if (isPlaybackBlocked || index !in postList.indices) return
        val post = postList[index]
        // Only remote video posts are preloaded.
        if (post.type != "video" || !isRemoteVideo(post.videoUrl)) return
        val targetBytes = preloadTargetBytes(post)
        // Skipped when the target bytes are already cached or the URL is already loading. add both
        // checks and claims the URL.
        if (cachedBytesFor(post.videoUrl, targetBytes) >= targetBytes || !preloadingVideoUrlSet.add(post.videoUrl)) {
            return
        }
        preloadExecutor.execute {
            try {
                preloadVideoHeader(post.videoUrl, targetBytes)
            } finally {
                // The finally block releases the URL even after an exception, so a later page
                // visit can try again.
                preloadingVideoUrlSet.remove(post.videoUrl)
            }
        }
    }

    private fun preloadVideoHeader(videoUrl: String, targetBytes: Long) {
        if (isDisposed) return
        try {
            // The length limits the request to the first targetBytes bytes of the file.
            val dataSpec = DataSpec.Builder()
                .setUri(Uri.parse(videoUrl))
                .setLength(targetBytes)
                .build()
            // Runs on a preload thread and writes into the shared cache through the same factory
            // playback uses, with a 96 KiB copy buffer and no progress listener.
            CacheWriter(
                cacheDataSourceFactory.createDataSource(),
                dataSpec,
                ByteArray(96 * 1024),
                null,
            ).cache()
        } catch (_: Exception) {
            // 预热失败不影响正常播放
        }
    }

    private fun resolvePlaybackSource(videoUrl: String): String {
        if (!isRemoteVideo(videoUrl)) return "local"
        val targetBytes = preloadTargetBytesForUrl(videoUrl)
        val enoughBytes = cachedBytesFor(videoUrl, targetBytes)
        // Example with a 1 MB target: 600 KB cached meets min(512 KB, 1 MB) and gives "cache",
        // while 200 KB gives "network".
        return if (enoughBytes >= minOf(MIN_CACHED_PLAY_BYTES, targetBytes)) "cache" else "network"
    }

    private fun cachedBytesFor(videoUrl: String, length: Long): Long {
        // Local and content sources count as fully available.
        if (!isRemoteVideo(videoUrl)) return length
        return try {
            // Counts cached bytes in the range from 0 to length. Any cache error counts as 0.
            videoCache(appContext).getCachedBytes(
                cacheKeyFor(videoUrl),
                0,
                length,
            ).coerceAtLeast(0L)
        } catch (_: Exception) {
            0L
        }
    }

    private fun cacheKeyFor(videoUrl: String): String {
        val dataSpec = DataSpec.Builder()
            .setUri(Uri.parse(videoUrl))
            .build()
        // The factory in buildCacheDataSourceFactory sets no custom key factory, so this key
        // matches the one used for playback and preload.
        return CacheKeyFactory.DEFAULT.buildCacheKey(dataSpec)
    }

    private fun isRemoteVideo(videoUrl: String): Boolean {
        return videoUrl.startsWith("http://") || videoUrl.startsWith("https://")
    }

    private fun preloadTargetBytes(post: NativeSquareFeedPost): Long {
        // Example: 20 MB over 40 s gives 20 MB·2/40 = 1 MB. 3 MB over 60 s gives 100 KB, raised to
        // 512 KB. Missing size or duration gives 1 MB.
        return if (post.videoSizeBytes > 0 && post.videoDurationSeconds > 0) {
            (post.videoSizeBytes * PRELOAD_TARGET_SECONDS / post.videoDurationSeconds)
                .coerceIn(MIN_CACHED_PLAY_BYTES, MAX_SINGLE_PRELOAD_BYTES)
        } else {
            PRELOAD_FALLBACK_BYTES
        }
    }

    private fun preloadTargetBytesForUrl(videoUrl: String): Long {
        // Uses the first post with that URL. If none has it, the 1 MB fallback applies.
        return postList.firstOrNull { it.videoUrl == videoUrl }?.let(::preloadTargetBytes)
            ?: PRELOAD_FALLBACK_BYTES
    }

    // 带本地缓存的数据源，缓存出错时直接读上游
    private fun buildCacheDataSourceFactory(
        context: Context,
    ): CacheDataSource.Factory {
        // Connect and read time out after 8 s and 12 s, and redirects between http and https are
        // followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8_000)
            .setReadTimeoutMs(12_000)
            .setAllowCrossProtocolRedirects(true)
        // DefaultDataSource also serves file and content URIs, so local media goes through the
        // same factory.
        val upstreamFactory = DefaultDataSource.Factory(
            context,
            httpFactory,
        )
        // Reads and writes use the same shared SimpleCache, written in 1 MiB fragments.
        return CacheDataSource.Factory()
            .setCache(videoCache(context))
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setCacheWriteDataSinkFactory(
                CacheDataSink.Factory()
                    .setCache(videoCache(context))
                    .setFragmentSize(VIDEO_CACHE_FRAGMENT_BYTES),
            )
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    // 较小的缓冲时长，时间阈值优先于大小阈值。
    private fun buildLoadControl(): DefaultLoadControl {
        // Playback starts once 350 ms is buffered, or 700 ms after a rebuffer. The buffer stays
        // between 0.7 s and 3.2 s.
        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs = */ 700,
                /* maxBufferMs = */ 3_200,
                /* bufferForPlaybackMs = */ 350,
                /* bufferForPlaybackAfterRebufferMs = */ 700,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    private fun parsePosts(value: Any?): List<NativeSquareFeedPost> {
        // A value that is not a list gives an empty feed, and entries that are not maps are
        // skipped.
        val rawList = value as? List<*> ?: return emptyList()
        return rawList.filterIsInstance<Map<*, *>>().map(NativeSquareFeedPost::fromMap)
    }

    /**
     * 视频缓存是进程内单例，所有信息流视图共用同一个 SimpleCache。
     */
    private companion object {
        private const val PROGRESS_UPDATE_DELAY_MS = 250L
        private const val VIDEO_CACHE_DIR_NAME = "native_square_media3_cache"
        private const val LEGACY_VIDEO_CACHE_DIR_NAME = "native_square_media3_cache_v2"
        private const val VIDEO_CACHE_CLEAN_PREF_NAME = "native_square_video_cache_clean"
        private const val VIDEO_CACHE_CLEAN_VERSION_KEY = "bad_content_type_clean_version"
        private const val VIDEO_CACHE_CLEAN_VERSION = 1
        /**
         * The LRU evictor keeps the shared cache under 1 GiB.
         */
        private const val MAX_VIDEO_CACHE_BYTES = 1024L * 1024L * 1024L
        /**
         * Minimum target for one preload and the cached-byte threshold for the "cache" source and
         * the waiting indicator.
         */
        private const val MIN_CACHED_PLAY_BYTES = 512L * 1024L
        private const val PRELOAD_TARGET_SECONDS = 2L
        private const val MAX_SINGLE_PRELOAD_BYTES = 5L * 1024L * 1024L
        private const val PRELOAD_FALLBACK_BYTES = 1024L * 1024L
        private const val VIDEO_CACHE_FRAGMENT_BYTES = 1024L * 1024L
        private const val NEXT_VIDEO_PREPARE_DELAY_MS = 120L
        private const val HOLDER_PLAYBACK_RETRY_DELAY_MS = 120L
        private const val MAX_HOLDER_PLAYBACK_RETRY_COUNT = 30
        private const val FIRST_FRAME_VISIBLE_CHECK_DELAY_MS = 80L
        private const val OVERLAY_FRAME_PRESERVE_MS = 600L
        private const val TAB_SWIPE_MIN_DISTANCE_DP = 72f
        private const val TAB_SWIPE_HORIZONTAL_RATIO = 1.25f
        private const val TAB_SWIPE_HORIZONTAL_LOCK_DP = 20f
        private const val TAB_SWIPE_HORIZONTAL_LOCK_RATIO = 1.15f
        private const val TAB_SWIPE_VERTICAL_LOCK_DP = 36f
        private const val TAB_SWIPE_VERTICAL_LOCK_RATIO = 1.6f
        private const val TAB_SWIPE_DEBOUNCE_MS = 450L
        private const val LOGOUT_PLAYER_RELEASE_DELAY_MS = 6_000L

        /**
         * Guarded by synchronized(this) in videoCache and created at most once per process.
         * Nothing here releases it.
         */
        private var sharedVideoCache: SimpleCache? = null

        fun videoCache(context: Context): SimpleCache {
            return synchronized(this) {
                // The stale-cache wipe runs before the first SimpleCache is built, so the cache
                // never opens a directory that is about to be deleted.
                if (sharedVideoCache == null) clearStaleVideoCachesIfNeeded(context.applicationContext)
                sharedVideoCache ?: SimpleCache(
                    File(context.cacheDir, VIDEO_CACHE_DIR_NAME),
                    LeastRecentlyUsedCacheEvictor(MAX_VIDEO_CACHE_BYTES),
                    StandaloneDatabaseProvider(context),
                ).also { sharedVideoCache = it }
            }
        }

        private fun clearStaleVideoCachesIfNeeded(context: Context) {
            val preferences = context.getSharedPreferences(VIDEO_CACHE_CLEAN_PREF_NAME, Context.MODE_PRIVATE)
            // Returns when the stored version is already at least VIDEO_CACHE_CLEAN_VERSION, so
            // the wipe runs once per version.
            if (preferences.getInt(VIDEO_CACHE_CLEAN_VERSION_KEY, 0) >= VIDEO_CACHE_CLEAN_VERSION) return

            var didClearAll = true
            listOf(VIDEO_CACHE_DIR_NAME, LEGACY_VIDEO_CACHE_DIR_NAME).forEach { dirName ->
                val dir = File(context.cacheDir, dirName)
                // A directory that does not exist counts as cleared. Only a failed delete blocks
                // recording the version.
                if (dir.exists() && !dir.deleteRecursively()) {
                    didClearAll = false
                }
            }
            // The version is stored only when every existing directory was deleted. After a failed
            // delete, the wipe is tried again when a later process first builds the cache.
            if (didClearAll) {
                preferences.edit()
                    .putInt(VIDEO_CACHE_CLEAN_VERSION_KEY, VIDEO_CACHE_CLEAN_VERSION)
                    .apply()
            }
        }
    }
}

internal fun String.stableLongId(): Long {
    // Each step multiplies by 31 and adds the character code, with Long overflow wrapping. The
    // same string always gives the same value.
    return fold(1125899906842597L) { acc, char -> 31L * acc + char.code.toLong() }
}

internal fun Map<*, *>.readString(key: String): String {
    // Missing or null values give an empty string, and other types use toString, so 12 becomes
    // "12".
    return this[key]?.toString().orEmpty()
}

internal fun Map<*, *>.readInt(key: String): Int {
    val value = this[key]
    // Numbers are truncated (3.9 gives 3), strings are parsed ("42" gives 42), and anything else
    // gives 0.
    return when (value) {
        is Number -> value.toInt()
        else -> value?.toString()?.toIntOrNull() ?: 0
    }
}

internal fun Map<*, *>.readLong(key: String): Long {
    val value = this[key]
    // Same rules as readInt, giving a Long.
    return when (value) {
        is Number -> value.toLong()
        else -> value?.toString()?.toLongOrNull() ?: 0L
    }
}

internal fun Map<*, *>.readStringList(key: String): List<String> {
    val value = this[key] as? List<*> ?: return emptyList()
    // Nulls and blank entries are dropped, and a value that is not a list gives an empty list.
    return value.mapNotNull { it?.toString() }.filter { it.isNotBlank() }
}

internal fun Drawable.drawIconCircle(canvas: Canvas, fillColor: Int, strokeColor: Int, drawAlpha: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val size = minOf(bounds.width(), bounds.height()).toFloat()
    // The radius is half the shorter side minus 1 px. Example: 48×40 bounds give size 40, radius
    // 19 and stroke 1.
    val radius = size / 2f - 1f
    paint.style = Paint.Style.FILL
    paint.color = fillColor
    // Setting the color resets alpha to the color's own, which is then scaled. Example: an opaque
    // color with drawAlpha 128 gives alpha 128.
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = size * 0.025f
    paint.color = strokeColor
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
}

internal fun drawAudioButtonBase(canvas: Canvas, paint: Paint, drawAlpha: Int) {
    // Despite its name, this holds the shorter canvas side. Example: on 100×80, the circles get
    // radii 38.4, 32 and 30.4, with a stroke of 3.6.
    val radius = canvas.width.coerceAtMost(canvas.height).toFloat()
    val cx = canvas.width / 2f
    val cy = canvas.height / 2f
    paint.style = Paint.Style.FILL
    paint.color = 0x33A89BF5
    // Each color's own alpha is scaled by drawAlpha/255 after it is set.
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawCircle(cx, cy, radius * 0.48f, paint)
    paint.color = 0xFF8E7AF8.toInt()
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawCircle(cx, cy, radius * 0.40f, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = radius * 0.045f
    paint.color = 0xB3_FFFFFF.toInt()
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawCircle(cx, cy, radius * 0.38f, paint)
}

internal fun resolveSquareMediaSize(
    mediaRatio: Float,
    parentWidth: Int,
    parentHeight: Int
): Pair<Int, Int> {
    // Fits the media inside the parent while keeping its aspect ratio.
    val parentRatio = parentWidth.toFloat() / parentHeight.toFloat()
    // Example: a 1080×1920 parent (ratio 0.5625) with ratio 1.0 gives 1080×1080, and with ratio
    // 0.5 gives 960×1920.
    return if (parentRatio > mediaRatio) {
        Pair((parentHeight * mediaRatio).toInt(), parentHeight)
    } else {
        Pair(parentWidth, (parentWidth / mediaRatio).toInt())
    }
}

/**
 * Each helper sets one margin and returns the same params for chaining.
 */
internal fun ViewGroup.MarginLayoutParams.withTop(value: Int) = apply { topMargin = value }
internal fun ViewGroup.MarginLayoutParams.withLeft(value: Int) = apply { leftMargin = value }
internal fun FrameLayout.LayoutParams.withBottom(value: Int) = apply { bottomMargin = value }
internal fun FrameLayout.LayoutParams.withRight(value: Int) = apply { rightMargin = value }
