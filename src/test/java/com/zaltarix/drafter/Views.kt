/*
 * Lists a view and its descendants root first, then each child's subtree in child order; texts and
 * text filter that list, and waitFor pumps the main looper.
 */
package com.zaltarix.drafter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** Test helpers: the views under a root, a TextView by its text, and waiting on the main looper. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun View.texts(): List<String> = all().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

/**
 * Throws NoSuchElementException when no TextView has exactly this text; hidden ones count here.
 */
fun View.text(s: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == s }

/** Runs the main looper until [done] holds, for work that other threads hand back to it. */
fun waitFor(ms: Long = 20_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (!done()) {
        // After ms, 20 s by default, check throws IllegalStateException.
        check(System.currentTimeMillis() < until) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
}
