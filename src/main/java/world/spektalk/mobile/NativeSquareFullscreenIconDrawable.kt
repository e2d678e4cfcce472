/*
 * Draws a white fullscreen icon made of four rounded corner brackets inside the largest centred
 * square that fits the bounds. All geometry scales from that square's side. The alpha and color
 * filter set from outside are stored in fields and applied afresh on every draw.
 */
package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

internal class NativeSquareFullscreenIconDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // Kept apart from the paint because draw resets it.
    private var drawAlpha = 255
    private var drawColorFilter: ColorFilter? = null

    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        val size = minOf(width, height)
        // Empty or collapsed bounds draw nothing.
        if (size <= 0f) {
            return
        }

        val left = bounds.left + (width - size) / 2f
        val top = bounds.top + (height - size) / 2f
        // The bracket length and its distance from the square's edge are both 22% of the side. For
        // a 48 px square that is about 10.6 px each, with a stroke of about 5.3 px.
        val corner = size * 0.22f
        val inset = corner

        paint.reset()
        paint.isAntiAlias = true
        paint.color = 0xFF_FFFFFF.toInt()
        // A freshly reset paint set to opaque white has alpha 255, so this gives drawAlpha itself.
        // For example, 128 gives 255 * 128 / 255 = 128.
        paint.alpha = paint.alpha * drawAlpha / 255
        paint.colorFilter = drawColorFilter
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = size * 0.11f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND

        val outerLeft = left + inset
        val outerTop = top + inset
        val outerRight = left + size - inset
        val outerBottom = top + size - inset

        // Each pair of lines draws one corner bracket from its outer point, in the order top-left,
        // top-right, bottom-left, bottom-right.
        canvas.drawLine(outerLeft, outerTop, outerLeft + corner, outerTop, paint)
        canvas.drawLine(outerLeft, outerTop, outerLeft, outerTop + corner, paint)
        canvas.drawLine(outerRight, outerTop, outerRight - corner, outerTop, paint)
        canvas.drawLine(outerRight, outerTop, outerRight, outerTop + corner, paint)
        canvas.drawLine(outerLeft, outerBottom, outerLeft + corner, outerBottom, paint)
        canvas.drawLine(outerLeft, outerBottom, outerLeft, outerBottom - corner, paint)
        canvas.drawLine(outerRight, outerBottom, outerRight - corner, outerBottom, paint)
        canvas.drawLine(outerRight, outerBottom, outerRight, outerBottom - corner, paint)
    }

    override fun setAlpha(alpha: Int) {
        drawAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawColorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reports translucent because the icon leaves most of its bounds uncovered and its alpha can
     * be lowered.
     */
    @Deprecated("Android SDK 已废弃 Drawable.getOpacity")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
