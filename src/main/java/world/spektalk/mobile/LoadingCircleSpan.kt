package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.text.style.ReplacementSpan
import android.widget.TextView

/**
 * Inline spinner, the same as NativeSquareTranslateLoadingView: a 270-degree arc that turns once
 * every 900 ms, size px square and centred on its line. Each draw asks its TextView for the next
 * frame, so it keeps turning while the text shows it.
 */
internal class LoadingCircleSpan(
    private val view: TextView,
    private val size: Int
) : ReplacementSpan() {
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFA89BF5.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val arcBounds = RectF()

    override fun getSize(
        paint: Paint,
        text: CharSequence?,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?
    ): Int = size

    override fun draw(
        canvas: Canvas,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        val stroke = 1.5f * view.resources.displayMetrics.density
        arcPaint.strokeWidth = stroke
        val inset = stroke / 2f
        val centerY = (top + bottom) / 2f
        arcBounds.set(x + inset, centerY - size / 2f + inset, x + size - inset, centerY + size / 2f - inset)
        val angle = SystemClock.uptimeMillis() % 900L / 900f * 360f
        canvas.drawArc(arcBounds, angle - 90f, 270f, false, arcPaint)
        if (view.isAttachedToWindow) {
            view.postInvalidateOnAnimation()
        }
    }
}
