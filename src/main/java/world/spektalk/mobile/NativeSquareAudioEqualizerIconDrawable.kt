/*
 * Draws an equalizer badge. It paints a tinted circle through drawIconCircle, then three rounded
 * vertical bars centred on the bounds' vertical middle. All bar geometry scales with the shorter
 * side.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.drawable.Drawable

internal class NativeSquareAudioEqualizerIconDrawable : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  // Each colour assignment replaces the paint's alpha, so the host's alpha is kept here.
  private var drawAlpha = 255

  override fun draw(canvas: Canvas) {
    drawIconCircle(canvas, 0x3D7C67F6, 0x75A89BF5, drawAlpha)
    val size = minOf(bounds.width(), bounds.height()).toFloat()
    val left = bounds.left + size * 0.32f
    val centerY = bounds.exactCenterY()
    paint.color = 0xFFE8E2FF.toInt()
    paint.alpha = paint.alpha * drawAlpha / 255
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = size * 0.07f
    paint.strokeCap = Paint.Cap.ROUND
    // With size 40, the bars sit at left+12.8, +20 and +27.2 and are 13.6, 23.2 and 16.8 px tall;
    // the stroke width is 2.8 px.
    listOf(0.34f, 0.58f, 0.42f).forEachIndexed { index, heightRatio ->
      val x = left + index * size * 0.18f
      val half = size * heightRatio / 2f
      canvas.drawLine(x, centerY - half, x, centerY + half, paint)
    }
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
