/*
 * Wraps one feed item view. It turns the view's tap and video-seek callbacks into the adapter's
 * `onAction` calls, tagged with the holder's current position. Only `videoSeek` carries a progress
 * value; the other actions pass null.
 */
package world.spektalk.mobile

import androidx.recyclerview.widget.RecyclerView

internal class NativeSquareFeedHolder(
    val feedItemView: NativeSquareFeedItemView,
    private val onAction: (String, Int, Float?) -> Unit
) : RecyclerView.ViewHolder(feedItemView) {
    /**
     * `bindingAdapterPosition` is read at event time, not bind time, so it follows moves. An event
     * is dropped while the holder has no position, for example during removal.
     */
    init {
        feedItemView.onAction = { action ->
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onAction(action, position, null)
        }
        feedItemView.onVideoSeekStart = {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onAction("videoSeekStart", position, null)
        }
        feedItemView.onVideoSeek = { progress ->
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onAction("videoSeek", position, progress)
        }
        feedItemView.onVideoSeekEnd = {
            val position = bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onAction("videoSeekEnd", position, null)
        }
    }

    fun bind(post: NativeSquareFeedPost) {
        feedItemView.bind(post)
    }
}
