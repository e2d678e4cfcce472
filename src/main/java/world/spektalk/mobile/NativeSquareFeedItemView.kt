package world.spektalk.mobile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.text.BreakIterator
import kotlin.math.abs
import kotlin.math.max

/**
 * Every child view is created once as a field and reused for each post, so bind has to reset
 * explicitly any state left over from the previous post.
 */
internal class NativeSquareFeedItemView(context: Context) : FrameLayout(context) {
    /**
     * Receives command strings: imageTap, videoTap, audioTap, fullscreenTap, translateTap,
     * authorTap, topicTap:<index>, likeTap, commentTap, moreTap, publishTap, swipePrevTab and
     * swipeNextTab. Apart from the like animation, this view acts on none of them itself.
     */
    var onAction: ((String) -> Unit)? = null
    /**
     * Seek callbacks are forwarded from the progress bar: start when a drag begins, onVideoSeek
     * with each progress value as a Float, and end when the drag ends (wired in buildProgressBar).
     */
    var onVideoSeekStart: (() -> Unit)? = null
    var onVideoSeek: ((Float) -> Unit)? = null
    var onVideoSeekEnd: (() -> Unit)? = null

    private val galleryAdapter = NativeSquareGalleryAdapter()
    /**
     * System touch slop in pixels. A video tap tolerates movement of up to twice this value on
     * each axis.
     */
    private val videoTapSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Fed from the pager's inner touch listener. onDown returns true so the detector keeps
     * tracking the sequence, which lets it recognise a double tap; a double tap is reported as
     * imageTap.
     */
    private val galleryGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean = true

        override fun onDoubleTap(event: MotionEvent): Boolean {
            onAction?.invoke("imageTap")
            return true
        }
    })

    private val coverView = NativeSquareMediaCoverView(context)
    private val galleryPager = ViewPager2(context)
    private val galleryIndicator = LinearLayout(context)
    private val audioStage = FrameLayout(context)
    private val audioPanel = LinearLayout(context)
    private val audioStateIconView = ImageView(context)
    private val audioWaveView = NativeSquareAudioWaveView(context)
    private val audioDurationTextView = TextView(context)
    private val audioProgressView = NativeSquareAudioProgressView(context)
    private val audioPlayButtonView = ImageView(context)
    private val playView = ImageView(context)
    private val waitingTextView = TextView(context)
    private val fullscreenButton = LinearLayout(context)
    private val fullscreenTextView = TextView(context)
    private val progressBar = NativeSquareVideoProgressBar(context)
    private val authorAvatarView = ImageView(context)
    private val countryBadgeView = ImageView(context)
    private val authorTextView = TextView(context)
    private val timeTextView = TextView(context)
    private val descTextView = TextView(context)
    private val translateRow = LinearLayout(context)
    private val translateProgressView = NativeSquareTranslateLoadingView(context)
    private val translateTextView = TextView(context)
    private val tagScrollView = HorizontalScrollView(context)
    private val tagRow = LinearLayout(context)
    private val likeIconView = ImageView(context)
    private val likeBurstView = NativeSquareLikeBurstView(context)
    private val likeTextView = TextView(context)
    private val commentTextView = TextView(context)
    private val moreTextView = TextView(context)
    private val publishTextView = TextView(context)

    /**
     * Set on ACTION_DOWN when the touch lands inside the tag strip and cleared on UP or CANCEL.
     * While it is set, every event of the gesture is sent straight to the strip.
     */
    private var activeTagTouchTarget: View? = null
    /**
     * Created lazily by requireVideoView and removed by releaseVideoView. It stays null for
     * non-video posts until the host asks for a view.
     */
    private var videoView: NativeSquareAspectRatioTextureView? = null
    private var currentPost: NativeSquareFeedPost? = null
    private var likeAnimator: ValueAnimator? = null
    /**
     * These layout params are kept so the bottom margins can be changed later. They are null only
     * until the build methods in init assign them, and the update methods return early in that
     * case.
     */
    private var infoLayoutParams: FrameLayout.LayoutParams? = null
    private var progressLayoutParams: FrameLayout.LayoutParams? = null
    private var actionBarLayoutParams: FrameLayout.LayoutParams? = null
    private var galleryIndicatorLayoutParams: FrameLayout.LayoutParams? = null
    private var isDetailMode = false
    /**
     * Becomes true once the host reports a rendered frame. Until then the video alpha stays 0 and
     * the cover remains visible over it.
     */
    private var hasRenderedFirstFrame = false
    /**
     * True while the host says an overlay is on top of the video. The video is then INVISIBLE with
     * alpha 0, and the cover is shown.
     */
    private var isVideoCoveredByOverlay = false
    /**
     * Cleared by bind and flipped only through the description's action span, via
     * toggleDescExpanded.
     */
    private var isDescExpanded = false
    /**
     * Down position of the current gesture, in this view's coordinates, used to measure tab-swipe
     * deltas.
     */
    private var tabSwipeDownX = 0f
    private var tabSwipeDownY = 0f
    /**
     * Down position inside the gallery pager. It is compared on each MOVE to decide whether
     * ancestors may intercept.
     */
    private var galleryDownX = 0f
    private var galleryDownY = 0f
    /**
     * Down position and time of a possible video tap. UP is checked against these values for
     * distance and duration.
     */
    private var videoTapDownX = 0f
    private var videoTapDownY = 0f
    private var videoTapDownAt = 0L
    /**
     * Stays true only while the gesture can still count as a video tap. Movement, a tab swipe or a
     * cancel clears it.
     */
    private var isPotentialVideoTap = false
    /**
     * Per-gesture lock flags for tab swiping. At most one lock is taken per gesture, and UP or
     * CANCEL resets all of them.
     */
    private var hasTriggeredTabSwipe = false
    private var isTabSwipeLockedHorizontal = false
    private var isTabSwipeLockedVertical = false
    /**
     * True when the gesture started on the progress bar's touch strip. Such a gesture is treated
     * as a seek and never as a tab swipe.
     */
    private var isProgressDragGesture = false

    /**
     * Intrinsic video size in pixels, or 0 when not known yet. resolveVideoDisplayRect needs both
     * values to be positive.
     */
    private var videoContentWidth = 0
    private var videoContentHeight = 0
    /**
     * While the host reports page scrolling, the video progress bar is hidden.
     */
    private var isPageScrolling = false
    /**
     * Extra bottom space in dp. bottomInsetPx adds it to every bottom margin and to the fullscreen
     * button clamp.
     */
    private var bottomContentInsetDp = 0f

    val boundPostId: String?
        get() = currentPost?.id

    /**
     * Negative insets are clamped to 0, and changes smaller than half a dp are ignored, so small
     * jitter never requests layout. For example, going from 12.2 to 12.5 does nothing, while going
     * from 12 to 13 reapplies all four bottom margins.
     */
    fun setBottomContentInsetDp(insetDp: Float) {
        val nextInset = max(0f, insetDp)
        if (abs(bottomContentInsetDp - nextInset) < 0.5f) return
        bottomContentInsetDp = nextInset
        updateInfoBottomLayout()
        updateActionBarBottom()
        updateProgressBarBottom()
        updateGalleryIndicatorBottom()
    }

    /**
     * Detail mode raises the info block and the progress bar for video posts (44 dp instead of 28,
     * and 18 dp instead of 6). The time label reads this flag only in bind, so it follows the new
     * mode on the next bind.
     */
    fun setDetailMode(isDetail: Boolean) {
        if (isDetailMode == isDetail) return
        isDetailMode = isDetail
        updateInfoBottomLayout()
        updateProgressBarBottom()
    }

    /**
     * Only the progress bar reacts. It is hidden while the host reports scrolling and shown again
     * afterwards for video posts.
     */
    fun setPageScrolling(isScrolling: Boolean) {
        if (isPageScrolling == isScrolling) return
        isPageScrolling = isScrolling
        updateProgressVisibility()
    }

    /**
     * Order matters here. Tag-strip routing consumes the whole event and returns, so the swipe and
     * tap trackers never see tag-strip gestures. Otherwise both trackers only observe the event,
     * and normal dispatch to children continues.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (dispatchTagTouchEventIfNeeded(event)) return true
        trackHorizontalTabSwipe(event)
        trackVideoTap(event)
        return super.dispatchTouchEvent(event)
    }

    // Touches that start on the tag strip are routed straight to it for the whole gesture.
    private fun dispatchTagTouchEventIfNeeded(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            activeTagTouchTarget = if (isTagScrollArea(event.x, event.y)) tagScrollView else null
        }

        // When a gesture's DOWN fell outside the strip, every later event of that gesture falls
        // through to the normal path.
        val target = activeTagTouchTarget ?: return false
        val handled = dispatchTouchEventToDescendant(target, event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            activeTagTouchTarget = null
        }
        // Reports the event as handled whenever the strip is clickable, even if the strip declined
        // it. Returning true on DOWN makes this view the touch target, so the rest of the gesture
        // arrives here too.
        return handled || target.isClickable
    }

    /**
     * Copies the event and shifts it by the on-screen offset between this view and the target,
     * which turns local coordinates of this view into local coordinates of the target. For
     * example, with the target 40 px right of and 600 px below this view's origin, a touch at
     * (100, 650) becomes (60, 50). The copy is recycled and the caller's event is left untouched.
     */
    private fun dispatchTouchEventToDescendant(target: View, event: MotionEvent): Boolean {
        val androidEvent = MotionEvent.obtain(event)
        val parentLocation = IntArray(2)
        val targetLocation = IntArray(2)
        getLocationOnScreen(parentLocation)
        target.getLocationOnScreen(targetLocation)
        androidEvent.offsetLocation(
            (parentLocation[0] - targetLocation[0]).toFloat(),
            (parentLocation[1] - targetLocation[1]).toFloat()
        )
        val handled = target.dispatchTouchEvent(androidEvent)
        androidEvent.recycle()
        return handled
    }

    /**
     * Walks the chips from last to first and skips any that are hidden or almost fully
     * transparent. offsetDescendantRectToMyCoords carries each chip's drawing rect up through its
     * parents into this view's coordinates.
     */
    private fun findTagChipAt(x: Float, y: Float): View? {
        if (!tagRow.isShown) return null
        for (index in tagRow.childCount - 1 downTo 0) {
            val child = tagRow.getChildAt(index)
            if (!child.isShown || child.alpha <= 0.01f) continue
            val rect = Rect()
            child.getDrawingRect(rect)
            offsetDescendantRectToMyCoords(child, rect)
            if (rect.contains(x.toInt(), y.toInt())) return child
        }
        return null
    }

    /**
     * Public so the host can ask whether a point in this view's coordinates lies on the visible
     * tag strip. A hidden strip (no tags) never matches.
     */
    fun isTagScrollArea(x: Float, y: Float): Boolean {
        if (!tagScrollView.isShown) return false
        val rect = Rect()
        tagScrollView.getDrawingRect(rect)
        offsetDescendantRectToMyCoords(tagScrollView, rect)
        return rect.contains(x.toInt(), y.toInt())
    }

    /**
     * Multi-image galleries are skipped entirely, so horizontal drags there are left to the pager
     * and its own touch handler.
     */
    private fun trackHorizontalTabSwipe(event: MotionEvent) {
        val post = currentPost ?: return
        if (post.type == "gallery" && post.imageList.size > 1) {
            return
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tabSwipeDownX = event.x
                tabSwipeDownY = event.y
                hasTriggeredTabSwipe = false
                isTabSwipeLockedHorizontal = false
                isTabSwipeLockedVertical = false
                // A DOWN on the progress bar's touch strip marks the gesture as a seek. Any other
                // DOWN forces the bar to end a drag it may still consider active and releases the
                // ancestors.
                isProgressDragGesture = isPointInsideProgressDragArea(event.x, event.y)
                if (!isProgressDragGesture) {
                    finishProgressDragIfNeeded()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Once the gesture is decided (a seek, a vertical lock, or a swipe already fired),
                // later MOVEs are ignored. A single gesture therefore fires at most one tab
                // action.
                if (isProgressDragGesture || isTabSwipeLockedVertical || hasTriggeredTabSwipe) return
                val deltaX = event.x - tabSwipeDownX
                val deltaY = event.y - tabSwipeDownY
                // The horizontal lock needs at least 20 dp and |dx| > 1.15·|dy|. Taking it asks
                // the direct parent not to intercept for the rest of the gesture.
                if (!isTabSwipeLockedHorizontal && shouldLockHorizontalTabSwipe(deltaX, deltaY)) {
                    isTabSwipeLockedHorizontal = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                // The vertical lock is checked only while there is no horizontal lock, and it ends
                // tab tracking for the gesture. For example, dx = 10 dp and dy = 40 dp gives 40 ≥
                // 36 and 40 > 16, so the gesture locks vertical.
                if (!isTabSwipeLockedHorizontal && shouldLockVerticalTabSwipe(deltaX, deltaY)) {
                    isTabSwipeLockedVertical = true
                    return
                }
                if (!isTabSwipeLockedHorizontal) return
                // Firing needs at least 72 dp and |dx| > 1.25·|dy|. For example, dx = −80 dp and
                // dy = 30 dp gives 80 > 37.5, so swipeNextTab fires; a positive dx (finger moving
                // right) gives swipePrevTab.
                if (!shouldTriggerHorizontalTabSwipe(deltaX, deltaY)) return
                hasTriggeredTabSwipe = true
                // Clears any pending video tap. trackVideoTap runs after this method in
                // dispatchTouchEvent, so the same gesture cannot also produce videoTap.
                isPotentialVideoTap = false
                onAction?.invoke(if (deltaX > 0) "swipePrevTab" else "swipeNextTab")
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Every UP or CANCEL resets the locks and releases the parent's intercept, even
                // when nothing was locked.
                hasTriggeredTabSwipe = false
                isTabSwipeLockedHorizontal = false
                isTabSwipeLockedVertical = false
                isProgressDragGesture = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    /**
     * The three checks below compare pixel deltas against dp thresholds converted with the screen
     * density. Each one needs a minimum distance on its main axis and a ratio over the other axis.
     */
    private fun shouldLockHorizontalTabSwipe(deltaX: Float, deltaY: Float): Boolean {
        val absX = abs(deltaX)
        val absY = abs(deltaY)
        return absX >= dpFloat(TAB_SWIPE_HORIZONTAL_LOCK_DP) &&
            absX > absY * TAB_SWIPE_HORIZONTAL_LOCK_RATIO
    }

    private fun shouldLockVerticalTabSwipe(deltaX: Float, deltaY: Float): Boolean {
        val absX = abs(deltaX)
        val absY = abs(deltaY)
        return absY >= dpFloat(TAB_SWIPE_VERTICAL_LOCK_DP) &&
            absY > absX * TAB_SWIPE_VERTICAL_LOCK_RATIO
    }

    private fun shouldTriggerHorizontalTabSwipe(deltaX: Float, deltaY: Float): Boolean {
        val absX = abs(deltaX)
        val absY = abs(deltaY)
        return absX >= dpFloat(TAB_SWIPE_MIN_DISTANCE_DP) &&
            absX > absY * TAB_SWIPE_HORIZONTAL_RATIO
    }

    /**
     * Recognises a tap on the video picture from raw events. The DOWN must land in the tap area,
     * movement must stay within 2×slop, and the UP must come within 420 ms and still be inside the
     * area. For non-video posts the flag is kept false.
     */
    private fun trackVideoTap(event: MotionEvent) {
        if (currentPost?.type != "video") {
            isPotentialVideoTap = false
            return
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                videoTapDownX = event.x
                videoTapDownY = event.y
                videoTapDownAt = event.eventTime
                // The tap area leaves out any shown clickable child under the point, such as the
                // cover of a video post or the video view. Those views report videoTap through
                // handleVideoLayerClick instead.
                isPotentialVideoTap = isPointInsideVideoTapArea(event.x, event.y)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isPotentialVideoTap) return
                if (
                    abs(event.x - videoTapDownX) > videoTapSlop * 2 ||
                    abs(event.y - videoTapDownY) > videoTapSlop * 2
                ) {
                    isPotentialVideoTap = false
                }
            }
            MotionEvent.ACTION_UP -> {
                // Example with a 24 px slop: DOWN at (300, 500) at t = 1000 and UP at (330, 510)
                // at t = 1300 gives 30 ≤ 48, 10 ≤ 48 and 300 ≤ 420 ms, so videoTap fires.
                val isTap = isPotentialVideoTap &&
                    event.eventTime - videoTapDownAt <= VIDEO_TAP_MAX_DURATION_MS &&
                    abs(event.x - videoTapDownX) <= videoTapSlop * 2 &&
                    abs(event.y - videoTapDownY) <= videoTapSlop * 2 &&
                    isPointInsideVideoTapArea(event.x, event.y)
                isPotentialVideoTap = false
                if (isTap) onAction?.invoke("videoTap")
            }
            MotionEvent.ACTION_CANCEL -> isPotentialVideoTap = false
        }
    }

    /**
     * The fullscreen button's clamp depends on this view's height, so it is repositioned whenever
     * the size changes.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        updateFullscreenButtonPosition()
    }

    /**
     * The build order fixes the child drawing order, with later children on top: pager, cover,
     * indicator, play button, audio stage, two masks, fullscreen button, info block, action
     * column, progress bar. Elevation lifts the indicator above that order.
     */
    init {
        setBackgroundColor(Color.BLACK)
        buildMediaLayer()
        buildAudioStage()
        buildMasks()
        buildFullscreenButton()
        buildInfoArea()
        buildActionBar()
        buildProgressBar()
    }

    /**
     * Resets all per-post state before loading new content. It removes the previous video view,
     * clears the first-frame, overlay and expansion flags, and makes the cover opaque. currentPost
     * is assigned first because the progress visibility, info margin and static media visibility
     * all depend on the new post's type.
     */
    fun bind(post: NativeSquareFeedPost) {
        currentPost = post
        releaseVideoView()
        hasRenderedFirstFrame = false
        isVideoCoveredByOverlay = false
        isDescExpanded = false
        coverView.visibility = View.VISIBLE
        coverView.alpha = 1f
        playView.visibility = View.GONE
        waitingTextView.visibility = View.GONE
        audioStage.visibility = View.GONE
        audioProgressView.setProgress(0, 0, false)
        fullscreenButton.visibility = View.GONE
        updateProgressVisibility()
        progressBar.setProgress(0, 0, false)
        updateInfoBottomLayout()
        isProgressDragGesture = false
        // bindMedia then sets the media containers for this post type, overriding the defaults set
        // just above.
        bindMedia(post)

        loadImage(authorAvatarView, post.authorAvatar, circle = true)
        loadImage(countryBadgeView, post.countryIconUrl)
        countryBadgeView.visibility = if (post.countryIconUrl.isBlank()) View.GONE else View.VISIBLE
        authorTextView.text = post.authorName
        // A middle dot prefix joins the time to the author name. A blank time gives an empty
        // label.
        timeTextView.text = if (post.timeText.isBlank()) "" else "· ${post.timeText}"
        // The time is shown only in detail mode, and only when the post allows it.
        timeTextView.visibility = if (isDetailMode && post.showPostTime) View.VISIBLE else View.GONE
        moreTextView.text = post.moreText
        publishTextView.text = post.publishText
        fullscreenTextView.text = post.fullscreenText
        bindTagRow(post.tagList)
        bindTextState(post)
        bindActionState(post)
    }

    /**
     * Refreshes the translation row and the description without touching the media, so the host
     * can call it alone while a translation is in progress. isDescExpanded is kept, so an expanded
     * description stays expanded across refreshes.
     */
    fun bindTextState(post: NativeSquareFeedPost) {
        currentPost = post
        translateTextView.text = post.translateText
        // The translate row appears only when the post carries an original description.
        translateRow.visibility = if (post.originalDescText.isBlank()) View.GONE else View.VISIBLE
        translateProgressView.visibility = if (post.isTranslating) View.VISIBLE else View.GONE
        // The label is a dimmed white while translating and purple otherwise.
        translateTextView.setTextColor(if (post.isTranslating) 0x99FFFFFF.toInt() else TRANSLATE_PURPLE)
        updateDescText(post)
    }

    /**
     * Updates the like icon and the counts without playing the tap animation. The animation runs
     * only from the button's click listener.
     */
    fun bindActionState(post: NativeSquareFeedPost) {
        currentPost = post
        updateLikeIcon(post.isLiked)
        likeTextView.text = post.likeText
        commentTextView.text = post.commentText
    }

    /**
     * For non-video posts it only hides the video pieces and restores the static media. For video
     * posts the video view's visibility follows these cases: active and uncovered gives VISIBLE,
     * active and covered gives INVISIBLE, inactive with keepLastFrame and a rendered frame gives
     * VISIBLE, and anything else gives GONE.
     */
    fun setVideoActive(isActive: Boolean, keepLastFrame: Boolean = false) {
        if (currentPost?.type != "video") {
            videoView?.visibility = View.GONE
            playView.visibility = View.GONE
            waitingTextView.visibility = View.GONE
            restoreStaticMediaVisibility()
            return
        }

        if (!isActive) {
            // Deactivating without keepLastFrame forgets the rendered frame, so the cover returns
            // until the host reports a new first frame.
            if (!keepLastFrame) {
                hasRenderedFirstFrame = false
            }
            // Leaving the active state always clears the overlay flag.
            isVideoCoveredByOverlay = false
        }
        videoView?.visibility = when {
            isActive -> if (isVideoCoveredByOverlay) View.INVISIBLE else View.VISIBLE
            keepLastFrame && hasRenderedFirstFrame -> View.VISIBLE
            else -> View.GONE
        }
        // The video alpha and the cover work as a pair. The video is opaque and the cover gone
        // only when a frame exists, the item is active or keeping its frame, and no overlay is up;
        // otherwise the alpha is 0 and the cover is shown. For example, inactive with
        // keepLastFrame, a rendered frame and no overlay gives alpha 1 with the cover GONE.
        videoView?.alpha = if ((isActive || keepLastFrame) && hasRenderedFirstFrame && !isVideoCoveredByOverlay) 1f else 0f
        coverView.visibility = when {
            (isActive || keepLastFrame) && hasRenderedFirstFrame && !isVideoCoveredByOverlay -> View.GONE
            else -> View.VISIBLE
        }
        playView.visibility = View.GONE
        if (!isActive) {
            waitingTextView.visibility = View.GONE
        }
    }

    /**
     * Covering hides the video (INVISIBLE, alpha 0) and shows the cover. Uncovering shows the
     * video view again, but the cover drops only if a frame has already been rendered.
     */
    fun setVideoCoveredByOverlay(isCovered: Boolean) {
        if (currentPost?.type != "video") {
            restoreStaticMediaVisibility()
            return
        }
        isVideoCoveredByOverlay = isCovered
        videoView?.visibility = if (isCovered) View.INVISIBLE else View.VISIBLE
        videoView?.alpha = if (isCovered || !hasRenderedFirstFrame) 0f else 1f
        coverView.visibility = if (!isCovered && hasRenderedFirstFrame) View.GONE else View.VISIBLE
        playView.visibility = View.GONE
        if (isCovered) {
            waitingTextView.visibility = View.GONE
        }
    }

    /**
     * The play icon appears only when the video view is VISIBLE, playback is paused, and the pause
     * was manual. Any other combination hides it.
     */
    fun setVideoPlaying(isPlaying: Boolean, isManuallyPaused: Boolean) {
        val videoVisible = videoView?.visibility == View.VISIBLE
        playView.visibility = if (!videoVisible || isPlaying || !isManuallyPaused) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    fun setVideoWaiting(isWaiting: Boolean) {
        waitingTextView.visibility = View.GONE
    }

    /**
     * Called once the host's player has drawn a frame. If an overlay is up, the flag is still
     * stored, and a later setVideoCoveredByOverlay(false) reveals the video right away.
     */
    fun setVideoFirstFrameRendered() {
        if (currentPost?.type != "video") {
            restoreStaticMediaVisibility()
            return
        }
        hasRenderedFirstFrame = true
        videoView?.alpha = if (isVideoCoveredByOverlay) 0f else 1f
        coverView.visibility = if (isVideoCoveredByOverlay) View.VISIBLE else View.GONE
        waitingTextView.visibility = View.GONE
    }

    /**
     * True only when all five conditions hold: no overlay, a rendered frame, a VISIBLE video view,
     * a non-zero alpha and a cover that is not VISIBLE.
     */
    fun isVideoFrameVisible(): Boolean {
        return !isVideoCoveredByOverlay &&
            hasRenderedFirstFrame &&
            videoView?.visibility == View.VISIBLE &&
            (videoView?.alpha ?: 0f) > 0f &&
            coverView.visibility != View.VISIBLE
    }

    private fun updateInfoBottomLayout() {
        val params = infoLayoutParams ?: return
        params.bottomMargin = dp(resolveInfoBottomDp()) + bottomInsetPx()
        requestLayout()
    }

    /**
     * Video posts sit higher than other posts, and higher still in detail mode. For example, a
     * detail video gives 44 dp plus the inset.
     */
    private fun resolveInfoBottomDp(): Int {
        return when {
            isDetailMode && currentPost?.type == "video" -> DETAIL_VIDEO_INFO_BOTTOM_DP
            currentPost?.type == "video" -> VIDEO_INFO_BOTTOM_DP
            else -> INFO_BOTTOM_DP
        }
    }

    /**
     * The action column sits a fixed 128 dp above the inset.
     */
    private fun updateActionBarBottom() {
        val params = actionBarLayoutParams ?: return
        params.bottomMargin = dp(128) + bottomInsetPx()
        requestLayout()
    }

    private fun updateProgressBarBottom() {
        val params = progressLayoutParams ?: return
        params.bottomMargin = dp(resolveVideoProgressBottomDp()) + bottomInsetPx()
        requestLayout()
    }

    /**
     * Shown only for video posts while the page is not scrolling. bind, setPageScrolling and
     * nothing else call this.
     */
    private fun updateProgressVisibility() {
        progressBar.visibility = if (currentPost?.type == "video" && !isPageScrolling) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun resolveVideoProgressBottomDp(): Int {
        return if (isDetailMode) DETAIL_VIDEO_PROGRESS_BOTTOM_DP else VIDEO_PROGRESS_BOTTOM_DP
    }

    /**
     * The indicator sits a fixed 184 dp above the inset.
     */
    private fun updateGalleryIndicatorBottom() {
        val params = galleryIndicatorLayoutParams ?: return
        params.bottomMargin = dp(184) + bottomInsetPx()
        requestLayout()
    }

    /**
     * Stores the size for the display-rect math and resizes the cover to match. The fullscreen
     * button is shown only for landscape video (width > height and height > 0): 1920×1080 shows
     * it, while 1080×1920 or 0×0 hides it.
     */
    fun setVideoSize(width: Int, height: Int) {
        videoContentWidth = width
        videoContentHeight = height
        applyCoverMediaSize(width, height)
        videoView?.setVideoSize(width, height)
        fullscreenButton.visibility = if (currentPost?.type == "video" && width > height && height > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateFullscreenButtonPosition()
    }

    /**
     * Passes straight through to the progress bar.
     */
    fun setVideoProgress(currentMs: Long, durationMs: Long, isPlaying: Boolean) {
        progressBar.setProgress(currentMs, durationMs, isPlaying)
    }

    /**
     * Ignored for non-audio posts. Deactivating resets the icons, the panel background and the
     * progress to zero.
     */
    fun setAudioActive(isActive: Boolean) {
        if (currentPost?.type != "audio") return
        audioStage.visibility = View.VISIBLE
        if (!isActive) {
            setAudioPlaying(false, false)
            audioProgressView.setProgress(0, 0, false)
        }
    }

    /**
     * Each call swaps in new icon drawables and a panel background that matches the playing state.
     */
    fun setAudioPlaying(isPlaying: Boolean, isManuallyPaused: Boolean) {
        if (currentPost?.type != "audio") return
        audioStateIconView.setImageDrawable(
            if (isPlaying) NativeSquareAudioEqualizerIconDrawable() else NativeSquareAudioMicIconDrawable()
        )
        audioPlayButtonView.setImageDrawable(
            if (isPlaying) NativeSquareAudioPauseButtonDrawable() else NativeSquareAudioPlayButtonDrawable()
        )
        audioPanel.background = audioPanelBackground(isPlaying)
        // A manual pause only redraws the progress view at its current position.
        if (isManuallyPaused) {
            audioProgressView.invalidate()
        }
    }

    fun setAudioProgress(currentMs: Long, durationMs: Long, isPlaying: Boolean) {
        audioProgressView.setProgress(currentMs, durationMs, isPlaying)
    }

    fun attachedVideoView(): NativeSquareAspectRatioTextureView? = videoView

    /**
     * Index of the gallery page currently shown by the pager.
     */
    fun currentGalleryIndex(): Int = galleryPager.currentItem

    /**
     * Returns the existing view, or creates one that is hidden and transparent at child index 1.
     * That index puts it directly above the pager and below the cover, so the cover hides it until
     * the first-frame or active logic removes the cover.
     */
    fun requireVideoView(): NativeSquareAspectRatioTextureView {
        videoView?.let { return it }
        val next = NativeSquareAspectRatioTextureView(context).apply {
            isClickable = true
            setOnClickListener { handleVideoLayerClick() }
            visibility = View.GONE
            alpha = 0f
        }
        videoView = next
        addView(next, 1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        return next
    }

    /**
     * Does nothing when no video view exists. Otherwise it removes the view, clears the frame and
     * overlay flags, and lets restoreStaticMediaVisibility set the static media for the current
     * post.
     */
    fun releaseVideoView() {
        val current = videoView ?: return
        removeView(current)
        videoView = null
        hasRenderedFirstFrame = false
        isVideoCoveredByOverlay = false
        coverView.alpha = 1f
        playView.visibility = View.GONE
        waitingTextView.visibility = View.GONE
        restoreStaticMediaVisibility()
    }

    private fun buildMediaLayer() {
        galleryPager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        galleryPager.adapter = galleryAdapter
        // Keeps one page on each side of the current page alive.
        galleryPager.offscreenPageLimit = 1
        galleryPager.visibility = View.GONE
        // Deferred with post. attachGalleryTouchHandler returns early if the pager has no child
        // yet, and bindMedia repeats the call for every gallery post.
        galleryPager.post { attachGalleryTouchHandler() }
        galleryPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // The indicator is rebuilt on every page selection, using the adapter's current item
            // count.
            override fun onPageSelected(position: Int) {
                updateGalleryIndicator(position, galleryAdapter.itemCount)
            }
        })
        addView(galleryPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Cover clicks emit videoTap only for video posts, through handleVideoLayerClick.
        coverView.setOnClickListener { handleVideoLayerClick() }
        addView(coverView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        galleryIndicator.orientation = LinearLayout.HORIZONTAL
        galleryIndicator.gravity = Gravity.CENTER
        galleryIndicator.elevation = dpFloat(12f)
        galleryIndicator.translationZ = dpFloat(12f)
        galleryIndicator.visibility = View.GONE
        // Elevation and translationZ raise the indicator above children added after it, such as
        // the masks and the info block.
        galleryIndicatorLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dp(16), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            .apply { bottomMargin = dp(184) + bottomInsetPx() }
        addView(galleryIndicator, galleryIndicatorLayoutParams)

        playView.scaleType = ImageView.ScaleType.CENTER
        playView.background = circleBackground(0x3D000000, 0x24FFFFFF)
        playView.setImageDrawable(NativeSquarePlayIconDrawable())
        addView(playView, LayoutParams(dp(60), dp(60), Gravity.CENTER))

        waitingTextView.apply {
            visibility = View.GONE
        }
    }

    /**
     * Builds a 282×116 dp panel holding a row (state icon, wave, duration) and a 3 dp progress
     * line, with a 62 dp play button below it. The panel container is lifted 54 dp. It sends
     * audioTap for taps on the panel and on the button alike, since neither child sets its own
     * listener.
     */
    private fun buildAudioStage() {
        audioStage.visibility = View.GONE
        audioStage.background = NativeSquareAudioFxDrawable()
        addView(audioStage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val panelContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            translationY = -dpFloat(54f)
            setOnClickListener { onAction?.invoke("audioTap") }
        }

        audioPanel.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(16), dp(16), dp(14))
            background = audioPanelBackground(false)
        }

        // The icon row takes all the panel height left over after the progress line and its
        // margin.
        audioPanel.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                audioStateIconView.setImageDrawable(NativeSquareAudioMicIconDrawable())
                addView(audioStateIconView, LinearLayout.LayoutParams(dp(42), dp(42)))
                addView(
                    audioWaveView,
                    LinearLayout.LayoutParams(0, dp(42), 1f).apply {
                        leftMargin = dp(10)
                    }
                )
                audioDurationTextView.apply {
                    textSize = 13f
                    paint.isFakeBoldText = true
                    setTextColor(0xD1FFFFFF.toInt())
                }
                addView(audioDurationTextView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    leftMargin = dp(10)
                })
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )

        audioPanel.addView(
            audioProgressView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)).apply {
                topMargin = dp(12)
            }
        )

        panelContainer.addView(audioPanel, LinearLayout.LayoutParams(dp(282), dp(116)))
        audioPlayButtonView.setImageDrawable(NativeSquareAudioPlayButtonDrawable())
        panelContainer.addView(
            audioPlayButtonView,
            LinearLayout.LayoutParams(dp(62), dp(62)).apply { topMargin = dp(18) }
        )
        audioStage.addView(
            panelContainer,
            LayoutParams(dp(282), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START).apply {
                leftMargin = dp(16)
            }
        )
    }

    /**
     * The pill stays hidden until setVideoSize sees a landscape video.
     * updateFullscreenButtonPosition sets its top margin.
     */
    private fun buildFullscreenButton() {
        fullscreenButton.apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(14), dp(8), dp(14), dp(8))
            background = roundRectBackground(0x52000000, 0x2EFFFFFF, dpFloat(1f), dpFloat(18f))
            visibility = View.GONE
            setOnClickListener { onAction?.invoke("fullscreenTap") }
        }

        val iconView = ImageView(context).apply {
            setImageDrawable(NativeSquareFullscreenIconDrawable())
        }
        setTextStyle(fullscreenTextView, 13f, bold = true)
        fullscreenTextView.maxLines = 1
        fullscreenButton.addView(iconView, LinearLayout.LayoutParams(dp(18), dp(18)))
        fullscreenButton.addView(
            fullscreenTextView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dp(6)
            }
        )
        addView(fullscreenButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP))
    }

    /**
     * Video posts are left untouched because the video setters manage those views. Each other
     * branch shows one kind of static media and hides the others.
     */
    private fun restoreStaticMediaVisibility() {
        val post = currentPost
        if (post?.type == "gallery" && post.imageList.size > 1) {
            coverView.visibility = View.GONE
            audioStage.visibility = View.GONE
            galleryPager.visibility = View.VISIBLE
            showGalleryIndicator(galleryPager.currentItem, post.imageList.size)
        } else if (post?.type == "audio") {
            galleryPager.visibility = View.GONE
            galleryIndicator.visibility = View.GONE
            coverView.visibility = View.GONE
            audioStage.visibility = View.VISIBLE
        } else if (post?.type != "video") {
            galleryPager.visibility = View.GONE
            galleryIndicator.visibility = View.GONE
            audioStage.visibility = View.GONE
            coverView.visibility = View.VISIBLE
        }
    }

    /**
     * Places the button 18 dp below the video picture, clamped so it stays at least 120 dp plus
     * the inset above the bottom. Example at density 3 with a 1080×2000 view and 1920×1080 video:
     * the picture bottom is 1303, so the target top is 1357. The max top is 2000 − 120 − 360 =
     * 1520, so 1357 is kept.
     */
    private fun updateFullscreenButtonPosition() {
        val displayRect = resolveVideoDisplayRect() ?: return
        val buttonTop = displayRect.bottom.toInt()
        val buttonHeight = if (fullscreenButton.measuredHeight > 0) {
            fullscreenButton.measuredHeight
        } else {
            dp(40)
        }
        val maxTop = (height - buttonHeight - dp(120) - bottomInsetPx()).coerceAtLeast(0)
        val targetTop = (buttonTop + dp(18)).coerceIn(0, maxTop)
        // The cast holds because the button was added to this FrameLayout with FrameLayout params.
        val params = fullscreenButton.layoutParams as LayoutParams
        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        params.topMargin = targetTop
        params.bottomMargin = 0
        fullscreenButton.layoutParams = params
    }

    /**
     * Falls back to the cover's bounds when the video size is not yet known. With neither
     * available, no point counts as the tap area.
     */
    private fun isPointInsideVideoTapArea(x: Float, y: Float): Boolean {
        if (isPointInsideClickableOverlay(this, x, y)) return false
        val rect = resolveVideoDisplayRect() ?: fallbackVideoTapRect() ?: return false
        return rect.contains(x, y)
    }

    /**
     * Public so the host can tell whether a point, in this view's coordinates, would start a seek.
     */
    fun isVideoProgressDragArea(x: Float, y: Float): Boolean {
        return isPointInsideProgressDragArea(x, y)
    }

    /**
     * Only the bottom TOUCH_HEIGHT_DP strip of the bar counts, and a point over a tag chip never
     * does. progressBar.left and top are usable as offsets because the bar is a direct child of
     * this view.
     */
    private fun isPointInsideProgressDragArea(x: Float, y: Float): Boolean {
        if (currentPost?.type != "video" || !progressBar.isShown) return false
        if (findTagChipAt(x, y) != null) return false
        val progressWidth = progressBar.width
        val progressHeight = progressBar.height
        if (progressWidth <= 0 || progressHeight <= 0) return false

        val localX = x - progressBar.left
        val localY = y - progressBar.top
        if (localX < 0f || localX > progressBar.width) return false
        return localY >= progressBar.height - dpFloat(NativeSquareVideoProgressBar.TOUCH_HEIGHT_DP) &&
            localY <= progressBar.height
    }

    /**
     * Ends any drag the bar still holds and lets all ancestors intercept again.
     */
    private fun finishProgressDragIfNeeded() {
        progressBar.forceFinishDragging()
        requestProgressParentDisallowIntercept(false)
    }

    /**
     * Walks from the bar's parent up to the root, asking each ancestor in turn.
     */
    private fun requestProgressParentDisallowIntercept(disallow: Boolean) {
        var parentView = progressBar.parent
        while (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(disallow)
            parentView = (parentView as? View)?.parent
        }
    }

    private fun fallbackVideoTapRect(): RectF? {
        if (coverView.width <= 0 || coverView.height <= 0) return null
        return RectF(
            coverView.left.toFloat(),
            coverView.top.toFloat(),
            coverView.right.toFloat(),
            coverView.bottom.toFloat()
        )
    }

    /**
     * A recursive hit test done in each child's local coordinates, topmost child first. The first
     * shown, clickable view that contains the point gives true. The root view passed in is never
     * counted itself, only its descendants.
     */
    private fun isPointInsideClickableOverlay(view: View, localX: Float, localY: Float): Boolean {
        if (view !== this && view.isShown && view.isClickable) {
            return localX >= 0f && localX <= view.width && localY >= 0f && localY <= view.height
        }

        val group = view as? ViewGroup ?: return false
        for (index in group.childCount - 1 downTo 0) {
            val child = group.getChildAt(index)
            if (
                !child.isShown ||
                localX < child.left ||
                localX > child.right ||
                localY < child.top ||
                localY > child.bottom
            ) {
                continue
            }
            if (isPointInsideClickableOverlay(child, localX - child.left, localY - child.top)) {
                return true
            }
        }
        return false
    }

    /**
     * Computes a fit-center rectangle for the video inside this view. For example, 720×1280 video
     * (ratio 0.5625) in a 1080×1800 view (ratio 0.6): the view is relatively wider, so the height
     * is 1800, the width 1012.5, and left = 33.75.
     */
    private fun resolveVideoDisplayRect(): RectF? {
        if (videoContentWidth <= 0 || videoContentHeight <= 0 || width <= 0 || height <= 0) return null

        val videoRatio = videoContentWidth.toFloat() / videoContentHeight.toFloat()
        val containerRatio = width.toFloat() / height.toFloat()
        val drawWidth: Float
        val drawHeight: Float
        if (containerRatio > videoRatio) {
            drawHeight = height.toFloat()
            drawWidth = drawHeight * videoRatio
        } else {
            drawWidth = width.toFloat()
            drawHeight = drawWidth / videoRatio
        }
        val left = (width - drawWidth) / 2f
        val top = (height - drawHeight) / 2f
        return RectF(left, top, left + drawWidth, top + drawHeight)
    }

    /**
     * A 180 dp top gradient fades from dark to transparent, and a 380 dp bottom gradient darkens
     * toward the edge. Both draw above the media and below the text and buttons.
     */
    private fun buildMasks() {
        addView(
            View(context).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0xA6000000.toInt(), Color.TRANSPARENT)
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(180), Gravity.TOP)
        )

        addView(
            View(context).apply {
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        Color.TRANSPARENT,
                        0x22000000,
                        0x66000000,
                        0xB8000000.toInt(),
                        0xEE000000.toInt()
                    )
                )
            },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(380), Gravity.BOTTOM)
        )
    }

    private fun buildInfoArea() {
        val infoContent = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, dp(16), 0)
        }

        val headerRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        setTextStyle(authorTextView, 18f, bold = true)
        setTextStyle(timeTextView, 13f, bold = false)
        setTextStyle(descTextView, 14f, bold = false)
        // No line limit is set here. updateDescText sets the limits again each time the text
        // changes.
        descTextView.maxLines = Int.MAX_VALUE
        descTextView.ellipsize = null
        descTextView.setIncludeFontPadding(false)
        applyDescLineHeight()
        descTextView.highlightColor = Color.TRANSPARENT
        // LinkMovementMethod makes the ClickableSpan respond to taps and also lets the TextView
        // scroll when maxHeight clips an expanded description.
        descTextView.movementMethod = LinkMovementMethod.getInstance()
        descTextView.isVerticalScrollBarEnabled = false
        descTextView.overScrollMode = View.OVER_SCROLL_NEVER
        // While the description is expanded, touches on it stop every ancestor from intercepting,
        // so scrolling inside the text stays with the text. Returning false lets the TextView
        // still handle the event.
        descTextView.setOnTouchListener { _, event ->
            if (!isDescExpanded) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> requestDescParentDisallowIntercept(true)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> requestDescParentDisallowIntercept(false)
            }
            false
        }

        translateRow.orientation = LinearLayout.HORIZONTAL
        translateRow.gravity = Gravity.CENTER_VERTICAL
        translateRow.setOnClickListener { onAction?.invoke("translateTap") }
        translateProgressView.visibility = View.GONE
        setTextStyle(translateTextView, 12f, bold = true)
        translateTextView.setTextColor(TRANSLATE_PURPLE)

        tagScrollView.apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            isFillViewport = false
        }
        tagRow.orientation = LinearLayout.HORIZONTAL
        tagRow.gravity = Gravity.CENTER_VERTICAL
        tagScrollView.addView(tagRow, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // The header row and the avatar in the action column both send authorTap.
        headerRow.setOnClickListener { onAction?.invoke("authorTap") }
        headerRow.addView(authorTextView)
        headerRow.addView(timeTextView)
        translateRow.addView(
            translateProgressView,
            LinearLayout.LayoutParams(dp(10), dp(10)).apply { rightMargin = dp(4) }
        )
        translateRow.addView(translateTextView)

        // The 80 dp right margin keeps the header and description clear of the 64 dp action column
        // and its 10 dp margin.
        infoContent.addView(
            headerRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(80) }
        )
        infoContent.addView(
            descTextView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
                rightMargin = dp(80)
            }
        )
        infoContent.addView(
            translateRow,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6) }
        )
        infoContent.addView(
            tagScrollView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) }
        )

        // The whole info block is anchored to the bottom edge. Its margin is updated by
        // updateInfoBottomLayout.
        infoLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            bottomMargin = dp(resolveInfoBottomDp()) + bottomInsetPx()
        }
        addView(infoContent, infoLayoutParams)
    }

    /**
     * The chips are rebuilt for each bind, and the strip scrolls back to the start. An empty list
     * hides the strip, which also makes isTagScrollArea false, so no touches are routed to it.
     */
    private fun bindTagRow(tagList: List<String>) {
        tagRow.removeAllViews()
        tagScrollView.scrollTo(0, 0)
        tagScrollView.visibility = if (tagList.isEmpty()) View.GONE else View.VISIBLE
        tagRow.visibility = if (tagList.isEmpty()) View.GONE else View.VISIBLE
        tagList.forEachIndexed { index, tag ->
            tagRow.addView(
                buildTagChip(tag, index),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(24)).apply {
                    // Chips are spaced 7 dp apart, with no margin after the last one.
                    rightMargin = if (index == tagList.lastIndex) 0 else dp(7)
                }
            )
        }
    }

    /**
     * The index in topicTap:<index> is the tag's position in the list passed to bindTagRow.
     */
    private fun buildTagChip(tag: String, index: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(10), 0, dp(10), 0)
            background = roundRectBackground(0x0FFFFFFF, 0x1AFFFFFF, dpFloat(1f), dpFloat(18f))
            setOnClickListener { onAction?.invoke("topicTap:$index") }
            addView(
                TextView(context).apply {
                    text = "# "
                    setTagTextStyle(this, TRANSLATE_PURPLE)
                }
            )
            addView(
                TextView(context).apply {
                    text = tag
                    maxLines = 1
                    ellipsize = null
                    setTagTextStyle(this, Color.WHITE)
                }
            )
        }
    }

    private fun buildActionBar() {
        val actionBar = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }

        actionBar.addView(
            FrameLayout(context).apply {
                clipChildren = false
                clipToPadding = false
                // The outline clips the avatar to a circle, and the foreground draws the 2.2 dp
                // ring over the image.
                val avatarContainer = FrameLayout(context).apply {
                    background = circleBackground(0x00000000, 0x00000000, 0f)
                    foreground = circleBackground(0x00000000, 0xFF8E7AF8.toInt(), dpFloat(2.2f))
                    elevation = dpFloat(2f)
                    outlineProvider = ViewOutlineProvider.BACKGROUND
                    clipToOutline = true

                    authorAvatarView.scaleType = ImageView.ScaleType.CENTER_CROP
                    countryBadgeView.scaleType = ImageView.ScaleType.CENTER_CROP
                    countryBadgeView.background = roundRectBackground(0x00000000, 0x00000000, 0f, dpFloat(3f))
                    countryBadgeView.foreground = roundRectBackground(0x00000000, Color.WHITE, dpFloat(1f), dpFloat(3f))
                    countryBadgeView.outlineProvider = ViewOutlineProvider.BACKGROUND
                    countryBadgeView.clipToOutline = true
                    countryBadgeView.elevation = dpFloat(8f)
                    countryBadgeView.translationZ = dpFloat(8f)
                    addView(authorAvatarView, LayoutParams(dp(50), dp(50), Gravity.CENTER))
                }
                addView(avatarContainer, LayoutParams(dp(50), dp(50), Gravity.TOP or Gravity.START))
                // The badge is a sibling of the clipped container, so it is not clipped to the
                // circle. bringToFront and its elevation keep it above the avatar.
                addView(countryBadgeView, countryBadgeLayoutParams())
                countryBadgeView.bringToFront()
                setOnClickListener { onAction?.invoke("authorTap") }
            },
            LinearLayout.LayoutParams(dp(54), dp(53))
        )
        actionBar.addView(
            actionButton("heart", likeTextView, "likeTap"),
            LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        actionBar.addView(
            actionButton("comment", commentTextView, "commentTap"),
            LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        actionBar.addView(
            actionButton("more", moreTextView, "moreTap"),
            LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        actionBar.addView(
            actionButton("publish", publishTextView, "publishTap"),
            LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // The column is pinned to the bottom-right corner, 10 dp from the right edge.
        actionBarLayoutParams = LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
            bottomMargin = dp(128) + bottomInsetPx()
            rightMargin = dp(10)
        }
        addView(actionBar, actionBarLayoutParams)
    }

    /**
     * The description has three states. A short text (at most 58 user-visible characters) is shown
     * whole with no limits. An expanded text gets a collapse action and a 136 dp height cap, and
     * scrolls. A collapsed text gets 3 lines ending in an ellipsis plus an expand action. The
     * threshold counts characters, not lines, so a text of 58 or fewer characters never collapses,
     * however many line breaks it has.
     */
    private fun updateDescText(post: NativeSquareFeedPost) {
        val descText = post.descText
        val overflowDetected = countVisibleCharacters(descText) > DESC_COLLAPSE_THRESHOLD
        // The line spacing is applied again because it is derived from the current paint metrics.
        applyDescLineHeight()

        if (!overflowDetected) {
            descTextView.scrollTo(0, 0)
            descTextView.text = descText
            descTextView.maxLines = Int.MAX_VALUE
            descTextView.maxHeight = Int.MAX_VALUE
            descTextView.ellipsize = null
            return
        }

        descTextView.ellipsize = null
        if (isDescExpanded) {
            descTextView.scrollTo(0, 0)
            descTextView.maxLines = Int.MAX_VALUE
            descTextView.maxHeight = dp(DESC_EXPANDED_MAX_HEIGHT_DP)
            // The trailing space separates the body from the action text.
            descTextView.text = buildDescSpan("$descText ", post.collapseText, false)
            return
        }

        descTextView.scrollTo(0, 0)
        descTextView.maxLines = DESC_COLLAPSED_MAX_LINES
        descTextView.maxHeight = Int.MAX_VALUE
        val collapsedText = buildCollapsedDescText(
            descText = descText,
            maxWidth = resolveDescTextWidth(),
            actionText = post.expandText
        )
        descTextView.text = buildDescSpan("$collapsedText... ", post.expandText, true)
    }

    private fun toggleDescExpanded() {
        val post = currentPost ?: return
        if (countVisibleCharacters(post.descText) <= DESC_COLLAPSE_THRESHOLD) return
        isDescExpanded = !isDescExpanded
        updateDescText(post)
    }

    /**
     * The action text is drawn purple, bold, at 13 dp and without underline. Its click toggles
     * only when the current state differs from expandOnTap, so tapping the expand action while
     * expanded does nothing.
     */
    private fun buildDescSpan(bodyText: String, actionText: String, expandOnTap: Boolean): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        builder.append(bodyText)
        val actionStart = builder.length
        builder.append(actionText)
        val actionEnd = builder.length
        // Exclusive at both ends, so text inserted at either edge does not pick up the action
        // styling.
        builder.setSpan(ForegroundColorSpan(TRANSLATE_PURPLE), actionStart, actionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(AbsoluteSizeSpan(13, true), actionStart, actionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.BOLD), actionStart, actionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (isDescExpanded != expandOnTap) {
                    toggleDescExpanded()
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = TRANSLATE_PURPLE
                ds.isUnderlineText = false
            }
        }, actionStart, actionEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    // Binary search for the longest prefix that still fits the collapsed lines together with the action text.
    private fun buildCollapsedDescText(descText: String, maxWidth: Int, actionText: String): String {
        // With no usable width the full text is returned, and maxLines 3 cuts it off instead.
        if (maxWidth <= 0) return descText
        // The search counts user-visible characters, so a multi-code-unit emoji is never split in
        // half.
        val chars = splitVisibleCharacters(descText)
        var left = 0
        var right = chars.size
        // The result stays the full text only if even the empty prefix, with its ellipsis and
        // action, does not fit in 3 lines.
        var best = descText
        while (left <= right) {
            // Example with 100 characters: try 50 (fits, so search 51..100), try 75 (fails, so
            // search 51..74), and so on until the range is empty.
            val mid = (left + right) / 2
            val candidate = chars.take(mid).joinToString(separator = "")
            if (fitsCollapsedDesc(candidate, actionText, maxWidth)) {
                best = candidate
                left = mid + 1
            } else {
                right = mid - 1
            }
        }
        return best
    }

    /**
     * Measures with the description's own paint, line spacing and the same span built for display,
     * so the fit matches what the TextView will draw.
     */
    private fun fitsCollapsedDesc(candidate: String, actionText: String, maxWidth: Int): Boolean {
        val text = buildDescSpan("$candidate... ", actionText, true)
        val layout = StaticLayout(
            text,
            descTextView.paint,
            maxWidth,
            Layout.Alignment.ALIGN_NORMAL,
            1f,
            descLineSpacingExtra(),
            false
        )
        return layout.lineCount <= DESC_COLLAPSED_MAX_LINES
    }

    private fun applyDescLineHeight() {
        descTextView.setLineSpacing(descLineSpacingExtra(), 1f)
    }

    /**
     * Extra spacing needed to reach an 18 sp line height. For example, with a scaledDensity of 3
     * the target is 54 px; if descent − ascent is 44 px, the extra is 10 px. The result is never
     * negative.
     */
    private fun descLineSpacingExtra(): Float {
        val metrics = descTextView.paint.fontMetrics
        val natural = metrics.descent - metrics.ascent
        return (spFloat(DESC_LINE_HEIGHT_SP) - natural).coerceAtLeast(0f)
    }

    /**
     * Walks from the description's parent up to the root, asking each ancestor in turn.
     */
    private fun requestDescParentDisallowIntercept(disallow: Boolean) {
        var parentView = descTextView.parent
        while (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(disallow)
            parentView = (parentView as? View)?.parent
        }
    }

    /**
     * Before the description has been laid out, the width is estimated from this view's width or
     * the screen width. For example, 1080 px at density 3 gives 1080 − 48 − 288 = 744, with a
     * floor of 80 dp (240 px).
     */
    private fun resolveDescTextWidth(): Int {
        val contentWidth = descTextView.width - descTextView.paddingLeft - descTextView.paddingRight
        if (contentWidth > 0) return contentWidth
        val rowWidth = width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        return (rowWidth - dp(16) - dp(96)).coerceAtLeast(dp(80))
    }

    private fun countVisibleCharacters(text: String): Int {
        return splitVisibleCharacters(text).size
    }

    /**
     * BreakIterator's character instance splits on user-perceived character boundaries. An empty
     * string gives an empty list.
     */
    private fun splitVisibleCharacters(text: String): List<String> {
        if (text.isEmpty()) return emptyList()
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        val parts = mutableListOf<String>()
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            parts.add(text.substring(start, end))
            start = end
            end = iterator.next()
        }
        return parts
    }

    /**
     * A drag on the bar stops every ancestor from intercepting until the drag ends, so the feed
     * cannot take over the gesture during a seek.
     */
    private fun buildProgressBar() {
        progressBar.visibility = View.GONE
        progressBar.onDragStart = {
            requestProgressParentDisallowIntercept(true)
            onVideoSeekStart?.invoke()
        }
        progressBar.onSeek = { progress -> onVideoSeek?.invoke(progress.toFloat()) }
        progressBar.onDragEnd = {
            requestProgressParentDisallowIntercept(false)
            onVideoSeekEnd?.invoke()
        }
        progressLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM).apply {
            bottomMargin = dp(resolveVideoProgressBottomDp()) + bottomInsetPx()
        }
        addView(progressBar, progressLayoutParams)
    }

    private fun handleVideoLayerClick() {
        if (currentPost?.type == "video") onAction?.invoke("videoTap")
    }

    /**
     * There are three branches: multi-image gallery, audio, and everything else (a single image or
     * a video cover). Each branch sets every media container it does not use to hidden.
     */
    private fun bindMedia(post: NativeSquareFeedPost) {
        if (post.type == "gallery" && post.imageList.size > 1) {
            coverView.visibility = View.GONE
            galleryPager.visibility = View.VISIBLE
            galleryAdapter.submit(post.imageList)
            // Goes back to the first page without animation.
            if (galleryPager.currentItem != 0) {
                galleryPager.setCurrentItem(0, false)
            }
            // The touch handler is attached again for each gallery bind, after the pager has had a
            // chance to lay out.
            galleryPager.post { attachGalleryTouchHandler() }
            showGalleryIndicator(0, post.imageList.size)
            return
        }

        if (post.type == "audio") {
            galleryPager.visibility = View.GONE
            galleryAdapter.submit(emptyList())
            galleryIndicator.visibility = View.GONE
            coverView.visibility = View.GONE
            audioStage.visibility = View.VISIBLE
            // A blank duration is shown as "0:00".
            audioDurationTextView.text = post.audioDuration.ifBlank { "0:00" }
            setAudioPlaying(false, false)
            return
        }

        galleryPager.visibility = View.GONE
        galleryAdapter.submit(emptyList())
        galleryIndicator.visibility = View.GONE
        audioStage.visibility = View.GONE
        coverView.visibility = View.VISIBLE
        coverView.isClickable = post.type == "video"
        coverView.setMatchVideoDisplayPolicy(post.type == "video")
        // The sizes are cleared until setVideoSize or the loaded cover image reports one. Until
        // then there is no display rect, and the tap area uses the cover's bounds.
        videoContentWidth = 0
        videoContentHeight = 0
        coverView.setMediaSize(0, 0)
        coverView.scaleType = ImageView.ScaleType.FIT_CENTER
        loadCoverImage(post.coverImage, matchVideoDisplayPolicy = post.type == "video")
    }

    /**
     * Listens on the pager's inner child and returns false, so the pager still handles the drag.
     * DOWN claims the gesture from all ancestors. MOVE keeps the claim only while the drag is at
     * least as horizontal as it is vertical: dx 30 with dy 10 keeps it, dx 5 with dy 40 releases
     * it.
     */
    private fun attachGalleryTouchHandler() {
        val pagerRecyclerView = galleryPager.getChildAt(0) ?: return
        pagerRecyclerView.setOnTouchListener { _, event ->
            galleryGestureDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    galleryDownX = event.x
                    galleryDownY = event.y
                    requestGalleryParentDisallowIntercept(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = abs(event.x - galleryDownX)
                    val deltaY = abs(event.y - galleryDownY)
                    requestGalleryParentDisallowIntercept(deltaX >= deltaY)
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> requestGalleryParentDisallowIntercept(false)
            }
            false
        }
    }

    /**
     * Walks from this view's parent up to the root, then also asks the pager's direct parent (this
     * view).
     */
    private fun requestGalleryParentDisallowIntercept(disallow: Boolean) {
        var parentView = parent
        while (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(disallow)
            parentView = (parentView as? View)?.parent
        }
        galleryPager.parent?.requestDisallowInterceptTouchEvent(disallow)
    }

    /**
     * Draws the indicator immediately, then again on the next message loop pass using the pager's
     * current page clamped to 0 through totalCount − 1. The indicator then matches whichever page
     * the pager reports by that time.
     */
    private fun showGalleryIndicator(currentIndex: Int, totalCount: Int) {
        updateGalleryIndicator(currentIndex, totalCount)
        galleryIndicator.bringToFront()
        galleryIndicator.invalidate()
        galleryIndicator.post {
            updateGalleryIndicator(galleryPager.currentItem.coerceIn(0, (totalCount - 1).coerceAtLeast(0)), totalCount)
            galleryIndicator.bringToFront()
            galleryIndicator.invalidate()
        }
    }

    /**
     * Rebuilt from scratch on each call. The active page gets a 24×4 dp pill and the others 8×4 dp
     * dots, spaced 5 dp apart. One image or none hides the indicator.
     */
    private fun updateGalleryIndicator(currentIndex: Int, totalCount: Int) {
        if (totalCount <= 1) {
            galleryIndicator.visibility = View.GONE
            return
        }
        galleryIndicator.visibility = View.VISIBLE
        galleryIndicator.removeAllViews()
        repeat(totalCount) { index ->
            val isActive = index == currentIndex
            galleryIndicator.addView(
                View(context).apply {
                    background = roundRectBackground(
                        fillColor = if (isActive) 0xEBFFFFFF.toInt() else 0x5CFFFFFF,
                        strokeColor = 0x00000000,
                        strokeWidth = 0f,
                        radius = dpFloat(2f)
                    )
                },
                LinearLayout.LayoutParams(if (isActive) dp(24) else dp(8), dp(4)).apply {
                    rightMargin = if (index == totalCount - 1) 0 else dp(5)
                }
            )
        }
    }

    /**
     * A like tap plays the animation before the command is sent, with the burst only when the post
     * is not already liked. Only the like button reuses a field for its icon; the other buttons
     * get a new ImageView.
     */
    private fun actionButton(iconType: String, labelView: TextView, actionName: String): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, 0)
            setOnClickListener {
                if (actionName == "likeTap") {
                    val shouldLike = currentPost?.isLiked != true
                    playLikeTapAnimation(shouldLike)
                }
                onAction?.invoke(actionName)
            }
            val actionIconView = if (actionName == "likeTap") likeIconView else ImageView(context)
            actionIconView.apply {
                scaleType = ImageView.ScaleType.CENTER
                // The comment icon is drawn as an outline and the other icons filled.
                // updateLikeIcon replaces the heart whenever the action state is bound.
                setImageDrawable(NativeSquareActionIconDrawable(iconType, filled = iconType != "comment", strokeWidth = dpFloat(2.4f)))
            }
            setTextStyle(labelView, 11f, bold = true)
            labelView.gravity = Gravity.CENTER
            if (actionName == "likeTap") {
                addView(
                    FrameLayout(context).apply {
                        addView(likeBurstView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
                        addView(actionIconView, LayoutParams(dp(46), dp(38), Gravity.CENTER))
                    },
                    LinearLayout.LayoutParams(dp(46), dp(38))
                )
            } else {
                addView(actionIconView, LinearLayout.LayoutParams(dp(46), dp(38)))
            }
            addView(labelView, LinearLayout.LayoutParams(dp(64), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun updateLikeIcon(isLiked: Boolean) {
        val iconColor = if (isLiked) LIKE_RED else Color.WHITE
        likeIconView.setImageDrawable(NativeSquareActionIconDrawable("heart", filled = isLiked, iconColor = iconColor, strokeWidth = dpFloat(2.4f)))
    }

    /**
     * Cancelling the previous animator triggers its cancel listener, which resets the transform
     * before the new run starts.
     */
    private fun playLikeTapAnimation(shouldShowBurst: Boolean) {
        likeAnimator?.cancel()
        if (shouldShowBurst) {
            likeBurstView.startBurst(LIKE_RED)
        }
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 520L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // Example: progress 0.15 is halfway to the 0.30 stop, so scale = 1 + 0.34 × 0.5 =
                // 1.17. The scale reaches 0.92 at 0.58 and returns to 1 at the end.
                val scale = tweenSequence(progress, 1f, 1.34f, 0.92f, 1f, 0.30f, 0.58f)
                val rotation = tweenSequence(progress, 0f, -9.2f, 5.2f, 0f, 0.28f, 0.62f)
                likeIconView.scaleX = scale
                likeIconView.scaleY = scale
                likeIconView.rotation = rotation
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    resetLikeIconTransform()
                }

                override fun onAnimationCancel(animation: Animator) {
                    resetLikeIconTransform()
                }
            })
        }
        animator.start()
        likeAnimator = animator
    }

    private fun resetLikeIconTransform() {
        likeIconView.scaleX = 1f
        likeIconView.scaleY = 1f
        likeIconView.rotation = 0f
    }

    /**
     * A blank URL clears the image. The request is tied to the application context, so it is not
     * bound to any activity lifecycle.
     */
    private fun loadImage(target: ImageView, url: String, circle: Boolean = false) {
        if (url.isBlank()) {
            target.setImageDrawable(null)
            return
        }
        val request = Glide.with(target.context.applicationContext)
            .load(url)
            .dontAnimate()
        if (circle) {
            request.circleCrop().into(target)
        } else {
            request.into(target)
        }
    }

    private fun loadCoverImage(url: String, matchVideoDisplayPolicy: Boolean) {
        if (url.isBlank()) {
            coverView.setImageDrawable(null)
            return
        }
        Glide.with(coverView.context.applicationContext)
            .load(url)
            .dontAnimate()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean = false

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // For video covers, the decoded image's own size sizes the cover. That call is
                    // posted so it runs after Glide's callback returns, and returning false lets
                    // Glide still set the image.
                    if (matchVideoDisplayPolicy) {
                        val intrinsicWidth = resource?.intrinsicWidth ?: 0
                        val intrinsicHeight = resource?.intrinsicHeight ?: 0
                        post { applyCoverMediaSize(intrinsicWidth, intrinsicHeight) }
                    }
                    return false
                }
            })
            .into(coverView)
    }

    /**
     * Sizes of 0 or less are ignored. bindMedia resets the cover to 0×0 and FIT_CENTER, and this
     * method switches it to FIT_XY once a real size is known.
     */
    internal fun applyCoverMediaSize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        coverView.setMediaSize(width, height)
        coverView.scaleType = ImageView.ScaleType.FIT_XY
    }

    private fun countryBadgeLayoutParams(): FrameLayout.LayoutParams {
        return FrameLayout.LayoutParams(dp(20), dp(14), Gravity.BOTTOM or Gravity.END).apply {
            rightMargin = dp(4)
        }
    }

    /**
     * Single line with an end ellipsis. updateDescText lifts the line limit for the description.
     */
    private fun setTextStyle(textView: TextView, size: Float, bold: Boolean) {
        textView.textSize = size
        textView.setTextColor(Color.WHITE)
        textView.maxLines = 1
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setShadowLayer(8f, 0f, 2f, 0x80000000.toInt())
        if (bold) textView.paint.isFakeBoldText = true
    }

    private fun setTagTextStyle(textView: TextView, color: Int) {
        textView.textSize = 11f
        textView.setTextColor(color)
        textView.setIncludeFontPadding(false)
        textView.paint.isFakeBoldText = true
        textView.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
    }

    /**
     * The stroke width is truncated to whole pixels; for example, 1 dp at density 1.5 gives a 1 px
     * stroke.
     */
    private fun circleBackground(fillColor: Int, strokeColor: Int, strokeWidth: Float = dpFloat(1f)): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(fillColor)
            setStroke(strokeWidth.toInt(), strokeColor)
        }
    }

    private fun roundRectBackground(fillColor: Int, strokeColor: Int, strokeWidth: Float, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(fillColor)
            setStroke(strokeWidth.toInt(), strokeColor)
        }
    }

    private fun audioPanelBackground(isPlaying: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpFloat(20f)
            setColor(if (isPlaying) 0x3D7C67F6 else 0x24000000)
            setStroke(dpFloat(1f).toInt(), if (isPlaying) 0x75A89BF5 else 0x29FFFFFF)
        }
    }

    /**
     * Truncates toward zero: dp(5) at density 1.5 is 7 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun dpFloat(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    private fun bottomInsetPx(): Int {
        return dpFloat(bottomContentInsetDp).toInt()
    }

    private fun spFloat(value: Float): Float {
        return value * resources.displayMetrics.scaledDensity
    }

    // Piecewise linear interpolation: from -> peak -> settle -> final, split at firstStop and secondStop.
    private fun tweenSequence(
        progress: Float,
        from: Float,
        peak: Float,
        settle: Float,
        final: Float,
        firstStop: Float,
        secondStop: Float
    ): Float {
        // Example: scale with stops 0.30 and 0.58 at progress 0.44 is in the second segment at
        // (0.14 / 0.28) = 0.5, giving 1.34 + (0.92 − 1.34) × 0.5 = 1.13.
        return when {
            progress <= firstStop -> from + (peak - from) * (progress / firstStop)
            progress <= secondStop -> peak + (settle - peak) * ((progress - firstStop) / (secondStop - firstStop))
            else -> settle + (final - settle) * ((progress - secondStop) / (1f - secondStop))
        }
    }

    /**
     * Suffixes give the units: DP in dp, SP in sp, MS in milliseconds; RATIO values are axis
     * ratios. The colors are ARGB values.
     */
    private companion object {
        const val TRANSLATE_PURPLE = 0xFFA89BF5.toInt()
        const val LIKE_RED = 0xFFFF4F6D.toInt()
        const val DESC_COLLAPSED_MAX_LINES = 3
        /**
         * Counted in user-visible characters, not in lines or UTF-16 units.
         */
        const val DESC_COLLAPSE_THRESHOLD = 58
        const val DESC_EXPANDED_MAX_HEIGHT_DP = 136
        const val DESC_LINE_HEIGHT_SP = 18f
        const val VIDEO_PROGRESS_BOTTOM_DP = 6
        const val DETAIL_VIDEO_PROGRESS_BOTTOM_DP = 18
        const val INFO_BOTTOM_DP = 8
        const val VIDEO_INFO_BOTTOM_DP = 28
        const val DETAIL_VIDEO_INFO_BOTTOM_DP = 44
        const val TAB_SWIPE_MIN_DISTANCE_DP = 72f
        const val TAB_SWIPE_VERTICAL_LOCK_DP = 36f
        const val TAB_SWIPE_HORIZONTAL_LOCK_DP = 20f
        const val TAB_SWIPE_HORIZONTAL_RATIO = 1.25f
        const val TAB_SWIPE_HORIZONTAL_LOCK_RATIO = 1.15f
        const val TAB_SWIPE_VERTICAL_LOCK_RATIO = 1.6f
        const val VIDEO_TAP_MAX_DURATION_MS = 420L
    }
}
