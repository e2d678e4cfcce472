/*
 * Draws a static waveform of twelve rounded bars with fixed height ratios, centred vertically. The
 * bars are laid out from the left edge using widths derived from the view's width.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

internal class NativeSquareAudioWaveView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val barHeights = floatArrayOf(
    0.36f, 0.62f, 0.48f, 0.82f, 0.58f, 0.42f,
    0.74f, 0.52f, 0.68f, 0.46f, 0.78f, 0.56f
  )

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (width <= 0 || height <= 0) {
      return
    }

    // The width is split into 48 units, and each bar takes 1.65 units plus a 1-unit gap. The last
    // bar ends at 30.8 units, about 64% of the width.
    val unitWidth = width / 48f
    val bandWidth = unitWidth * 1.65f
    val centerY = height / 2f
    paint.color = 0xB3FFFFFF.toInt()
    barHeights.forEachIndexed { index, heightRatio ->
      val x = index * (bandWidth + unitWidth)
      val bandHeight = height * heightRatio
      canvas.drawRoundRect(
        x,
        centerY - bandHeight / 2f,
        x + bandWidth,
        centerY + bandHeight / 2f,
        bandWidth / 2f,
        bandWidth / 2f,
        paint
      )
    }
  }
}
