/*
 * Shows a media cover image that can optionally be measured like the video it stands for. When the
 * policy flag is on and the media and parent sizes are known, it sizes itself with
 * resolveSquareMediaSize from the media aspect ratio and the parent's size. Otherwise it takes the
 * parent's full size, or the normal ImageView measure when the flag is off.
 */
package world.spektalk.mobile

import android.content.Context
import android.widget.ImageView

internal class NativeSquareMediaCoverView(context: Context) : ImageView(context) {
    private var matchVideoDisplayPolicy = false
    private var mediaWidth = 0
    private var mediaHeight = 0

    fun setMatchVideoDisplayPolicy(match: Boolean) {
        // Skips the relayout when the flag does not change.
        if (matchVideoDisplayPolicy == match) {
            return
        }
        matchVideoDisplayPolicy = match
        requestLayout()
    }

    fun setMediaSize(width: Int, height: Int) {
        // Negative sizes become 0, which onMeasure treats as unknown.
        mediaWidth = width.coerceAtLeast(0)
        mediaHeight = height.coerceAtLeast(0)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!matchVideoDisplayPolicy) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // Only the spec sizes are used; the spec modes are ignored.
        val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeight = MeasureSpec.getSize(heightMeasureSpec)
        if (
            mediaWidth <= 0 ||
            mediaHeight <= 0 ||
            parentWidth <= 0 ||
            parentHeight <= 0
        ) {
            setMeasuredDimension(parentWidth, parentHeight)
            return
        }

        // For example, 1920 by 1080 media gives a ratio of about 1.78, which is passed along with
        // the parent size.
        val (targetWidth, targetHeight) = resolveSquareMediaSize(
            mediaRatio = mediaWidth.toFloat() / mediaHeight.toFloat(),
            parentWidth = parentWidth,
            parentHeight = parentHeight
        )
        setMeasuredDimension(targetWidth, targetHeight)
    }
}
