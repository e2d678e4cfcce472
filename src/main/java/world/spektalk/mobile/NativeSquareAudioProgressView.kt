/*
 * Shows a thin, pill-shaped playback progress bar. setProgress records a position snapshot and the
 * time it was taken. While playing, onDraw adds the elapsed time to that snapshot and schedules
 * another frame, so the fill advances smoothly between updates. When paused, or when the duration
 * is zero, the raw position is shown and no frames are scheduled.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View

internal class NativeSquareAudioProgressView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private var positionMs = 0L
  private var durationMs = 0L
  private var isProgressPlaying = false
  private var smoothPositionMs = 0L
  private var smoothUpdatedAtMs = 0L

  fun setProgress(positionMs: Long, durationMs: Long, isPlaying: Boolean) {
    this.durationMs = durationMs.coerceAtLeast(0L)
    // The upper bound is the larger of the duration and the position, so only negative values
    // change. For example, (5000, 4000) keeps 5000, and onDraw's clamp then shows a full bar.
    this.positionMs = positionMs.coerceIn(0L, this.durationMs.coerceAtLeast(positionMs))
    smoothPositionMs = this.positionMs
    smoothUpdatedAtMs = SystemClock.elapsedRealtime()
    // A zero duration never counts as playing, so no animation loop starts.
    isProgressPlaying = isPlaying && this.durationMs > 0L
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val trackWidth = width.toFloat()
    if (trackWidth <= 0f) {
      return
    }
    val trackHeight = height.toFloat()
    // A radius of half the height gives both the track and the fill round ends.
    val radius = trackHeight / 2f
    paint.color = 0x14FFFFFF
    canvas.drawRoundRect(0f, 0f, trackWidth, trackHeight, radius, radius, paint)
    val progress = if (durationMs <= 0L) {
      0f
    } else {
      (resolveDisplayPositionMs().toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
    }
    paint.color = 0xFFA89BF5.toInt()
    canvas.drawRoundRect(0f, 0f, trackWidth * progress, trackHeight, radius, radius, paint)
    // Schedules the next frame only while playing and not yet full, so the loop stops at the end
    // or on pause.
    if (isProgressPlaying && progress < 1f) {
      postInvalidateOnAnimation()
    }
  }

  private fun resolveDisplayPositionMs(): Long {
    if (!isProgressPlaying || durationMs <= 0L) {
      return positionMs
    }
    // For example, a 2000 ms snapshot taken 350 ms ago displays 2350 ms, clamped to the
    // 0..duration range.
    return (smoothPositionMs + SystemClock.elapsedRealtime() - smoothUpdatedAtMs).coerceIn(0L, durationMs)
  }
}
