/*
 * Embeds a native map as a Flutter platform view and drives it through a per-view method channel.
 * Incoming calls move or zoom the camera, set the maximum zoom, toggle visibility and replace or
 * incrementally update markers; map load, camera movement and marker taps go back out as channel
 * events. Markers live in parallel maps keyed by item id (marker, bitmap, content fingerprint),
 * filled either wholesale by setMarkers or through a begin/upsert/finish batch whose leftover
 * markers linger briefly before removal. After camera changes and marker updates, markers near the
 * view border are swapped for screen-positioned proxies. MapView resume/pause follows host
 * lifecycle, channel visibility and window attachment, and dispose tears everything down once.
 */
package world.spektalk.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.CoordinateConverter
import com.amap.api.maps.MapView
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.UiSettings
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.animation.AlphaAnimation
import com.amap.api.maps.model.animation.AnimationSet
import com.amap.api.maps.model.animation.ScaleAnimation
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The host reports lifecycle through onHostResume/onHostPause/onHostDestroy, and onDispose is
 * called once during dispose so the owner can drop its reference.
 */
class NativeAmapMapView(
  context: Context,
  messenger: BinaryMessenger,
  viewId: Int,
  params: Map<*, *>,
  initialHostResumed: Boolean,
  private val onDispose: (NativeAmapMapView) -> Unit,
) : PlatformView, MethodChannel.MethodCallHandler {
  private val mapView = MapView(context)
  private val mainHandler = Handler(Looper.getMainLooper())
  private val density = context.resources.displayMetrics.density
  /**
   * The channel name includes viewId, so several map views can coexist with separate channels.
   */
  private val channel = MethodChannel(messenger, "world.spektalk.mobile/native_amap_$viewId")
  /**
   * Live markers keyed by item id; markerBitmaps and markerFingerprints use the same keys and are
   * kept in step with this map.
   */
  private val markers = mutableMapOf<String, Marker>()
  private val markerBitmaps = mutableMapOf<String, Bitmap>()
  /**
   * Hash of each marker's source fields, compared in upsertMarkers to skip items whose content is
   * unchanged.
   */
  private val markerFingerprints = mutableMapOf<String, Int>()
  /**
   * Id to elapsedRealtime deadline for markers left out of a committed batch; they stay visible
   * until the deadline or until an upsert lists them again.
   */
  private val staleMarkerExpiry = linkedMapOf<String, Long>()
  /**
   * Proxy markers for ids currently near the view border, with the source marker's alpha before it
   * was hidden stored under the same id.
   */
  private val edgeMarkerProxies = mutableMapOf<String, Marker>()
  private val edgeMarkerSourceAlphas = mutableMapOf<String, Float>()
  /**
   * Batch state set by beginMarkerBatch; upsert and finish calls with a different id are ignored,
   * and setMarkers or finishMarkerBatch reset it.
   */
  private var activeMarkerBatchId: Long? = null
  private var activeMarkerBatchIds: Set<String> = emptySet()
  private var activeMarkerBatchPreserveExisting = false
  private var isDisposed = false
  /**
   * These two flags, together with window attachment and isDisposed, decide whether the MapView
   * should be resumed; isMapResumed records what was last sent so onResume and onPause stay
   * paired.
   */
  private var isHostResumed = initialHostResumed
  private var isNativeVisible = true
  private var isMapResumed = false
  private var pendingLifecycleRunnable: Runnable? = null
  /**
   * Zoom limits; activeMaxZoom is the one applied to the map and is either configuredMaxZoom or
   * overseasMaxZoom, depending on the camera target's region.
   */
  private var configuredMinZoom = 5f
  private var configuredMaxZoom = 10f
  private var activeMaxZoom = 10f
  private var overseasMaxZoom = 9f
  private var isCameraMoving = false
  /**
   * Throttle clock for cameraMove events, reset to 0 at the start of each movement so the first
   * change is always reported.
   */
  private var lastCameraPreviewAt = 0L
  private var lastEdgeProxyUpdateAt = 0L
  private val staleMarkerCleanupRunnable = Runnable {
    pruneStaleMarkers()
  }
  /**
   * Attaching to or detaching from a window changes shouldResumeMap, so both callbacks re-evaluate
   * the lifecycle.
   */
  private val attachStateListener = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
      updateMapLifecycle()
    }

    override fun onViewDetachedFromWindow(view: View) {
      updateMapLifecycle()
    }
  }
  private val amap: AMap

  override fun getView(): View = mapView

  /**
   * Privacy flags and the key are applied before mapView.onCreate and before the map object is
   * read; the channel handler is installed before configureMap registers listeners that send
   * events on it.
   */
  init {
    val appContext = context.applicationContext
    val apiKey = params["apiKey"]?.toString().orEmpty()
    configurePrivacyAndKey(appContext, apiKey)
    mapView.onCreate(null)
    mapView.addOnAttachStateChangeListener(attachStateListener)
    amap = mapView.map
    channel.setMethodCallHandler(this)
    configureMap(params)
    // At this point the view may not be attached yet, in which case the map stays paused until the
    // attach listener runs.
    updateMapLifecycle()
  }

  /**
   * Idempotent through isDisposed, so onHostDestroy followed by the platform's own dispose does no
   * second teardown.
   */
  override fun dispose() {
    if (isDisposed) {
      return
    }

    isDisposed = true
    onDispose(this)
    // Markers, proxies and bitmaps are released and the channel handler removed before the map is
    // cleared, so no later call reaches a destroyed map.
    clearMarkers()
    channel.setMethodCallHandler(null)
    pendingLifecycleRunnable?.let { mainHandler.removeCallbacks(it) }
    pendingLifecycleRunnable = null
    mapView.removeOnAttachStateChangeListener(attachStateListener)
    amap.clear()
    // Sends onPause first if the map is resumed, so onDestroy always follows a paused state.
    pauseMapIfNeeded()
    mapView.onDestroy()
  }

  fun onHostResume() {
    if (isDisposed) {
      return
    }
    isHostResumed = true
    updateMapLifecycle()
  }

  fun onHostPause() {
    if (isDisposed) {
      return
    }
    isHostResumed = false
    updateMapLifecycle()
  }

  fun onHostDestroy() {
    dispose()
  }

  /**
   * Every known method replies success even when its arguments are missing or it does nothing; a
   * null batchId makes the batch calls no-ops, and setMaxZoom replies with the effective maximum.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "moveCamera" -> {
        val lat = call.argument<Double>("latitude")
        val lng = call.argument<Double>("longitude")
        val zoom = call.argument<Double>("zoom")
        val animated = call.argument<Boolean>("animated") ?: true
        moveCamera(lat, lng, zoom, animated)
        result.success(null)
      }
      "setVisible" -> {
        val visible = call.argument<Boolean>("visible") ?: true
        setVisible(visible)
        result.success(null)
      }
      "zoomBy" -> {
        val delta = call.argument<Double>("delta") ?: 0.0
        zoomBy(delta)
        result.success(null)
      }
      "setMaxZoom" -> {
        val maxZoom = call.argument<Double>("maxZoom")
        result.success(setMaxZoom(maxZoom).toDouble())
      }
      "setMarkers" -> {
        val items = call.argument<List<Map<String, Any?>>>("markers") ?: emptyList()
        val startedAt = SystemClock.elapsedRealtime()
        Log.d(LOG_TAG, "setMarkers received count=${items.size} current=${markers.size}")
        setMarkers(items)
        Log.d(LOG_TAG, "setMarkers returned current=${markers.size} elapsed=${SystemClock.elapsedRealtime() - startedAt}ms")
        result.success(null)
      }
      "beginMarkerBatch" -> {
        val batchId = call.argument<Number>("batchId")?.toLong()
        // Ids are stringified so numeric ids match marker keys, which buildMarker also produces
        // with toString.
        val markerIds = (call.argument<List<Any?>>("markerIds") ?: emptyList())
          .map { it.toString() }
          .toSet()
        val preserveExisting = call.argument<Boolean>("preserveExisting") ?: false
        if (batchId != null) {
          beginMarkerBatch(batchId, markerIds, preserveExisting)
        }
        result.success(null)
      }
      "upsertMarkers" -> {
        val batchId = call.argument<Number>("batchId")?.toLong()
        val items = call.argument<List<Map<String, Any?>>>("markers") ?: emptyList()
        val startedAt = SystemClock.elapsedRealtime()
        if (batchId != null) {
          upsertMarkers(batchId, items)
        }
        Log.d(LOG_TAG, "upsertMarkers batch=$batchId input=${items.size} current=${markers.size} elapsed=${SystemClock.elapsedRealtime() - startedAt}ms")
        result.success(null)
      }
      "finishMarkerBatch" -> {
        val batchId = call.argument<Number>("batchId")?.toLong()
        val commit = call.argument<Boolean>("commit") ?: true
        if (batchId != null) {
          finishMarkerBatch(batchId, commit)
        }
        result.success(null)
      }
      else -> result.notImplemented()
    }
  }

  /**
   * Both privacy flags are set to true on every construction, and an empty or blank key leaves any
   * previously set key in place.
   */
  private fun configurePrivacyAndKey(context: Context, apiKey: String) {
    MapsInitializer.updatePrivacyShow(context, true, true)
    MapsInitializer.updatePrivacyAgree(context, true)
    if (apiKey.isNotBlank()) {
      MapsInitializer.setApiKey(apiKey)
    }
  }

  /**
   * Limits are clamped so that 3 ≤ min ≤ max ≤ 20 and min ≤ overseas ≤ max; for example, minZoom
   * 2, maxZoom 25 and overseasMaxZoom 12 become 3, 20 and 20. The starting zoom (default 8) is
   * then clamped to the range for the initial position.
   */
  private fun configureMap(params: Map<*, *>) {
    val lat = (params["latitude"] as? Number)?.toDouble() ?: 39.909187
    val lng = (params["longitude"] as? Number)?.toDouble() ?: 116.397451
    val initialLatLng = LatLng(lat, lng)
    configuredMinZoom = ((params["minZoom"] as? Number)?.toFloat() ?: 5f).coerceIn(3f, 20f)
    configuredMaxZoom = ((params["maxZoom"] as? Number)?.toFloat() ?: 10f)
      .coerceIn(configuredMinZoom, 20f)
    overseasMaxZoom = ((params["overseasMaxZoom"] as? Number)?.toFloat() ?: 9f)
      .coerceIn(configuredMinZoom, configuredMaxZoom)
    activeMaxZoom = resolveMaxZoom(initialLatLng)
    val zoom = ((params["zoom"] as? Number)?.toFloat() ?: 8f)
      .coerceIn(configuredMinZoom, activeMaxZoom)
    amap.mapType = AMap.MAP_TYPE_NIGHT
    amap.isTrafficEnabled = false
    amap.showIndoorMap(false)
    amap.setMinZoomLevel(configuredMinZoom)
    amap.setMaxZoomLevel(activeMaxZoom)
    amap.setOnMapLoadedListener {
      channel.invokeMethod("mapReady", null)
    }
    // Each change callback refreshes edge proxies, but cameraMove is sent at most once per
    // CAMERA_PREVIEW_INTERVAL_MS; cameraMoveStarted fires once per movement, because only
    // onCameraChangeFinish clears isCameraMoving.
    amap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
      override fun onCameraChange(position: CameraPosition?) {
        if (!isCameraMoving) {
          isCameraMoving = true
          lastCameraPreviewAt = 0L
          Log.d(LOG_TAG, "cameraMoveStarted")
          channel.invokeMethod("cameraMoveStarted", null)
        }
        updateEdgeMarkerProxies()
        val camera = position ?: amap.cameraPosition
        val now = SystemClock.elapsedRealtime()
        if (now - lastCameraPreviewAt < CAMERA_PREVIEW_INTERVAL_MS) {
          return
        }
        lastCameraPreviewAt = now
        channel.invokeMethod(
          "cameraMove",
          mapOf(
            "zoom" to camera.zoom.toDouble(),
            "maxZoom" to activeMaxZoom.toDouble(),
            "lat" to camera.target.latitude,
            "lng" to camera.target.longitude,
          ),
        )
      }

      // If the new position crosses into a region with a lower limit and the zoom exceeds it, the
      // camera is snapped to the limit and no cameraIdle is sent for this position.
      override fun onCameraChangeFinish(position: CameraPosition?) {
        isCameraMoving = false
        updateEdgeMarkerProxies(force = true)
        val camera = position ?: amap.cameraPosition
        val zoom = camera.zoom
        val target = camera.target
        if (updateZoomLimitForCurrentRegion(target, zoom)) {
          return
        }
        Log.d(LOG_TAG, "cameraIdle lat=${target.latitude} lng=${target.longitude} zoom=$zoom maxZoom=$activeMaxZoom")
        channel.invokeMethod(
          "cameraIdle",
          mapOf(
            "zoom" to zoom.toDouble(),
            "maxZoom" to activeMaxZoom.toDouble(),
            "lat" to target.latitude,
            "lng" to target.longitude,
          ),
        )
      }
    })
    // Proxies copy their source's object, so tapping a proxy reports the same item. Returning true
    // marks every marker click as handled, including those with no recognised type; cluster taps
    // without target coordinates send nothing.
    amap.setOnMarkerClickListener { marker ->
      val item = marker.`object` as? Map<*, *>
      when {
        item?.get("type") == "cluster" -> {
          val targetLatitude = item["targetLatitude"] as? Number
          val targetLongitude = item["targetLongitude"] as? Number
          val targetZoom = item["targetZoom"] as? Number
          if (targetLatitude != null && targetLongitude != null) {
            channel.invokeMethod(
              "clusterTap",
              mapOf(
                "id" to item["id"].toString(),
                "latitude" to targetLatitude.toDouble(),
                "longitude" to targetLongitude.toDouble(),
                "zoom" to targetZoom?.toDouble(),
                "userIds" to item["userIds"],
                "itemIds" to item["itemIds"],
              ),
            )
          }
        }
        item?.get("type") == "user" ->
          channel.invokeMethod("userTap", mapOf("id" to item["id"].toString()))
        item?.get("type") == "post" ->
          channel.invokeMethod("postTap", mapOf("id" to item["id"].toString()))
      }
      true
    }

    val settings = amap.uiSettings
    settings.isZoomControlsEnabled = false
    settings.isCompassEnabled = false
    settings.isScaleControlsEnabled = false
    settings.isRotateGesturesEnabled = false
    settings.isTiltGesturesEnabled = false
    settings.isMyLocationButtonEnabled = false
    // The logo is hidden unless showMapLogo is exactly true.
    if (!(params["showMapLogo"] as? Boolean ?: false)) {
      hideMapLogo(settings)
    }
    amap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, zoom))
  }

  /**
   * Calls the setter by reflection, and runCatching swallows any failure, leaving the logo as it
   * was.
   */
  private fun hideMapLogo(settings: UiSettings) {
    runCatching {
      UiSettings::class.java
        .getDeclaredMethod("setLogoEnable", Boolean::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .invoke(settings, false)
    }
  }

  /**
   * All new markers are built before the old ones are cleared, so a failure partway leaves the
   * previous set on screen and removes whatever was already built. With duplicate ids the last
   * item wins and the earlier built marker is discarded. Calling this also cancels any open batch,
   * so that batch's later upsert or finish calls are ignored as stale.
   */
  private fun setMarkers(items: List<Map<String, Any?>>) {
    val startedAt = SystemClock.elapsedRealtime()
    val previousCount = markers.size
    val nextMarkers = linkedMapOf<String, BuiltMarker>()
    val nextFingerprints = mutableMapOf<String, Int>()
    activeMarkerBatchId = null
    activeMarkerBatchIds = emptySet()
    activeMarkerBatchPreserveExisting = false
    try {
      items.forEach { item ->
        val marker = buildMarker(item) ?: return@forEach
        nextMarkers.put(marker.id, marker)?.let(::discardBuiltMarker)
        nextFingerprints[marker.id] = markerFingerprint(item)
      }
      // clearMarkers also drops stale retention and proxies; the proxies are rebuilt by the forced
      // update below.
      clearMarkers()
      nextMarkers.values.forEach { built ->
        markers[built.id] = built.marker
        markerBitmaps[built.id] = built.bitmap
        markerFingerprints[built.id] = nextFingerprints[built.id] ?: 0
      }
      updateEdgeMarkerProxies(force = true)
      Log.d(
        LOG_TAG,
        "setMarkers applied old=$previousCount new=${nextMarkers.size} elapsed=${SystemClock.elapsedRealtime() - startedAt}ms",
      )
    } catch (throwable: Throwable) {
      Log.e(LOG_TAG, "setMarkers failed input=${items.size} built=${nextMarkers.size}", throwable)
      nextMarkers.values.forEach(::discardBuiltMarker)
    }
  }

  /**
   * Expired stale markers are pruned first so they are not counted as current by the new batch.
   */
  private fun beginMarkerBatch(batchId: Long, ids: Set<String>, preserveExisting: Boolean) {
    pruneStaleMarkers()
    activeMarkerBatchId = batchId
    activeMarkerBatchIds = ids
    activeMarkerBatchPreserveExisting = preserveExisting
    Log.d(
      LOG_TAG,
      "beginMarkerBatch batch=$batchId target=${ids.size} preserveExisting=$preserveExisting current=${markers.size}",
    )
  }

  /**
   * Items with the same fingerprint as the live marker are skipped; changed ones update the
   * existing marker in place and new ids get a new marker. Any listed id is taken out of stale
   * retention, so a marker about to expire is kept again.
   */
  private fun upsertMarkers(batchId: Long, items: List<Map<String, Any?>>) {
    if (activeMarkerBatchId != batchId) {
      Log.d(LOG_TAG, "upsertMarkers ignored stale batch=$batchId active=$activeMarkerBatchId")
      return
    }

    val nextMarkers = linkedMapOf<String, BuiltMarker>()
    val nextFingerprints = mutableMapOf<String, Int>()
    var skippedCount = 0
    var reusedCount = 0
    var addedCount = 0
    try {
      items.forEach { item ->
        val id = item["id"]?.toString().orEmpty()
        val iconBytes = item["iconBytes"] as? ByteArray
        if (id.isEmpty() || iconBytes == null) {
          return@forEach
        }
        staleMarkerExpiry.remove(id)
        // In a preserveExisting batch, existing markers are left untouched whatever their content,
        // and only new ids are added.
        if (activeMarkerBatchPreserveExisting && markers.containsKey(id)) {
          skippedCount += 1
          return@forEach
        }
        val fingerprint = markerFingerprint(item, iconBytes)
        if (markers.containsKey(id) && markerFingerprints[id] == fingerprint) {
          skippedCount += 1
          return@forEach
        }
        val built = buildMarker(item, markers[id]) ?: return@forEach
        if (activeMarkerBatchPreserveExisting && !built.reusedExisting) {
          startMarkerPrefetchEntranceAnimation(built.marker)
        }
        if (built.reusedExisting) {
          reusedCount += 1
        } else {
          addedCount += 1
        }
        nextMarkers.put(built.id, built)?.let(::discardBuiltMarker)
        nextFingerprints[built.id] = fingerprint
      }
      nextMarkers.values.forEach { built ->
        val previous = markers[built.id]
        if (previous != null && previous !== built.marker) {
          previous.remove()
        }
        markers[built.id] = built.marker
        val previousBitmap = markerBitmaps.put(built.id, built.bitmap)
        markerFingerprints[built.id] = nextFingerprints[built.id] ?: 0
        if (previousBitmap != null && previousBitmap !== built.bitmap) {
          // The replaced bitmap is recycled one second later rather than at once.
          recycleBitmapLater(previousBitmap)
        }
      }
      updateEdgeMarkerProxies(force = true)
      scheduleStaleMarkerCleanup()
      if (skippedCount > 0) {
        Log.d(
          LOG_TAG,
          "upsertMarkers skippedUnchanged=$skippedCount changed=${nextMarkers.size} reused=$reusedCount added=$addedCount",
        )
      } else if (nextMarkers.isNotEmpty()) {
        Log.d(
          LOG_TAG,
          "upsertMarkers changed=${nextMarkers.size} reused=$reusedCount added=$addedCount",
        )
      }
    } catch (throwable: Throwable) {
      Log.e(LOG_TAG, "upsertMarkers failed input=${items.size} built=${nextMarkers.size}", throwable)
      nextMarkers.values.forEach(::discardBuiltMarker)
    }
  }

  /**
   * On commit of a non-preserving batch, live markers not listed in beginMarkerBatch enter stale
   * retention instead of being removed. For example, live {a, b, c} with batch ids {b, c, d} keeps
   * a visible for STALE_MARKER_RETENTION_MS. With commit false, nothing is marked stale.
   */
  private fun finishMarkerBatch(batchId: Long, commit: Boolean) {
    if (activeMarkerBatchId != batchId) {
      Log.d(LOG_TAG, "finishMarkerBatch ignored stale batch=$batchId active=$activeMarkerBatchId")
      return
    }
    if (commit && !activeMarkerBatchPreserveExisting) {
      val staleIds = markers.keys.filterNot { it in activeMarkerBatchIds }
      retainStaleMarkers(staleIds)
    }
    Log.d(LOG_TAG, "finishMarkerBatch batch=$batchId commit=$commit current=${markers.size} retained=${staleMarkerExpiry.size}")
    activeMarkerBatchId = null
    activeMarkerBatchIds = emptySet()
    activeMarkerBatchPreserveExisting = false
  }

  /**
   * Returns null when the id is empty, coordinates or icon bytes are missing, or decoding fails.
   * With existingMarker, its options are replaced in place and no new map marker is added. On an
   * exception, the bitmaps decoded here are recycled and the exception is rethrown for the caller
   * to discard earlier builds.
   */
  private fun buildMarker(item: Map<String, Any?>, existingMarker: Marker? = null): BuiltMarker? {
    val id = item["id"]?.toString().orEmpty()
    if (id.isEmpty()) {
      return null
    }
    val lat = (item["latitude"] as? Number)?.toDouble() ?: return null
    val lng = (item["longitude"] as? Number)?.toDouble() ?: return null
    val iconBytes = item["iconBytes"] as? ByteArray ?: return null
    val bitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.size)

    if (bitmap == null) {
      // Logs only the byte count and the first 12 bytes of the icon data.
      Log.e(LOG_TAG, "Marker icon decode failed id=$id bytes=${iconBytes.size} header=${iconBytes.take(12).joinToString(",")}")
      return null
    }
    var scaledBitmap: Bitmap? = null

    try {
      val markerBitmap = scaleMarkerBitmapIfNeeded(bitmap, item)
      scaledBitmap = markerBitmap
      // When scaling produced a new bitmap the decoded one is no longer needed; otherwise both
      // names refer to the same bitmap and nothing is recycled.
      recycleDecodedBitmapIfNeeded(bitmap, markerBitmap)
      val options = MarkerOptions()
        .position(LatLng(lat, lng))
        .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
        .anchor(
          (item["anchorX"] as? Number)?.toFloat() ?: 0.5f,
          (item["anchorY"] as? Number)?.toFloat() ?: 1f,
        )
        .zIndex((item["zIndex"] as? Number)?.toFloat() ?: 0f)

      // The pop animation applies only to newly added markers, and only when item["animate"] is
      // exactly true.
      val marker = existingMarker ?: amap.addMarker(options).also {
        it.`object` = item
        startMarkerPopAnimation(it, item)
      }
      if (existingMarker != null) {
        marker.setMarkerOptions(options)
        // A visible proxy carries its own copy of the icon, anchor and z-index, so it is updated
        // to match the reused marker.
        edgeMarkerProxies[id]?.let { proxy ->
          proxy.setIcon(options.icon)
          proxy.setAnchor(options.anchorU, options.anchorV)
          proxy.zIndex = options.zIndex
        }
      }
      marker.`object` = item
      edgeMarkerProxies[id]?.`object` = item
      // A reused marker mirrored by an edge proxy must stay hidden; a new one gets its own proxy.
      if (existingMarker != null && edgeMarkerProxies.containsKey(id)) {
        marker.alpha = 0f
      }
      return BuiltMarker(id = id, marker = marker, bitmap = markerBitmap, reusedExisting = existingMarker != null)
    } catch (throwable: Throwable) {
      scaledBitmap?.takeIf { !it.isRecycled }?.recycle()
      bitmap.takeIf { !it.isRecycled }?.recycle()
      throw throwable
    }
  }

  /**
   * Combines every field that affects how a marker looks or what a tap sends, plus the icon's size
   * and content hash; "animate" is not included, so changing only it counts as unchanged.
   */
  private fun markerFingerprint(item: Map<String, Any?>, iconBytes: ByteArray? = item["iconBytes"] as? ByteArray): Int {
    return listOf(
      item["id"],
      item["type"],
      item["latitude"],
      item["longitude"],
      item["anchorX"],
      item["anchorY"],
      item["zIndex"],
      item["displayWidth"],
      item["displayHeight"],
      item["targetLatitude"],
      item["targetLongitude"],
      item["targetZoom"],
      item["userIds"],
      item["itemIds"],
      iconBytes?.size,
      iconBytes?.contentHashCode(),
    ).hashCode()
  }

  /**
   * putIfAbsent keeps an id's first deadline, so repeated batches that omit it do not extend
   * retention. Past MAX_RETAINED_STALE_MARKERS, the entries with the earliest deadline are removed
   * at once; for example, 100 retained ids lose the 4 oldest.
   */
  private fun retainStaleMarkers(ids: List<String>) {
    if (ids.isEmpty()) {
      return
    }
    val expiresAt = SystemClock.elapsedRealtime() + STALE_MARKER_RETENTION_MS
    ids.forEach { id ->
      if (markers.containsKey(id)) {
        staleMarkerExpiry.putIfAbsent(id, expiresAt)
      }
    }
    while (staleMarkerExpiry.size > MAX_RETAINED_STALE_MARKERS) {
      val oldest = staleMarkerExpiry.minByOrNull { it.value } ?: break
      // removeMarker also deletes the expiry entry, which is what makes this loop shrink.
      removeMarker(oldest.key)
    }
    scheduleStaleMarkerCleanup()
  }

  private fun pruneStaleMarkers() {
    if (staleMarkerExpiry.isEmpty()) {
      return
    }
    val now = SystemClock.elapsedRealtime()
    // Copied to a list first, because removeMarker modifies staleMarkerExpiry.
    val expired = staleMarkerExpiry.filterValues { it <= now }.keys.toList()
    expired.forEach(::removeMarker)
    scheduleStaleMarkerCleanup()
  }

  /**
   * Keeps a single pending cleanup aimed at the earliest deadline, with at least 1 ms delay; when
   * nothing is retained it only cancels.
   */
  private fun scheduleStaleMarkerCleanup() {
    mainHandler.removeCallbacks(staleMarkerCleanupRunnable)
    val nextExpiry = staleMarkerExpiry.values.minOrNull() ?: return
    val delay = (nextExpiry - SystemClock.elapsedRealtime()).coerceAtLeast(1L)
    mainHandler.postDelayed(staleMarkerCleanupRunnable, delay)
  }

  private fun recycleBitmapLater(bitmap: Bitmap) {
    mainHandler.postDelayed({
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
    }, UPDATED_BITMAP_RECYCLE_DELAY_MS)
  }

  /**
   * The proxy is removed before the marker so its saved alpha is restored while the source is
   * still in markers.
   */
  private fun removeMarker(id: String) {
    staleMarkerExpiry.remove(id)
    removeEdgeMarkerProxy(id)
    markers.remove(id)?.remove()
    markerFingerprints.remove(id)
    markerBitmaps.remove(id)?.takeIf { !it.isRecycled }?.recycle()
  }

  /**
   * Reused markers and their bitmaps remain owned by the live maps, so only a newly added marker
   * is removed and its bitmap recycled.
   */
  private fun recycleBuiltMarker(built: BuiltMarker) {
    if (!built.reusedExisting) {
      built.marker.remove()
      if (!built.bitmap.isRecycled) {
        built.bitmap.recycle()
      }
    }
  }

  private fun discardBuiltMarker(built: BuiltMarker) {
    recycleBuiltMarker(built)
  }

  private fun startMarkerPopAnimation(marker: Marker, item: Map<String, Any?>) {
    if (item["animate"] != true) {
      return
    }
    marker.setAnimation(ScaleAnimation(0.35f, 1f, 0.35f, 1f).apply {
      setDuration(340L)
    })
    marker.startAnimation()
  }

  private fun startMarkerPrefetchEntranceAnimation(marker: Marker) {
    marker.setAnimation(AnimationSet(false).apply {
      addAnimation(AlphaAnimation(0f, 1f))
      addAnimation(ScaleAnimation(0.88f, 1f, 0.88f, 1f))
      setDuration(220L)
    })
    marker.startAnimation()
  }

  /**
   * Sizes are in density-independent units and are converted to pixels, with at least 1 px per
   * side; for example, displayWidth 40 at density 2.75 gives 110 px. Without both sizes the
   * decoded bitmap is used as it is.
   */
  private fun scaleMarkerBitmapIfNeeded(bitmap: Bitmap, item: Map<String, Any?>): Bitmap {
    val displayWidth = (item["displayWidth"] as? Number)?.toDouble() ?: return bitmap
    val displayHeight = (item["displayHeight"] as? Number)?.toDouble() ?: return bitmap
    val targetWidth = (displayWidth * density).toInt().coerceAtLeast(1)
    val targetHeight = (displayHeight * density).toInt().coerceAtLeast(1)
    if (bitmap.width == targetWidth && bitmap.height == targetHeight) {
      return bitmap
    }
    return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
  }

  /**
   * Bitmaps are recycled immediately here, unlike the delayed recycling used when an upsert
   * replaces an icon.
   */
  private fun clearMarkers() {
    mainHandler.removeCallbacks(staleMarkerCleanupRunnable)
    staleMarkerExpiry.clear()
    edgeMarkerProxies.keys.toList().forEach(::removeEdgeMarkerProxy)
    edgeMarkerSourceAlphas.clear()
    lastEdgeProxyUpdateAt = 0L
    markers.values.forEach { it.remove() }
    markers.clear()
    markerFingerprints.clear()
    recycleMarkerBitmaps()
  }

  // Markers close to the view border are mirrored by proxy markers positioned in screen pixels,
  // while the source marker is hidden.
  private fun updateEdgeMarkerProxies(force: Boolean = false) {
    // Does nothing before the view has a size; with EDGE_PROXY_UPDATE_INTERVAL_MS at 0, the
    // throttle never skips a call.
    if (isDisposed || mapView.width <= 0 || mapView.height <= 0) {
      return
    }

    val now = SystemClock.elapsedRealtime()
    if (!force && now - lastEdgeProxyUpdateAt < EDGE_PROXY_UPDATE_INTERVAL_MS) {
      return
    }
    lastEdgeProxyUpdateAt = now

    val width = mapView.width
    val height = mapView.height
    val projection = runCatching { amap.projection }.getOrNull() ?: return
    val nextEdgeMarkerIds = mutableSetOf<String>()
    markers.forEach { (id, marker) ->
      val position = runCatching { marker.position }.getOrNull() ?: return@forEach
      val point = runCatching { projection.toScreenLocation(position) }.getOrNull() ?: return@forEach
      val iconSize = runCatching {
        val icon = marker.options?.icon
        maxOf(icon?.width ?: 0, icon?.height ?: 0)
      }.getOrNull() ?: 0
      // For a 96 px icon on a 1080 px wide view, halfIcon is 48, so a point is near the edge for x
      // < 8 or x > 1072 and off-screen for x < -56 or x > 1136; a proxy is shown only in the bands
      // between.
      val halfIcon = iconSize.coerceAtLeast(1) / 2
      val isOffscreen = point.x < -halfIcon - EDGE_PROXY_TRIGGER_PX ||
        point.x > width + halfIcon + EDGE_PROXY_TRIGGER_PX ||
        point.y < -halfIcon - EDGE_PROXY_TRIGGER_PX ||
        point.y > height + halfIcon + EDGE_PROXY_TRIGGER_PX
      val isNearEdge = point.x < EDGE_PROXY_TRIGGER_PX ||
        point.x > width - EDGE_PROXY_TRIGGER_PX ||
        point.y < EDGE_PROXY_TRIGGER_PX ||
        point.y > height - EDGE_PROXY_TRIGGER_PX

      if (isOffscreen || !isNearEdge) {
        return@forEach
      }

      val proxy = edgeMarkerProxies[id] ?: createEdgeMarkerProxy(id, marker) ?: return@forEach
      nextEdgeMarkerIds.add(id)
      // Re-hidden on every pass in case the source's alpha was reset, for example by
      // setMarkerOptions.
      marker.alpha = 0f
      runCatching { proxy.setPositionByPixels(point.x, point.y) }
    }

    // Ids that left the edge band, or whose marker is gone, lose their proxy and get their saved
    // alpha back.
    edgeMarkerProxies.keys.toList().forEach { id ->
      if (id !in nextEdgeMarkerIds) {
        removeEdgeMarkerProxy(id)
      }
    }
  }

  /**
   * Returns null when the source has no icon or any map call throws. On success, the source alpha
   * is saved, the source is hidden and the proxy is registered before it is returned.
   */
  private fun createEdgeMarkerProxy(id: String, source: Marker): Marker? {
    return runCatching {
      val options = source.options
      val icon = options?.icon ?: return null
      amap.addMarker(
        MarkerOptions()
          .position(source.position)
          .icon(icon)
          .anchor(source.anchorU, source.anchorV)
          .zIndex(source.zIndex),
      ).apply {
        `object` = source.`object`
        setClickable(true)
        edgeMarkerSourceAlphas[id] = source.alpha
        source.alpha = 0f
        edgeMarkerProxies[id] = this
      }
    }.getOrNull()
  }

  /**
   * The alpha is restored only if the source marker still exists.
   */
  private fun removeEdgeMarkerProxy(id: String) {
    edgeMarkerProxies.remove(id)?.remove()
    val source = markers[id]
    val alpha = edgeMarkerSourceAlphas.remove(id)
    if (source != null && alpha != null) {
      source.alpha = alpha
    }
  }

  private fun recycleDecodedBitmapIfNeeded(decodedBitmap: Bitmap, markerBitmap: Bitmap) {
    if (decodedBitmap !== markerBitmap && !decodedBitmap.isRecycled) {
      decodedBitmap.recycle()
    }
  }

  private fun recycleMarkerBitmaps() {
    markerBitmaps.values.forEach { bitmap ->
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
    }
    markerBitmaps.clear()
  }

  private fun shouldResumeMap(): Boolean {
    return !isDisposed &&
      isHostResumed &&
      isNativeVisible &&
      mapView.isAttachedToWindow
  }

  /**
   * Cancels any delayed update first, so a direct lifecycle event takes effect now and is not
   * overridden later.
   */
  private fun updateMapLifecycle() {
    pendingLifecycleRunnable?.let { mainHandler.removeCallbacks(it) }
    pendingLifecycleRunnable = null

    if (shouldResumeMap()) {
      resumeMapIfNeeded()
    } else {
      pauseMapIfNeeded()
    }
  }

  /**
   * Only one delayed update is pending at a time; a newer request replaces the older one.
   */
  private fun scheduleMapLifecycleUpdate(delayMillis: Long) {
    pendingLifecycleRunnable?.let { mainHandler.removeCallbacks(it) }
    val runnable = Runnable {
      pendingLifecycleRunnable = null
      if (!isDisposed) {
        updateMapLifecycle()
      }
    }
    pendingLifecycleRunnable = runnable
    mainHandler.postDelayed(runnable, delayMillis)
  }

  private fun resumeMapIfNeeded() {
    if (isMapResumed) {
      return
    }
    isMapResumed = true
    mapView.onResume()
  }

  private fun pauseMapIfNeeded() {
    if (!isMapResumed) {
      return
    }
    isMapResumed = false
    mapView.onPause()
  }

  /**
   * The view is hidden in several ways together: made invisible, moved far off-screen, made
   * transparent and made non-interactive. Showing re-evaluates the lifecycle on the next loop
   * pass, while hiding does so after HIDE_LIFECYCLE_DELAY_MS; each hide call restarts that delay.
   */
  private fun setVisible(visible: Boolean) {
    val didChange = isNativeVisible != visible
    isNativeVisible = visible
    mapView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    mapView.translationX = if (visible) 0f else OFFSCREEN_TRANSLATION
    mapView.alpha = if (visible) 1f else 0f
    mapView.isEnabled = visible
    mapView.isClickable = visible
    if (didChange || !visible) {
      scheduleMapLifecycleUpdate(if (visible) 0L else HIDE_LIFECYCLE_DELAY_MS)
    }
  }

  /**
   * Missing coordinates make this a no-op; a missing zoom keeps the current zoom. A given zoom is
   * clamped for the target's region, not for the current camera position.
   */
  private fun moveCamera(lat: Double?, lng: Double?, zoom: Double?, animated: Boolean) {
    if (lat == null || lng == null) {
      return
    }

    val latLng = LatLng(lat, lng)
    val clampedZoom = zoom?.toFloat()?.let { clampZoom(it, latLng) }
    val update = if (clampedZoom == null) {
      CameraUpdateFactory.newLatLng(latLng)
    } else {
      CameraUpdateFactory.newLatLngZoom(latLng, clampedZoom)
    }
    if (animated) {
      amap.animateCamera(update)
    } else {
      amap.moveCamera(update)
    }
  }

  /**
   * For example, min 5, max 10, overseas 9 and a target outside data coverage: zoom 8.5 with delta
   * 2 animates to 9.
   */
  private fun zoomBy(delta: Double) {
    val current = amap.cameraPosition
    val nextZoom = clampZoom(current.zoom + delta.toFloat(), current.target)
    amap.animateCamera(CameraUpdateFactory.zoomTo(nextZoom))
  }

  /**
   * A null value means 10; the result is then clamped to [configuredMinZoom, 20]. The reply is the
   * effective limit for the current position, so setting 15 while the camera is in an overseas
   * region with limit 9 returns 9, and a camera above the new limit is snapped down.
   */
  private fun setMaxZoom(value: Double?): Float {
    configuredMaxZoom = ((value ?: 10.0).toFloat())
      .coerceIn(configuredMinZoom, 20f)
    val current = amap.cameraPosition
    updateZoomLimitForCurrentRegion(current.target, current.zoom)
    return activeMaxZoom
  }

  /**
   * Returns true only when the camera was moved down to the new limit.
   */
  private fun updateZoomLimitForCurrentRegion(target: LatLng, currentZoom: Float): Boolean {
    val maxZoom = resolveMaxZoom(target)
    if (activeMaxZoom != maxZoom) {
      activeMaxZoom = maxZoom
      amap.setMaxZoomLevel(activeMaxZoom)
    }
    if (currentZoom > activeMaxZoom) {
      amap.moveCamera(CameraUpdateFactory.zoomTo(activeMaxZoom))
      return true
    }
    return false
  }

  /**
   * Uses configuredMaxZoom where the library reports map data available for the target, and
   * otherwise the overseas limit, never above configuredMaxZoom.
   */
  private fun resolveMaxZoom(target: LatLng): Float {
    return if (CoordinateConverter.isAMapDataAvailable(target.latitude, target.longitude)) {
      configuredMaxZoom
    } else {
      overseasMaxZoom.coerceAtMost(configuredMaxZoom)
    }
  }

  private fun clampZoom(value: Float, target: LatLng): Float =
    value.coerceIn(configuredMinZoom, resolveMaxZoom(target))

  /**
   * Result of buildMarker; reusedExisting decides whether discarding it removes the marker and
   * recycles the bitmap.
   */
  private data class BuiltMarker(
    val id: String,
    val marker: Marker,
    val bitmap: Bitmap,
    val reusedExisting: Boolean,
  )

  private companion object {
    const val HIDE_LIFECYCLE_DELAY_MS = 180L
    const val CAMERA_PREVIEW_INTERVAL_MS = 350L
    // Compared against screen points, so this is in pixels, as is OFFSCREEN_TRANSLATION.
    const val EDGE_PROXY_TRIGGER_PX = 8
    const val EDGE_PROXY_UPDATE_INTERVAL_MS = 0L
    const val STALE_MARKER_RETENTION_MS = 5_000L
    // Upper bound on markers kept in stale retention at once.
    const val MAX_RETAINED_STALE_MARKERS = 96
    const val UPDATED_BITMAP_RECYCLE_DELAY_MS = 1_000L
    const val OFFSCREEN_TRANSLATION = 100_000f
    const val LOG_TAG = "MapMarker"
  }
}
