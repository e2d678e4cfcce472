/*
 * Plays a short like animation of four small hearts that move outward from the view's centre, grow
 * and fade over 450 ms. startBurst drives a progress value from 0 to 1 through an animator, and
 * onDraw paints the hearts from that value. The view is hidden again and progress reset when the
 * animation ends or is cancelled.
 */
package world.spektalk.mobile

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.animation.DecelerateInterpolator

internal class NativeSquareLikeBurstView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val path = Path()
    private var burstColor = Color.WHITE
    private var burstAnimator: ValueAnimator? = null
    private var progress = 0f

    init {
        // Starts hidden, so it draws nothing until a burst runs.
        visibility = GONE
    }

    fun startBurst(color: Int) {
        // Cancelling a running burst fires its listener, which hides the view and resets progress
        // before this burst makes it visible again.
        burstAnimator?.cancel()
        burstColor = color
        visibility = VISIBLE
        burstAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 450
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                progress = animator.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = GONE
                    progress = 0f
                }

                override fun onAnimationCancel(animation: Animator) {
                    visibility = GONE
                    progress = 0f
                }
            })
            start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (visibility != VISIBLE) {
            return
        }
        // Alpha falls linearly with progress, while the decelerating interpolator makes progress
        // move fastest at the start.
        val alpha = (1f - progress).coerceIn(0f, 1f)
        val centerX = width / 2f
        val centerY = height / 2f
        // Offsets and sizes are in dp. The negative y offsets send all four hearts upward, two to
        // each side.
        drawBurstHeart(canvas, centerX, centerY, -18f, -20f, 11f, alpha)
        drawBurstHeart(canvas, centerX, centerY, 18f, -18f, 9f, alpha)
        drawBurstHeart(canvas, centerX, centerY, -12f, -34f, 8f, alpha)
        drawBurstHeart(canvas, centerX, centerY, 12f, -32f, 10f, alpha)
    }

    private fun drawBurstHeart(
        canvas: Canvas,
        centerX: Float,
        centerY: Float,
        offsetX: Float,
        offsetY: Float,
        sizeDp: Float,
        alpha: Float
    ) {
        // Size grows from 70% to 115% of the given dp size. For 10 dp at density 2, it goes from
        // 14 px to 23 px.
        val size = dp(sizeDp) * (0.7f + progress * 0.45f)
        // The heart's centre moves from the view centre to the full offset at progress 1, and half
        // the size is subtracted to get its top-left corner.
        val drawX = centerX + dp(offsetX) * progress - size / 2f
        val drawY = centerY + dp(offsetY) * progress - size / 2f
        heartPath(drawX, drawY, size)
        paint.color = burstColor
        paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        canvas.drawPath(path, paint)
        paint.alpha = 255
    }

    /**
     * Rebuilds the shared path as a heart outline on a 24-unit grid scaled to size. It starts at
     * the bottom tip, traces the left lobe to the top notch at x 12, then follows the right lobe
     * back down.
     */
    private fun heartPath(left: Float, top: Float, size: Float) {
        path.reset()
        path.moveTo(left + size * 12f / 24f, top + size * 21.35f / 24f)
        path.lineTo(left + size * 10.55f / 24f, top + size * 20.03f / 24f)
        path.cubicTo(
            left + size * 5.4f / 24f, top + size * 15.36f / 24f,
            left + size * 2f / 24f, top + size * 12.28f / 24f,
            left + size * 2f / 24f, top + size * 8.5f / 24f
        )
        path.cubicTo(
            left + size * 2f / 24f, top + size * 5.42f / 24f,
            left + size * 4.42f / 24f, top + size * 3f / 24f,
            left + size * 7.5f / 24f, top + size * 3f / 24f
        )
        path.cubicTo(
            left + size * 9.24f / 24f, top + size * 3f / 24f,
            left + size * 10.91f / 24f, top + size * 3.81f / 24f,
            left + size * 12f / 24f, top + size * 5.09f / 24f
        )
        path.cubicTo(
            left + size * 13.09f / 24f, top + size * 3.81f / 24f,
            left + size * 14.76f / 24f, top + size * 3f / 24f,
            left + size * 16.5f / 24f, top + size * 3f / 24f
        )
        path.cubicTo(
            left + size * 19.58f / 24f, top + size * 3f / 24f,
            left + size * 22f / 24f, top + size * 5.42f / 24f,
            left + size * 22f / 24f, top + size * 8.5f / 24f
        )
        path.cubicTo(
            left + size * 22f / 24f, top + size * 12.28f / 24f,
            left + size * 18.6f / 24f, top + size * 15.36f / 24f,
            left + size * 13.45f / 24f, top + size * 20.04f / 24f
        )
        path.close()
    }

    /**
     * Converts dp to pixels with the display density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
