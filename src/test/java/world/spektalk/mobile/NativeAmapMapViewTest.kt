package world.spektalk.mobile

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.animation.ScaleAnimation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class NativeAmapMapViewTest {
    private val host = Host()
    private lateinit var mapView: MapView
    private lateinit var channel: String

    @After
    fun tearDown() = host.close()

    private fun create(args: Map<String, Any?> = mapOf("latitude" to 31.23, "longitude" to 121.47)): MapView {
        val (id, view) = host.view(NativeAmapMapViewFactory.VIEW_TYPE, args)
        channel = "world.spektalk.mobile/native_amap_$id"
        mapView = view.view as MapView
        return mapView
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call(channel, method, args).value

    private fun events(method: String) = host.dartCalls.filter { it.second == method }.map { it.third as? Map<*, *> }

    private fun icon(color: Int = Color.RED): ByteArray {
        val bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun marker(id: String, lat: Double = 31.23, lng: Double = 121.47, type: String = "post", extra: Map<String, Any?> = emptyMap()) =
        mapOf("id" to id, "type" to type, "latitude" to lat, "longitude" to lng, "iconBytes" to icon()) + extra

    private fun markers(): List<Marker> = mapView.map.markers

    private fun sources(): Set<String> = markers().mapNotNull { (it.`object` as? Map<*, *>)?.get("id")?.toString() }.toSet()

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun tapMarker(lat: Double, lng: Double) {
        val point = mapView.map.projection.toScreenLocation(LatLng(lat, lng))
        touch(MotionEvent.ACTION_DOWN, point.x.toFloat(), point.y - 10f)
        touch(MotionEvent.ACTION_UP, point.x.toFloat(), point.y - 10f)
    }

    @Test
    fun creationClampsZoomSendsMapReadyAndReplacesTheEarlierMap() {
        val first = create(mapOf("latitude" to 31.23, "longitude" to 121.47, "minZoom" to 12.0, "maxZoom" to 10.0, "zoom" to 15.0))
        assertEquals(listOf<Map<*, *>?>(null), events("mapReady"))
        // max below min becomes min, and the zoom is clamped into [min, max].
        assertEquals(12.0, events("cameraIdle").last()!!["maxZoom"])
        assertEquals(12.0, events("cameraIdle").last()!!["zoom"])
        assertEquals(12f, first.map.cameraPosition.zoom)
        create()
        assertEquals("destroyed", first.lifecycle)
        assertEquals("resumed", mapView.lifecycle)
    }

    @Test
    fun setMaxZoomAnswersTheLimitWithTheOverseasCapOutsideChina() {
        create(mapOf("latitude" to 35.68, "longitude" to 139.69, "maxZoom" to 14.0, "overseasMaxZoom" to 9.0, "zoom" to 13.0))
        assertEquals(9f, mapView.map.cameraPosition.zoom)
        assertEquals(mapOf("success" to 9.0), call("setMaxZoom", mapOf("maxZoom" to 16.0)))
        call("moveCamera", mapOf("latitude" to 31.23, "longitude" to 121.47, "animated" to false))
        assertEquals(mapOf("success" to 16.0), call("setMaxZoom", mapOf("maxZoom" to 16.0)))
        // Lowered below the overseas limit, the configured one wins; null means 10.
        assertEquals(mapOf("success" to 10.0), call("setMaxZoom", mapOf("maxZoom" to null)))
        assertEquals(mapOf("success" to 5.0), call("setMaxZoom", mapOf("maxZoom" to 1.0)))
    }

    @Test
    fun moveCameraZoomByAndCameraEvents() {
        create()
        host.dartCalls.clear()
        call("moveCamera", mapOf("latitude" to 30.0, "longitude" to 120.0, "zoom" to 9.5, "animated" to true))
        assertEquals(mapOf("zoom" to 9.5, "maxZoom" to 10.0, "lat" to 30.0, "lng" to 120.0), events("cameraIdle").last())
        assertEquals(1, events("cameraMoveStarted").size)
        call("zoomBy", mapOf("delta" to 1.0))
        // Clamped to the limit of 10.
        assertEquals(10f, mapView.map.cameraPosition.zoom)
        call("moveCamera", mapOf("latitude" to null, "longitude" to 120.0, "zoom" to 5.0))
        assertEquals(10f, mapView.map.cameraPosition.zoom)
    }

    @Test
    fun dragPansTheCameraWithThrottledMoves() {
        create()
        host.idle(400)
        host.dartCalls.clear()
        touch(MotionEvent.ACTION_DOWN, 100f, 300f)
        for (step in 1..10) {
            host.idle(100)
            touch(MotionEvent.ACTION_MOVE, 100f + step * 10, 300f)
        }
        touch(MotionEvent.ACTION_UP, 200f, 300f)
        assertEquals(1, events("cameraMoveStarted").size)
        // One preview per 350 ms of a 1 s drag, the first one at once.
        assertTrue(events("cameraMove").size in 3..4)
        assertEquals(1, events("cameraIdle").size)
    }

    @Test
    fun taps() {
        create()
        call("setMarkers", mapOf("markers" to listOf(
            marker("c1", 31.0, 121.0, "cluster", mapOf("targetLatitude" to 31.0, "targetLongitude" to 121.0, "targetZoom" to 9, "userIds" to listOf("u"), "itemIds" to listOf("p"))),
            marker("u1", 31.3, 121.3, "user"),
            marker("p1", 31.23, 121.6, "post"),
            marker("c2", 31.1, 121.7, "cluster"),
        )))
        tapMarker(31.0, 121.0)
        tapMarker(31.3, 121.3)
        tapMarker(31.23, 121.6)
        tapMarker(31.1, 121.7)
        assertEquals(
            listOf(mapOf("id" to "c1", "latitude" to 31.0, "longitude" to 121.0, "zoom" to 9.0, "userIds" to listOf("u"), "itemIds" to listOf("p"))),
            events("clusterTap")
        )
        assertEquals(listOf(mapOf("id" to "u1")), events("userTap"))
        assertEquals(listOf(mapOf("id" to "p1")), events("postTap"))
    }

    @Test
    fun setMarkersReplacesAllAndSkipsItemsWithoutIdOrIcon() {
        create()
        call("setMarkers", mapOf("markers" to listOf(marker("a"), marker("b", extra = mapOf("animate" to true)))))
        assertEquals(setOf("a", "b"), sources())
        assertNull(markers().first { it.`object`.let { o -> (o as Map<*, *>)["id"] == "a" } }.startedAnimation)
        assertTrue(markers().first { (it.`object` as Map<*, *>)["id"] == "b" }.startedAnimation is ScaleAnimation)
        call("setMarkers", mapOf("markers" to listOf(marker("c"), marker("") , marker("d") - "iconBytes", marker("e") + ("iconBytes" to byteArrayOf(1, 2)))))
        assertEquals(setOf("c"), sources())
    }

    @Test
    fun batchesKeepAddUpdateAndIgnoreStaleIds() {
        create()
        call("setMarkers", mapOf("markers" to listOf(marker("a"), marker("b"))))
        val a = markers().first { (it.`object` as Map<*, *>)["id"] == "a" }
        call("beginMarkerBatch", mapOf("batchId" to 1, "markerIds" to listOf("a", "c")))
        call("beginMarkerBatch", mapOf("batchId" to 2, "markerIds" to listOf("a", "c")))
        call("upsertMarkers", mapOf("batchId" to 1, "markers" to listOf(marker("x"))))
        assertEquals(setOf("a", "b"), sources())
        call("upsertMarkers", mapOf("batchId" to 2, "markers" to listOf(marker("a"), marker("c"))))
        // Unchanged fingerprint: the same marker stays.
        assertSame(a, markers().first { (it.`object` as Map<*, *>)["id"] == "a" })
        call("upsertMarkers", mapOf("batchId" to 2, "markers" to listOf(marker("a", lat = 31.24))))
        assertSame(a, markers().first { (it.`object` as Map<*, *>)["id"] == "a" })
        assertEquals(31.24, a.position.latitude, 0.0)
        call("finishMarkerBatch", mapOf("batchId" to 1))
        call("finishMarkerBatch", mapOf("batchId" to 2))
        // b was left out of the committed batch: kept for 5 s, then removed.
        assertEquals(setOf("a", "b", "c"), sources())
        host.idle(4_900)
        assertEquals(setOf("a", "b", "c"), sources())
        host.idle(200)
        assertEquals(setOf("a", "c"), sources())
    }

    @Test
    fun retentionKeepsAtMost96AndCommitFalseRemovesNothing() {
        create()
        call("setMarkers", mapOf("markers" to (0 until 100).map { marker("m$it", lng = 121.0 + it * 0.001) }))
        call("beginMarkerBatch", mapOf("batchId" to 1, "markerIds" to emptyList<String>()))
        call("finishMarkerBatch", mapOf("batchId" to 1, "commit" to false))
        assertEquals(100, sources().size)
        call("beginMarkerBatch", mapOf("batchId" to 2, "markerIds" to emptyList<String>()))
        call("finishMarkerBatch", mapOf("batchId" to 2))
        assertEquals(96, sources().size)
        host.idle(5_100)
        assertEquals(0, sources().size)
    }

    @Test
    fun preserveExistingLeavesExistingMarkersAlone() {
        create()
        call("setMarkers", mapOf("markers" to listOf(marker("a"))))
        val a = markers().single()
        call("beginMarkerBatch", mapOf("batchId" to 3, "markerIds" to listOf("n"), "preserveExisting" to true))
        call("upsertMarkers", mapOf("batchId" to 3, "markers" to listOf(marker("a", lat = 20.0), marker("n"))))
        call("finishMarkerBatch", mapOf("batchId" to 3))
        host.idle(6_000)
        assertEquals(setOf("a", "n"), sources())
        assertEquals(31.23, a.position.latitude, 0.0)
        assertTrue(markers().first { (it.`object` as Map<*, *>)["id"] == "n" }.startedAnimation != null)
    }

    @Test
    fun markersNearTheBorderGetEdgeProxies() {
        create()
        val edge = mapView.map.projection.fromScreenLocation(android.graphics.Point(3, 300))
        val markerList = listOf(marker("edge", edge.latitude, edge.longitude), marker("mid"))
        call("setMarkers", mapOf("markers" to markerList))
        // A full replacement while the proxy stands must not leave the new source hidden for good.
        call("setMarkers", mapOf("markers" to markerList))
        val proxies = markers().filter { (it.`object` as Map<*, *>)["id"] == "edge" }
        assertEquals(2, proxies.size)
        assertEquals(0f, proxies[0].alpha)
        assertTrue(proxies[1].pixelPosition != null)
        assertEquals(1, markers().count { (it.`object` as Map<*, *>)["id"] == "mid" })
        // Moved to the centre, the proxy goes and the source shows again.
        call("moveCamera", mapOf("latitude" to edge.latitude, "longitude" to edge.longitude, "animated" to false))
        val sourcesNow = markers().filter { (it.`object` as Map<*, *>)["id"] == "edge" }
        assertEquals(1, sourcesNow.size)
        assertEquals(1f, sourcesNow[0].alpha)
        assertNotSame(proxies[1], sourcesNow[0])
    }

    @Test
    fun hostLifecycleAndVisibilityDriveTheMap() {
        create()
        host.controller.pause()
        assertEquals("paused", mapView.lifecycle)
        host.controller.resume()
        assertEquals("resumed", mapView.lifecycle)
        call("setVisible", mapOf("visible" to false))
        host.idle(150)
        assertEquals("resumed", mapView.lifecycle)
        host.idle(50)
        assertEquals("paused", mapView.lifecycle)
        call("setVisible", mapOf("visible" to true))
        host.idle(0)
        assertEquals("resumed", mapView.lifecycle)
        host.dispose(0)
        assertEquals("destroyed", mapView.lifecycle)
        assertEquals("notImplemented", call("setVisible"))
    }
}
