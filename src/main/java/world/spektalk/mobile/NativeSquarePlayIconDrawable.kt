/*
 * Draws a white, filled play triangle with rounded corners, centred in the largest square that
 * fits the bounds. The alpha and color filter setters store their values and invalidate, and each
 * draw applies those values to the paint.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class NativeSquarePlayIconDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Kept apart from the paint because draw resets it.
    private var drawAlpha = 255
    private var drawColorFilter: ColorFilter? = null
    private val path = Path()

    /**
     * Every coordinate is a fraction of the square's side, so the icon scales with the bounds. For
     * example, 200×100 bounds give size 100 and left = bounds.left + 50, so the flat left edge
     * sits at left + 38.
     */
    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val size = minOf(width, height)
        if (size <= 0f) return
        val left = bounds.left + (width - size) / 2f
        val top = bounds.top + (height - size) / 2f

        // The path is rebuilt on every draw because the square's size and offset can change
        // between calls. Each quadTo rounds one corner of the triangle, using a nearby point as
        // its control point.
        path.reset()
        path.moveTo(left + size * 0.38f, top + size * 0.28f)
        path.lineTo(left + size * 0.38f, top + size * 0.72f)
        path.quadTo(left + size * 0.38f, top + size * 0.78f, left + size * 0.45f, top + size * 0.74f)
        path.lineTo(left + size * 0.72f, top + size * 0.56f)
        path.quadTo(left + size * 0.8f, top + size * 0.5f, left + size * 0.72f, top + size * 0.44f)
        path.lineTo(left + size * 0.45f, top + size * 0.26f)
        path.quadTo(left + size * 0.38f, top + size * 0.22f, left + size * 0.38f, top + size * 0.28f)
        path.close()

        paint.reset()
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        // After the reset and WHITE, the paint alpha is 255, so this yields drawAlpha itself; for
        // example, 128 stays 128.
        paint.alpha = paint.alpha * drawAlpha / 255
        paint.colorFilter = drawColorFilter
        paint.style = Paint.Style.FILL
        canvas.drawPath(path, paint)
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
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
