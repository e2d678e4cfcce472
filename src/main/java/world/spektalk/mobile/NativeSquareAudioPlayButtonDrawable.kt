/*
 * Draws a play button. It paints the shared button base through drawAudioButtonBase with this same
 * paint, then fills a white triangle that points right. The path is rebuilt on each draw from the
 * current bounds.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

internal class NativeSquareAudioPlayButtonDrawable : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  // Each colour assignment replaces the paint's alpha, so the host's alpha is kept here.
  private var drawAlpha = 255
  private val path = Path()

  override fun draw(canvas: Canvas) {
    drawAudioButtonBase(canvas, paint, drawAlpha)
    val size = minOf(bounds.width(), bounds.height()).toFloat()
    val cx = bounds.exactCenterX()
    val cy = bounds.exactCenterY()
    path.reset()
    // The vertices are (−0.08, ±0.14) and (+0.16, 0) times the size, relative to the centre. Their
    // mean x is 0, so the triangle's centroid lands exactly on the centre.
    path.moveTo(cx - size * 0.08f, cy - size * 0.14f)
    path.lineTo(cx - size * 0.08f, cy + size * 0.14f)
    path.lineTo(cx + size * 0.16f, cy)
    path.close()
    // Set after the base call because that call draws with the same paint.
    paint.style = Paint.Style.FILL
    paint.color = 0xFFFFFFFF.toInt()
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawPath(path, paint)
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
