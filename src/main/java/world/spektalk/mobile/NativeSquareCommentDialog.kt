package world.spektalk.mobile

import android.content.Context
import android.graphics.Color
import android.widget.ImageView

import com.bumptech.glide.Glide

/**
 * An empty URL clears any pending load and shows a solid placeholder.
 */
private fun ImageView.loadCircle(url: String) {
    if (url.isBlank()) {
        clearImage()
        setBackgroundColor(Color.rgb(35, 32, 54))
        return
    }
    // Reused views may still carry the placeholder color.
    setBackgroundColor(Color.TRANSPARENT)
    Glide.with(this)
        .load(url)
        .dontAnimate()
        .circleCrop()
        .into(this)
}

private fun ImageView.loadPlain(url: String) {
    if (url.isBlank()) {
        clearImage()
        return
    }
    Glide.with(this)
        .load(url)
        .dontAnimate()
        .centerCrop()
        .into(this)
}

private fun ImageView.clearImage() {
    // Cancelling the request first stops a late load from overwriting the cleared view.
    Glide.with(this).clear(this)
    setImageDrawable(null)
}

/**
 * Truncates, e.g. 3 at density 2.625 gives 7.875, so 7.
 */
private fun Context.dp(value: Int): Int =
    (value * resources.displayMetrics.density).toInt()
