package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

/**
 * White X on the close buttons of the fullscreen video screen and the comment dialog.
 */
internal class CloseIconView(context: Context) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = Color.WHITE
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val centerX = width / 2f
    val centerY = height / 2f
    // Each arm reaches 17% of the side from the centre, so the X stays well inside the circle.
    val arm = minOf(width, height) * 0.17f
    paint.strokeWidth = minOf(width, height) * 0.06f

    canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, paint)
    canvas.drawLine(centerX - arm, centerY + arm, centerX + arm, centerY - arm, paint)
  }
}
