/*
 * View-tree lookups for tests: all lists a view and then its descendants, depth first, while texts
 * and textView look only at shown TextViews.
 */
package world.spektalk.mobile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The view and all its descendants, depth first. */
internal fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())

internal fun View.texts(): List<String> = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

/**
 * first throws if no shown TextView has exactly this text.
 */
internal fun View.textView(text: String): TextView =
    all().filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }
