/*
 * Measures a TextureView so that it keeps the video's aspect ratio within the space the parent
 * offers. setVideoSize stores the dimensions and requests layout. onMeasure then passes the ratio
 * and the available size to resolveSquareMediaSize. Until a valid video size is known, it takes
 * the full available size.
 */
package world.spektalk.mobile

import android.content.Context
import android.view.TextureView

internal class NativeSquareAspectRatioTextureView(context: Context) : TextureView(context) {
  private var videoWidth = 0
  private var videoHeight = 0

  fun setVideoSize(width: Int, height: Int) {
    // A zero or negative size is ignored, so the previous dimensions and layout stay in place.
    if (width <= 0 || height <= 0) {
      return
    }
    videoWidth = width
    videoHeight = height
    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
    val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
    if (videoWidth <= 0 || videoHeight <= 0 || availableWidth <= 0 || availableHeight <= 0) {
      setMeasuredDimension(availableWidth, availableHeight)
      return
    }

    // For example, 1920x1080 gives a ratio of about 1.78.
    val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()
    val (targetWidth, targetHeight) = resolveSquareMediaSize(
      videoRatio,
      availableWidth,
      availableHeight
    )
    setMeasuredDimension(targetWidth, targetHeight)
  }
}
