/*
 * Adapts a list of feed posts to full-screen NativeSquareFeedItemView pages. Bottom inset, detail
 * mode and page-scrolling are stored here and pushed into each view when it is created and when it
 * is attached. Holder actions go out through `onAction` with the adapter position. A recycled
 * holder is reported before its video view is released.
 */
package world.spektalk.mobile

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

internal class NativeSquareFeedAdapter(
    private val onAction: (String, Int, Float?) -> Unit,
    private val onHolderRecycled: (NativeSquareFeedHolder) -> Unit
) : RecyclerView.Adapter<NativeSquareFeedHolder>() {
    private val items = mutableListOf<NativeSquareFeedPost>()
    /**
     * The setters below only store these values. A view picks them up at its next create or
     * attach.
     */
    private var bottomContentInsetDp = 0f
    private var isDetailMode = false
    private var isPageScrolling = false

    init {
        // Stable ids let RecyclerView keep a holder matched to its item across
        // `notifyDataSetChanged`.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeSquareFeedHolder {
        val view = NativeSquareFeedItemView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Set again in onViewAttachedToWindow, so views that come back from the cache or pool
            // get changes made while they were detached.
            setBottomContentInsetDp(bottomContentInsetDp)
            setDetailMode(isDetailMode)
            setPageScrolling(isPageScrolling)
        }
        return NativeSquareFeedHolder(view, onAction)
    }

    override fun onBindViewHolder(holder: NativeSquareFeedHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onViewAttachedToWindow(holder: NativeSquareFeedHolder) {
        holder.feedItemView.setBottomContentInsetDp(bottomContentInsetDp)
        holder.feedItemView.setDetailMode(isDetailMode)
        holder.feedItemView.setPageScrolling(isPageScrolling)
    }

    override fun onViewRecycled(holder: NativeSquareFeedHolder) {
        // The callback runs while the holder still has its video view, and the view is released
        // after that.
        onHolderRecycled(holder)
        holder.feedItemView.releaseVideoView()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        val post = items.getOrNull(position) ?: return RecyclerView.NO_ID
        // The position is part of the key, so the same post at two positions gets two ids. Moving
        // a post also changes its id.
        return "${post.id}#$position".stableLongId()
    }

    fun submit(nextItems: List<NativeSquareFeedPost>) {
        items.clear()
        items.addAll(nextItems)
        // Every page is rebound, and stable ids decide which holders are reused.
        notifyDataSetChanged()
    }

    /**
     * The item is replaced without a notify, so a bound page keeps showing the old post until it
     * is bound again.
     */
    fun updateActions(index: Int, post: NativeSquareFeedPost) {
        if (index !in items.indices) return
        items[index] = post
    }

    fun updateTextState(index: Int, post: NativeSquareFeedPost) {
        if (index !in items.indices) return
        items[index] = post
    }

    fun setBottomContentInsetDp(insetDp: Float) {
        // A negative inset is stored as 0.
        bottomContentInsetDp = insetDp.coerceAtLeast(0f)
    }

    fun setDetailMode(isDetail: Boolean) {
        isDetailMode = isDetail
    }

    fun setPageScrolling(isScrolling: Boolean) {
        isPageScrolling = isScrolling
    }
}
