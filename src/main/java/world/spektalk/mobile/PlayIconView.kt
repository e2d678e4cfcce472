/*
 * Draws a white play triangle scaled to the view, with proportions larger than the bottom
 * button's. At width 100 the triangle spans x 37.76 to 73.76, sitting right of centre, and is 48%
 * of the height tall.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class PlayIconView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.FILL
  }
  private val path = Path()

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val centerX = width / 2f
    val centerY = height / 2f
    val iconWidth = width * 0.36f
    val iconHeight = height * 0.48f
    val left = centerX - iconWidth * 0.34f
    val top = centerY - iconHeight / 2f
    val right = centerX + iconWidth * 0.66f
    val bottom = centerY + iconHeight / 2f

    path.reset()
    path.moveTo(left, top)
    path.lineTo(right, centerY)
    path.lineTo(left, bottom)
    path.close()
    canvas.drawPath(path, paint)
  }
}
