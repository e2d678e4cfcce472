/*
 * Draws a microphone glyph on a faint circle from drawIconCircle: a rounded capsule, a cup-shaped
 * arc below it and a short stem. Everything is centred on the bounds and stroked at 5.5% of the
 * shorter side.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class NativeSquareAudioMicIconDrawable : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  // Each colour assignment replaces the paint's alpha, so the host's alpha is kept here.
  private var drawAlpha = 255

  override fun draw(canvas: Canvas) {
    drawIconCircle(canvas, 0x10FFFFFF, 0x1FFFFFFF, drawAlpha)
    val cx = bounds.exactCenterX()
    val cy = bounds.exactCenterY()
    val size = minOf(bounds.width(), bounds.height()).toFloat()
    paint.color = 0xB3FFFFFF.toInt()
    paint.alpha = paint.alpha * drawAlpha / 255
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = size * 0.055f
    paint.strokeCap = Paint.Cap.ROUND
    canvas.drawRoundRect(
      RectF(cx - size * 0.10f, cy - size * 0.22f, cx + size * 0.10f, cy + size * 0.12f),
      size * 0.08f,
      size * 0.08f,
      paint
    )
    // Android measures angles clockwise from 3 o'clock, so a 140° sweep from 20° traces the lower
    // part of the oval, from about 20° to 160°, as the holder under the capsule.
    canvas.drawArc(
      RectF(cx - size * 0.20f, cy - size * 0.02f, cx + size * 0.20f, cy + size * 0.28f),
      20f,
      140f,
      false,
      paint
    )
    // The stem starts at the oval's bottom edge (cy + 0.28 size), where the arc's midpoint lies,
    // and runs 10% of the size further down.
    canvas.drawLine(cx, cy + size * 0.28f, cx, cy + size * 0.38f, paint)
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
