/*
 * Thin seek bar along the bottom of a video that shows the playback position and lets the user
 * drag to seek. setProgress stores the player's position and whether it is playing. While playing,
 * onDraw adds the real time elapsed since then and keeps requesting frames, so the bar moves
 * between updates. A touch that starts in the bottom TOUCH_HEIGHT_DP band begins a drag: every
 * ancestor is blocked from intercepting, onSeek receives the fraction on down, move and up, and
 * setProgress is ignored until the drag ends. Detaching or becoming invisible ends a drag without
 * calling onDragEnd.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

internal class NativeSquareVideoProgressBar(context: Context) : View(context) {
    /**
     * Receives the touched fraction of the width, from 0 to 1, not a time.
     */
    var onSeek: ((Float) -> Unit)? = null
    var onDragStart: (() -> Unit)? = null
    var onDragEnd: (() -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelRect = RectF()
    private var durationMs = 0L
    private var positionMs = 0L
    /**
     * Fraction of the width under the finger; it is drawn instead of the playback position while
     * dragging.
     */
    private var dragProgress = 0f
    private var smoothPositionMs = 0L
    private var smoothUpdatedAtMs = 0L
    private var isDragging = false
    /**
     * 播放中时，draw 用 elapsedRealtime 差插值出"此刻"的 position，
     * 并靠 [postInvalidateOnAnimation] 逐帧重画。
     */
    private var isProgressPlaying = false

    init {
        isClickable = true
    }

    fun setProgress(positionMs: Long, durationMs: Long, isPlaying: Boolean) {
        // 拖动中不接受外部进度覆盖。
        if (isDragging) {
            isProgressPlaying = false
            return
        }
        this.durationMs = durationMs.coerceAtLeast(0L)
        this.positionMs = positionMs.coerceIn(0L, this.durationMs.coerceAtLeast(positionMs))
        smoothPositionMs = this.positionMs
        smoothUpdatedAtMs = SystemClock.elapsedRealtime()
        isProgressPlaying = isPlaying && this.durationMs > 0L
        invalidate()
    }

    /** 显示位置 = 最近一次 setProgress 的值 + 此后经过的实时，封顶到时长。非播放返回原值。 */
    private fun resolveDisplayPositionMs(): Long {
        if (!isProgressPlaying || durationMs <= 0L) return positionMs
        val elapsed = SystemClock.elapsedRealtime() - smoothUpdatedAtMs
        return (smoothPositionMs + elapsed).coerceIn(0L, durationMs)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on a down outside the band declines the gesture, so this view receives
        // none of its later events. The check runs only on down, so a drag may move above the band
        // afterwards.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !canStartDrag(event.y)) return false
        val touchProgress = resolveTouchProgress(event.x)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // This blocks every ancestor, not only the direct parent, so no scrolling
                // container can take the gesture mid-drag.
                requestAllParentsDisallowIntercept(true)
                isDragging = true
                dragProgress = touchProgress
                onDragStart?.invoke()
                onSeek?.invoke(dragProgress)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging) return true
                dragProgress = touchProgress
                onSeek?.invoke(dragProgress)
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                if (!isDragging) return false
                dragProgress = touchProgress
                onSeek?.invoke(dragProgress)
                finishDragging()
                onDragEnd?.invoke()
            }
            MotionEvent.ACTION_CANCEL -> {
                if (!isDragging) return false
                finishDragging()
                onDragEnd?.invoke()
            }
            else -> return true
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        if (width <= 0f) return
        val displayPos = resolveDisplayPositionMs()
        // For example, a position of 30,000 ms out of 120,000 ms gives 0.25, so the filled part
        // covers a quarter of the width.
        val effectiveProgress = when {
            isDragging -> dragProgress
            durationMs <= 0L -> 0f
            else -> (displayPos.toFloat() / durationMs).coerceIn(0f, 1f)
        }
        // Dragging enlarges both track and thumb, and the track stays flush with the bottom edge.
        val trackHeight = dp(if (isDragging) 4f else 1.5f)
        val thumbSize = dp(if (isDragging) 12f else 5f)
        val y = height - trackHeight
        paint.color = 0x8C9E9E9E.toInt()
        canvas.drawRect(0f, y, width, height.toFloat(), paint)
        paint.color = 0x8C9E9E9E.toInt()
        canvas.drawRect(0f, y, width * effectiveProgress, height.toFloat(), paint)
        // Clamped so the thumb circle is never cut off at either end.
        val centerX = (width * effectiveProgress).coerceIn(thumbSize / 2f, width - thumbSize / 2f)
        canvas.drawCircle(centerX, y + trackHeight / 2f, thumbSize / 2f, paint)
        // 播放中不拖动时，每 VSync 重画一次推进进度条。非播放/拖动/暂停都静止不续帧。
        if (!isDragging && isProgressPlaying && effectiveProgress < 1f) {
            postInvalidateOnAnimation()
        }

        if (isDragging) drawTimeLabel(canvas, effectiveProgress)
    }

    private fun drawTimeLabel(canvas: Canvas, progress: Float) {
        // The time comes from the drag fraction; for example, 0.5 of 90,000 ms shows "0:45 /
        // 1:30".
        val text = "${formatTime((durationMs * progress).toLong())} / ${formatTime(durationMs)}"
        paint.textSize = dp(11f)
        paint.isFakeBoldText = true
        val textWidth = paint.measureText(text)
        val paddingX = dp(10f)
        val paddingY = dp(5f)
        val labelHeight = dp(22f)
        // The label sits above the track but never closer than 2 dp to the top on short views, and
        // its right edge is 14 dp from the view's right edge.
        val top = (height - dp(42f)).coerceAtLeast(dp(2f))
        labelRect.set(
            width - textWidth - paddingX * 2f - dp(14f),
            top,
            width.toFloat() - dp(14f),
            top + labelHeight,
        )
        paint.color = 0x0FFFFFFF
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(labelRect, dp(18f), dp(18f), paint)
        paint.color = 0x1AFFFFFF
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1f)
        canvas.drawRoundRect(labelRect, dp(18f), dp(18f), paint)
        // The style returns to FILL because onDraw sets only the color before drawing the track
        // and thumb with this shared paint.
        paint.style = Paint.Style.FILL
        paint.color = 0xFFFFFFFF.toInt()
        canvas.drawText(text, labelRect.left + paddingX, labelRect.top + paddingY + dp(11f), paint)
        paint.isFakeBoldText = false
    }

    private fun finishDragging() {
        isDragging = false
        requestAllParentsDisallowIntercept(false)
        invalidate()
    }

    /**
     * Ends a drag from outside the view without invoking onDragEnd; it does nothing when no drag
     * is in progress.
     */
    fun forceFinishDragging() {
        if (!isDragging) return
        finishDragging()
    }

    override fun onDetachedFromWindow() {
        forceFinishDragging()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != View.VISIBLE) {
            forceFinishDragging()
        }
    }

    private fun requestAllParentsDisallowIntercept(disallow: Boolean) {
        var parent = parent
        while (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow)
            // The walk ends at the first parent that is not a View, such as the view root.
            parent = (parent as? View)?.parent
        }
    }

    private fun canStartDrag(y: Float): Boolean {
        if (width <= 0 || durationMs <= 0L) return false
        val touchHeight = dp(TOUCH_HEIGHT_DP)
        return y >= height - touchHeight
    }

    private fun resolveTouchProgress(x: Float): Float {
        if (width <= 0 || durationMs <= 0L) return 0f
        return (x / width).coerceIn(0f, 1f)
    }

    private fun formatTime(valueMs: Long): String {
        // For example, 3,725,000 ms gives "1:02:05", while 65,000 ms gives "1:05" with no hour
        // field.
        val seconds = (valueMs / 1000L).coerceAtLeast(0L)
        val hours = seconds / 3600L
        val mins = seconds % 3600L / 60L
        val secs = seconds % 60L
        if (hours > 0L) {
            return "$hours:${mins.toString().padStart(2, '0')}:${secs.toString().padStart(2, '0')}"
        }
        return "$mins:${secs.toString().padStart(2, '0')}"
    }

    private fun dp(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    companion object {
        const val TOUCH_HEIGHT_DP = 24f
    }
}
