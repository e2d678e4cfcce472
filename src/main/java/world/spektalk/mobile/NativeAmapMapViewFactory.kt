/*
 * Creates the native map platform views for Flutter and keeps at most one alive. Each new view
 * disposes the earlier ones first. The host activity's resume, pause and destroy calls are passed
 * on to every live view. Each view removes itself from the live set through its dispose callback.
 */
package world.spektalk.mobile

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Keeps a single live native map view: creating a new platform view first
 * disposes every previously created one.
 */
class NativeAmapMapViewFactory(
    private val activityContext: Context,
    private val messenger: BinaryMessenger,
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    /**
     * Holds the views not yet disposed. Loops iterate over a copy because a view's onDispose
     * callback removes it from this set during the loop.
     */
    private val activeViews = mutableSetOf<NativeAmapMapView>()
    /**
     * New views start in the host's current resumed state, even if they are created between the
     * lifecycle calls.
     */
    private var isHostResumed = false

    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView {
        disposeActiveViewsForReplacement()
        val creationParams = args as? Map<*, *> ?: emptyMap<Any?, Any?>()
        val view = NativeAmapMapView(
            context = activityContext,
            messenger = messenger,
            viewId = viewId,
            params = creationParams,
            initialHostResumed = isHostResumed,
            onDispose = { disposed -> activeViews.remove(disposed) },
        )
        activeViews += view
        return view
    }

    fun onHostResume() {
        isHostResumed = true
        activeViews.toList().forEach { it.onHostResume() }
    }

    fun onHostPause() {
        isHostResumed = false
        activeViews.toList().forEach { it.onHostPause() }
    }

    fun onHostDestroy() {
        // Views get onHostDestroy rather than dispose, then the set is emptied without waiting for
        // callbacks.
        activeViews.toList().forEach { it.onHostDestroy() }
        activeViews.clear()
    }

    private fun disposeActiveViewsForReplacement() {
        activeViews.toList().forEach { it.dispose() }
        activeViews.clear()
    }

    companion object {
        const val VIEW_TYPE = "world.spektalk.mobile/native_amap"
    }
}
