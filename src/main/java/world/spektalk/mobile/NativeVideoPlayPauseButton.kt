/*
 * Round play/pause control that draws its own white icon from view-relative proportions: a
 * triangle when not playing and two rounded bars when playing. setIsPlaying switches the shape and
 * redraws only on change.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class NativeVideoPlayPauseButton(context: Context) : View(context) {
  private var isPlaying = false

  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.FILL
  }

  private val path = Path()

  fun setIsPlaying(value: Boolean) {
    if (isPlaying == value) return
    isPlaying = value
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (isPlaying) {
      drawPause(canvas)
    } else {
      drawPlay(canvas)
    }
  }

  private fun drawPlay(canvas: Canvas) {
    val centerX = width / 2f
    val centerY = height / 2f
    val iconWidth = width * 0.28f
    val iconHeight = height * 0.38f
    // The triangle extends 35% of its width left of centre and 65% right, shifting it right; at
    // width 100 it spans x 40.2 to 68.2.
    val left = centerX - iconWidth * 0.35f
    val top = centerY - iconHeight / 2f
    val right = centerX + iconWidth * 0.65f
    val bottom = centerY + iconHeight / 2f

    path.reset()
    path.moveTo(left, top)
    path.lineTo(right, centerY)
    path.lineTo(left, bottom)
    path.close()
    canvas.drawPath(path, paint)
  }

  private fun drawPause(canvas: Canvas) {
    val barWidth = width * 0.10f
    val barHeight = height * 0.34f
    val gap = width * 0.10f
    val top = height / 2f - barHeight / 2f
    val bottom = height / 2f + barHeight / 2f
    // Each bar is 10% of the width with a 10% gap centred; at width 100 the bars span 35–45 and
    // 55–65.
    val leftBarLeft = width / 2f - gap / 2f - barWidth
    val rightBarLeft = width / 2f + gap / 2f
    val cornerRadius = barWidth / 2f

    canvas.drawRoundRect(
      leftBarLeft,
      top,
      leftBarLeft + barWidth,
      bottom,
      cornerRadius,
      cornerRadius,
      paint,
    )
    canvas.drawRoundRect(
      rightBarLeft,
      top,
      rightBarLeft + barWidth,
      bottom,
      cornerRadius,
      cornerRadius,
      paint,
    )
  }
}
