package world.spektalk.mobile

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The same string always gives the same id. Long overflow wraps silently, so different strings can
 * collide.
 */
internal fun String.stableLongId(): Long {
    return fold(1125899906842597L) { acc, char -> 31L * acc + char.code.toLong() }
}

internal fun Map<*, *>.readString(key: String): String {
    return this[key]?.toString().orEmpty()
}

/**
 * Numbers are truncated (2.9 gives 2). Strings are parsed. Missing, null or unparseable values
 * give 0.
 */
internal fun Map<*, *>.readInt(key: String): Int {
    val value = this[key]
    return when (value) {
        is Number -> value.toInt()
        else -> value?.toString()?.toIntOrNull() ?: 0
    }
}

internal fun Map<*, *>.readLong(key: String): Long {
    val value = this[key]
    return when (value) {
        is Number -> value.toLong()
        else -> value?.toString()?.toLongOrNull() ?: 0L
    }
}

/**
 * A non-list value gives an empty list. Null and blank entries are dropped.
 */
internal fun Map<*, *>.readStringList(key: String): List<String> {
    val value = this[key] as? List<*> ?: return emptyList()
    return value.mapNotNull { it?.toString() }.filter { it.isNotBlank() }
}

internal fun Drawable.drawIconCircle(canvas: Canvas, fillColor: Int, strokeColor: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val size = minOf(bounds.width(), bounds.height()).toFloat()
    val radius = size / 2f - 1f
    paint.style = Paint.Style.FILL
    paint.color = fillColor
    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = size * 0.025f
    paint.color = strokeColor
    canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint)
}

internal fun drawAudioButtonBase(canvas: Canvas, paint: Paint) {
    // The name says radius, but this is the smaller canvas side. The circles use fractions of it,
    // so 0.48 stays inside the canvas.
    val radius = canvas.width.coerceAtMost(canvas.height).toFloat()
    val cx = canvas.width / 2f
    val cy = canvas.height / 2f
    paint.style = Paint.Style.FILL
    paint.color = 0x33A89BF5
    canvas.drawCircle(cx, cy, radius * 0.48f, paint)
    paint.color = 0xFF8E7AF8.toInt()
    canvas.drawCircle(cx, cy, radius * 0.40f, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = radius * 0.045f
    paint.color = 0xB3_FFFFFF.toInt()
    canvas.drawCircle(cx, cy, radius * 0.38f, paint)
}

internal fun resolveSquareMediaSize(
    mediaRatio: Float,
    parentWidth: Int,
    parentHeight: Int
): Pair<Int, Int> {
    // Fits the media ratio inside the parent. For example, 16:9 media in a 1080x1920 parent is
    // width-bound and gives 1080x607. A zero parentHeight makes the ratio Infinity.
    val parentRatio = parentWidth.toFloat() / parentHeight.toFloat()
    return if (parentRatio > mediaRatio) {
        Pair((parentHeight * mediaRatio).toInt(), parentHeight)
    } else {
        Pair(parentWidth, (parentWidth / mediaRatio).toInt())
    }
}

internal fun ViewGroup.MarginLayoutParams.withTop(value: Int) = apply { topMargin = value }
internal fun ViewGroup.MarginLayoutParams.withLeft(value: Int) = apply { leftMargin = value }
internal fun FrameLayout.LayoutParams.withBottom(value: Int) = apply { bottomMargin = value }
internal fun FrameLayout.LayoutParams.withRight(value: Int) = apply { rightMargin = value }
