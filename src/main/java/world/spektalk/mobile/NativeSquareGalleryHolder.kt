/*
 * Holds one gallery page and loads its image URL into it with Glide, without a fade animation.
 */
package world.spektalk.mobile

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

internal class NativeSquareGalleryHolder(
    private val imageView: ImageView
) : RecyclerView.ViewHolder(imageView) {
    fun bind(imageUrl: String) {
        // Uses the application context, so the load is not tied to the lifecycle of the view's
        // activity.
        Glide.with(imageView.context.applicationContext)
            .load(imageUrl)
            .dontAnimate()
            .into(imageView)
    }
}
