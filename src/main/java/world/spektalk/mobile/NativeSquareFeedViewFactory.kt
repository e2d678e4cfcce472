/*
 * Creates native feed platform views for Flutter and passes host lifecycle, playback and
 * visibility commands on to every live view. The factory remembers the last host resume state and
 * the visibility flag, so a view created later starts in the same state. Each view removes itself
 * from the set through the close callback given at creation. Every broadcast loops over a copy of
 * the set, so a view that closes during the loop does not change the collection being iterated.
 */
package world.spektalk.mobile

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeSquareFeedViewFactory(
    private val context: Context,
    private val messenger: BinaryMessenger
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private val feedViews = mutableSetOf<NativeSquareFeedView>()
    private var isHostResumed = true
    private var areFeedViewsVisible = true

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a map fall back to an empty map instead of failing the cast.
        val creationParams = args as? Map<*, *> ?: emptyMap<Any, Any>()
        return NativeSquareFeedView(
            context = context,
            messenger = messenger,
            viewId = viewId,
            params = creationParams,
            initialHostResumed = isHostResumed
        ) { closingView ->
            feedViews.remove(closingView)
        }.also { feedView ->
            feedViews.add(feedView)
            feedView.setNativeViewVisible(areFeedViewsVisible)
        }
    }

    fun onHostResume() {
        isHostResumed = true
        feedViews.toList().forEach { feedView ->
            feedView.onHostResume()
            // The hidden state is applied again after each view's own resume, so views hidden by
            // prepareForLogout or setAllVisible(false) stay hidden.
            if (!areFeedViewsVisible) {
                feedView.setNativeViewVisible(false)
            }
        }
    }

    fun onHostPause() {
        isHostResumed = false
        feedViews.toList().forEach { it.onHostPause() }
    }

    fun pauseAllPlayback() {
        feedViews.toList().forEach { it.pauseNativePlayback() }
    }

    fun prepareForLogout() {
        areFeedViewsVisible = false
        feedViews.toList().forEach { it.prepareForLogout() }
    }

    fun resumeAllPlayback() {
        // Playback resumes only while the host is resumed and views are visible. For example,
        // after prepareForLogout this call does nothing until setAllVisible(true) is called.
        if (!isHostResumed || !areFeedViewsVisible) {
            return
        }
        feedViews.toList().forEach { it.resumeNativePlayback() }
    }

    fun setAllVisible(visible: Boolean) {
        areFeedViewsVisible = visible
        feedViews.toList().forEach { it.setNativeViewVisible(visible) }
    }

    /**
     * Views are told to destroy before the set is cleared, and the resume and visibility flags
     * keep their last values.
     */
    fun onHostDestroy() {
        feedViews.toList().forEach { it.onHostDestroy() }
        feedViews.clear()
    }

    companion object {
        const val VIEW_TYPE = "world.spektalk.mobile/native_square_feed"
    }
}
