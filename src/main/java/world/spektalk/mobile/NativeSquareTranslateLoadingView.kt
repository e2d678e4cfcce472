/*
 * Spinner that draws a 270° stroked arc turning once every 900 ms. Its phase comes from the uptime
 * clock, so the view keeps no animation state. Each onDraw schedules the next frame, and becoming
 * visible or being attached restarts that loop.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.View

internal class NativeSquareTranslateLoadingView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFA89BF5.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcBounds = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return
        val stroke = dp(1.5f)
        paint.strokeWidth = stroke
        // Insetting by half the stroke keeps the stroke's outer edge inside the view.
        val inset = stroke / 2f
        arcBounds.set(inset, inset, width.toFloat() - inset, height.toFloat() - inset)
        val progress = (SystemClock.uptimeMillis() % 900L)
        val sweep = 270f
        // For example, 450 ms into the cycle gives 180°, and the -90 below makes progress 0 start
        // at the top.
        val angle = progress / 900f * 360f
        canvas.drawArc(arcBounds, angle - 90f, sweep, false, paint)
        // The loop continues only while visible and attached; the two callbacks below restart it.
        if (visibility == View.VISIBLE && windowToken != null) {
            postInvalidateOnAnimation()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            postInvalidateOnAnimation()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == View.VISIBLE) postInvalidateOnAnimation()
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
