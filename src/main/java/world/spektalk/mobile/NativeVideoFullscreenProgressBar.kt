/*
 * Custom-drawn horizontal seek bar: it paints a rounded track, a filled part up to the current
 * progress and a round thumb, and turns touches into a 0–1 progress value. Drags are reported
 * through three optional callbacks: start on down, an update for each position change, and end on
 * up or cancel.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

internal class NativeVideoFullscreenProgressBar(context: Context) : View(context) {
  /**
   * Always kept within 0 to 1.
   */
  private var progress = 0f
  private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0x3DFFFFFF
    style = Paint.Style.FILL
  }
  private val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = 0xFF8B7FF0.toInt()
    style = Paint.Style.FILL
  }
  private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.FILL
  }

  var onSeekStart: (() -> Unit)? = null
  var onSeekUpdate: ((Float) -> Unit)? = null
  var onSeekEnd: ((Float) -> Unit)? = null

  fun setProgress(value: Float) {
    val nextProgress = value.coerceIn(0f, 1f)
    // Equal values skip a redraw, which matters when the caller polls frequently.
    if (progress == nextProgress) return
    progress = nextProgress
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    // The 6 dp inset equals the thumb radius, so the thumb stays inside the view at both ends.
    val left = dpFloat(6f)
    val right = width - dpFloat(6f)
    val barHeight = dpFloat(3f)
    val centerY = height / 2f
    if (right <= left) return

    // For example, with left 18, right 282 and progress 0.5, the thumb sits at x 150.
    val activeX = left + ((right - left) * progress)
    val radius = barHeight / 2f

    canvas.drawRoundRect(left, centerY - radius, right, centerY + radius, radius, radius, trackPaint)
    canvas.drawRoundRect(left, centerY - radius, activeX, centerY + radius, radius, radius, activePaint)
    canvas.drawCircle(activeX, centerY, dpFloat(6f), thumbPaint)
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Stops the parent from taking over the gesture mid-drag.
        parent?.requestDisallowInterceptTouchEvent(true)
        onSeekStart?.invoke()
        updateProgressByX(event.x)
      }

      MotionEvent.ACTION_MOVE -> {
        updateProgressByX(event.x)
      }

      MotionEvent.ACTION_UP -> {
        updateProgressByX(event.x)
        onSeekEnd?.invoke(progress)
        parent?.requestDisallowInterceptTouchEvent(false)
      }

      MotionEvent.ACTION_CANCEL -> {
        // Cancel reports the last progress without reading the pointer position.
        onSeekEnd?.invoke(progress)
        parent?.requestDisallowInterceptTouchEvent(false)
      }
    }
    // Every event is consumed so the drag keeps receiving moves.
    return true
  }

  private fun updateProgressByX(x: Float) {
    val left = dpFloat(6f)
    val right = width - dpFloat(6f)
    if (right <= left) return
    progress = ((x - left) / (right - left)).coerceIn(0f, 1f)
    invalidate()
    onSeekUpdate?.invoke(progress)
  }

  private fun dpFloat(value: Float): Float {
    return value * resources.displayMetrics.density
  }
}
