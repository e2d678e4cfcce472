/*
 * Draws a pause button. It paints the shared button base through drawAudioButtonBase using this
 * same paint, then two white rounded bars centred on the bounds. Bar geometry scales with the
 * shorter side.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class NativeSquareAudioPauseButtonDrawable : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  // Each colour assignment replaces the paint's alpha, so the host's alpha is kept here.
  private var drawAlpha = 255

  override fun draw(canvas: Canvas) {
    drawAudioButtonBase(canvas, paint, drawAlpha)
    val size = minOf(bounds.width(), bounds.height()).toFloat()
    val cx = bounds.exactCenterX()
    val cy = bounds.exactCenterY()
    // Style and colour are set after the base call because that call draws with the same paint.
    paint.style = Paint.Style.FILL
    paint.color = 0xFFFFFFFF.toInt()
    paint.alpha = paint.alpha * drawAlpha / 255
    // Each bar is 7% wide and 28% tall. The left bar covers cx−0.12 to cx−0.05 of the size and the
    // right bar covers cx+0.05 to cx+0.12, so the pair is symmetric with a 10% gap.
    val barWidth = size * 0.07f
    val barHeight = size * 0.28f
    canvas.drawRoundRect(
      RectF(cx - size * 0.12f, cy - barHeight / 2f, cx - size * 0.12f + barWidth, cy + barHeight / 2f),
      barWidth,
      barWidth,
      paint
    )
    canvas.drawRoundRect(
      RectF(cx + size * 0.05f, cy - barHeight / 2f, cx + size * 0.05f + barWidth, cy + barHeight / 2f),
      barWidth,
      barWidth,
      paint
    )
  }

  override fun setAlpha(alpha: Int) {
    drawAlpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
  }

  @Deprecated("Android SDK 已废弃 Drawable.getOpacity")
  override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
