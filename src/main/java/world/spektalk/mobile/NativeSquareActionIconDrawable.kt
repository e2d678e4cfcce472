/*
 * Draws one of four vector action icons ("heart", "comment", "publish", "more") inside the largest
 * square that fits the drawable's bounds. draw centres that square, paints two offset translucent
 * black copies of the icon as a drop shadow, then paints the icon in iconColor over them. Shape
 * coordinates are written on a 24-unit grid and scaled to the square by pointX and pointY. Every
 * shape helper reconfigures the one shared paint and path before using them. An unrecognised
 * iconType draws nothing, not even a shadow.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable

internal class NativeSquareActionIconDrawable(
  private val iconType: String,
  private val filled: Boolean = true,
  private val iconColor: Int = Color.WHITE,
  private val strokeWidth: Float = 3f,
) : Drawable() {
  /**
   * Shared by every shape; resetForIcon sets its colour, style and stroke from scratch before each
   * use.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Rebuilt by heartPath or commentPath just before each drawPath call.
   */
  private val path = Path()
  // Kept apart from the paint because every shape resets it.
  private var drawAlpha = 255
  private var drawColorFilter: ColorFilter? = null

  override fun draw(canvas: Canvas) {
    val boundsWidth = bounds.width().toFloat()
    val boundsHeight = bounds.height().toFloat()
    // Bounds of 100x60 give size 60, and the translate below shifts the square 20 px right, so the
    // icon is centred on the longer axis.
    val size = minOf(boundsWidth, boundsHeight)
    // Returns before canvas.save(), so an empty bounds never leaves an unmatched save or restore.
    if (size <= 0f) {
      return
    }

    canvas.save()
    canvas.translate(
      bounds.left + (boundsWidth - size) / 2f,
      bounds.top + (boundsHeight - size) / 2f
    )

    // The shadow goes first so that the real icon is painted over it.
    drawShadow(canvas, size, size)

    when (iconType) {
      "heart" -> drawHeart(canvas, size, size, iconColor)
      "comment" -> drawComment(canvas, size, size, iconColor)
      "publish" -> drawPublish(canvas, size, size, iconColor)
      "more" -> drawMore(canvas, size, size, iconColor)
    }

    canvas.restore()
  }

  override fun setAlpha(alpha: Int) {
    drawAlpha = alpha
    invalidateSelf()
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    drawColorFilter = colorFilter
    invalidateSelf()
  }

  @Deprecated("Android SDK 已废弃 Drawable.getOpacity")
  override fun getOpacity(): Int = android.graphics.PixelFormat.TRANSLUCENT

  private fun drawShadow(canvas: Canvas, width: Float, height: Float) {
    canvas.save()
    // The outer shadow layer sits 8% of the height down and the inner one 3% down, with a darker
    // alpha; at size 48 that is 3.84 px and 1.44 px.
    canvas.translate(0f, height * 0.08f)
    drawIcon(canvas, width, height, 0x30000000)
    canvas.restore()

    canvas.save()
    canvas.translate(0f, height * 0.03f)
    drawIcon(canvas, width, height, 0x3D000000)
    canvas.restore()
  }

  private fun drawIcon(canvas: Canvas, width: Float, height: Float, color: Int) {
    when (iconType) {
      "heart" -> drawHeart(canvas, width, height, color)
      "comment" -> drawComment(canvas, width, height, color)
      "publish" -> drawPublish(canvas, width, height, color)
      "more" -> drawMore(canvas, width, height, color)
    }
  }

  private fun drawHeart(canvas: Canvas, width: Float, height: Float, color: Int) {
    heartPath(width, height)
    // Only the heart honours filled; strokeWidth is in pixels and does not scale with size.
    paint.resetForIcon(color, if (filled) Paint.Style.FILL else Paint.Style.STROKE, strokeWidth)
    canvas.drawPath(path, paint)
  }

  private fun drawComment(canvas: Canvas, width: Float, height: Float, color: Int) {
    commentPath(width, height)
    paint.resetForIcon(color, Paint.Style.STROKE, strokeWidth)
    canvas.drawPath(path, paint)

    paint.resetForIcon(color, Paint.Style.FILL, strokeWidth)
    // The dot radius is 1.02 grid units; the dots sit at x 8.6, 12 and 15.4 on a line close to the
    // bubble's vertical middle (11.45).
    val dotRadius = width * 1.02f / 24f
    listOf(8.6f, 12f, 15.4f).forEach { x ->
      canvas.drawCircle(width.pointX(x), height.pointY(11.35f), dotRadius, paint)
    }
  }

  private fun drawPublish(canvas: Canvas, width: Float, height: Float, color: Int) {
    paint.resetForIcon(color, Paint.Style.STROKE, strokeWidth)
    val center = width / 2f
    val middle = height / 2f
    // The circle radius is 38% of the side, and the cross arms run from 28% to 72%, so they stay
    // inside the ring.
    canvas.drawCircle(center, middle, width * 0.38f, paint)
    canvas.drawLine(center, height * 0.28f, center, height * 0.72f, paint)
    canvas.drawLine(width * 0.28f, middle, width * 0.72f, middle, paint)
  }

  private fun drawMore(canvas: Canvas, width: Float, height: Float, color: Int) {
    paint.resetForIcon(color, Paint.Style.FILL, strokeWidth)
    // The radius is 2.16 grid units and the centres are 4.8 units apart, leaving a gap of about
    // 0.5 units between dots.
    val radius = width * 0.09f
    listOf(7.2f, 12f, 16.8f).forEach { x ->
      canvas.drawCircle(width.pointX(x), height / 2f, radius, paint)
    }
  }

  private fun heartPath(width: Float, height: Float) {
    // Starts at the bottom tip (12, 21.35), traces the left lobe up to the top notch (12, 5.09),
    // then the right lobe back down, and close() joins the end to the tip.
    path.reset()
    path.moveTo(width.pointX(12f), height.pointY(21.35f))
    path.lineTo(width.pointX(10.55f), height.pointY(20.03f))
    path.cubicTo(
      width.pointX(5.4f), height.pointY(15.36f),
      width.pointX(2f), height.pointY(12.28f),
      width.pointX(2f), height.pointY(8.5f)
    )
    path.cubicTo(
      width.pointX(2f), height.pointY(5.42f),
      width.pointX(4.42f), height.pointY(3f),
      width.pointX(7.5f), height.pointY(3f)
    )
    path.cubicTo(
      width.pointX(9.24f), height.pointY(3f),
      width.pointX(10.91f), height.pointY(3.81f),
      width.pointX(12f), height.pointY(5.09f)
    )
    path.cubicTo(
      width.pointX(13.09f), height.pointY(3.81f),
      width.pointX(14.76f), height.pointY(3f),
      width.pointX(16.5f), height.pointY(3f)
    )
    path.cubicTo(
      width.pointX(19.58f), height.pointY(3f),
      width.pointX(22f), height.pointY(5.42f),
      width.pointX(22f), height.pointY(8.5f)
    )
    path.cubicTo(
      width.pointX(22f), height.pointY(12.28f),
      width.pointX(18.6f), height.pointY(15.36f),
      width.pointX(13.45f), height.pointY(20.04f)
    )
    path.close()
  }

  private fun commentPath(width: Float, height: Float) {
    // Traced clockwise from top centre; the two lineTo calls cut the tail out at the lower left,
    // with its point at (5.45, 20.28).
    path.reset()
    path.moveTo(width.pointX(12f), height.pointY(3.7f))
    path.cubicTo(
      width.pointX(17.25f), height.pointY(3.7f),
      width.pointX(21f), height.pointY(7.05f),
      width.pointX(21f), height.pointY(11.45f)
    )
    path.cubicTo(
      width.pointX(21f), height.pointY(15.85f),
      width.pointX(17.3f), height.pointY(19.2f),
      width.pointX(12.35f), height.pointY(19.2f)
    )
    path.cubicTo(
      width.pointX(11.15f), height.pointY(19.2f),
      width.pointX(9.98f), height.pointY(19.03f),
      width.pointX(8.95f), height.pointY(18.68f)
    )
    path.lineTo(width.pointX(5.45f), height.pointY(20.28f))
    path.lineTo(width.pointX(6.55f), height.pointY(16.9f))
    path.cubicTo(
      width.pointX(4.3f), height.pointY(15.42f),
      width.pointX(3f), height.pointY(13.52f),
      width.pointX(3f), height.pointY(11.45f)
    )
    path.cubicTo(
      width.pointX(3f), height.pointY(7.05f),
      width.pointX(6.75f), height.pointY(3.7f),
      width.pointX(12f), height.pointY(3.7f)
    )
    path.close()
  }

  private fun Paint.resetForIcon(color: Int, paintStyle: Paint.Style, strokeWidth: Float) {
    // reset() clears any earlier state, so each shape starts from the same base and then takes the
    // host's alpha and colour filter; round caps and joins soften stroke ends and corners.
    reset()
    isAntiAlias = true
    this.color = color
    this.alpha = this.alpha * drawAlpha / 255
    colorFilter = drawColorFilter
    style = paintStyle
    this.strokeWidth = strokeWidth
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  // Maps a coordinate in the 24-unit icon grid onto the given size.
  private fun Float.pointX(value: Float): Float = this * value / 24f

  /**
   * Uses the same 24-unit mapping as pointX, applied to the height.
   */
  private fun Float.pointY(value: Float): Float = this * value / 24f
}
