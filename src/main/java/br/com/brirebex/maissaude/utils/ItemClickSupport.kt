package br.com.brirebex.maissaude.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Configuration runs before returning, so listeners are set by the time the caller gets the
 * support.
 */
fun RecyclerView.addItemClickSupport(
    configuration: ItemClickSupport.() -> Unit = {},
): ItemClickSupport {
    val support = ItemClickSupport.addTo(this)
    support.configuration()
    return support
}

fun RecyclerView.removeItemClickSupport() = ItemClickSupport.removeFrom(this)

/**
 * Shortcut that attaches support and registers only a click listener.
 */
fun RecyclerView.onItemClick(onClick: (recyclerView: RecyclerView, position: Int, v: View) -> Unit) {
    addItemClickSupport {
        onItemClick(onClick)
    }
}

fun RecyclerView.onItemLongClick(onLongClick: (recyclerView: RecyclerView, position: Int, v: View) -> Boolean) {
    addItemClickSupport {
        onItemLongClick(onLongClick)
    }
}
