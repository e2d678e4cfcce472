/*
 * Feeds a RecyclerView of full-size, black-backed image pages from a list of image URLs, binding
 * each position through a gallery holder. submit replaces the whole list and redraws every item.
 */
package world.spektalk.mobile

import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

internal class NativeSquareGalleryAdapter : RecyclerView.Adapter<NativeSquareGalleryHolder>() {
    private val images = mutableListOf<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeSquareGalleryHolder {
        return NativeSquareGalleryHolder(
            ImageView(parent.context).apply {
                // Each page fills the RecyclerView, and FIT_CENTER letterboxes the image on the
                // black background.
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                scaleType = ImageView.ScaleType.FIT_CENTER
                setBackgroundColor(Color.BLACK)
            }
        )
    }

    override fun onBindViewHolder(holder: NativeSquareGalleryHolder, position: Int) {
        holder.bind(images[position])
    }

    override fun getItemCount(): Int = images.size

    /**
     * The incoming list is copied, so later changes to it are not seen until the next submit. An
     * empty list leaves zero pages.
     */
    fun submit(nextImages: List<String>) {
        images.clear()
        images.addAll(nextImages)
        notifyDataSetChanged()
    }
}
