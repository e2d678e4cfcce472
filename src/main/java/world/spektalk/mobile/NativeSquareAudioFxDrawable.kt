/*
 * Paints a soft decorative backdrop: two large translucent circles and a faint rounded rectangle,
 * each placed by fractions of the bounds. The circle radii and the corner radius scale with the
 * width only, so a tall, narrow bounds keeps small shapes.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable

internal class NativeSquareAudioFxDrawable : Drawable() {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  // Each colour assignment replaces the paint's alpha, so the host's alpha is kept here.
  private var drawAlpha = 255

  override fun draw(canvas: Canvas) {
    val width = bounds.width().toFloat()
    val height = bounds.height().toFloat()
    // Empty bounds draw nothing.
    if (width <= 0f || height <= 0f) {
      return
    }
    paint.style = Paint.Style.FILL
    paint.color = 0x141DFFE8
    paint.alpha = paint.alpha * drawAlpha / 255
    // The first circle's centre is at 24% of the width and its radius is 34%, so it reaches 10% of
    // the width past the left edge.
    canvas.drawCircle(bounds.left + width * 0.24f, bounds.top + height * 0.4f, width * 0.34f, paint)
    paint.color = 0x188E7AF8
    paint.alpha = paint.alpha * drawAlpha / 255
    canvas.drawCircle(bounds.left + width * 0.52f, bounds.top + height * 0.36f, width * 0.26f, paint)
    paint.color = 0x0FFFFFFF
    paint.alpha = paint.alpha * drawAlpha / 255
    val cornerRadius = width * 0.08f
    // The corner radius doubles as the left inset; the rectangle spans 8% to 72% of the width and
    // 23% to 58% of the height.
    canvas.drawRoundRect(
      RectF(
        bounds.left + cornerRadius,
        bounds.top + height * 0.23f, bounds.left + width * 0.72f,
        bounds.top + height * 0.58f
      ),
      cornerRadius,
      cornerRadius,
      paint
    )
  }

  override fun setAlpha(alpha: Int) {
    drawAlpha = alpha
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    paint.colorFilter = colorFilter
    invalidateSelf()
  }

  @Deprecated("Android SDK 已废弃 Drawable.getOpacity")
  override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT
}
