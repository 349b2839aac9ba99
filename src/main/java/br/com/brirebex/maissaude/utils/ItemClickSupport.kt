package br.com.brirebex.maissaude.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.util.WeakHashMap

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

/**
 * Item click and long-click listeners for a RecyclerView, set on each item view as it attaches.
 * One instance per RecyclerView: addTo returns the existing one. A holder implementing
 * ItemClickSupportViewHolder can opt out of either listener with its flags.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {

    private var onItemClickListener: ((recyclerView: RecyclerView, position: Int, v: View) -> Unit)? = null
    private var onItemLongClickListener: ((recyclerView: RecyclerView, position: Int, v: View) -> Boolean)? = null

    private val onClickListener = View.OnClickListener { v ->
        val listener = onItemClickListener ?: return@OnClickListener
        val position = clickablePosition(v, longClick = false) ?: return@OnClickListener
        listener(recyclerView, position, v)
    }

    private val onLongClickListener = View.OnLongClickListener { v ->
        val listener = onItemLongClickListener ?: return@OnLongClickListener false
        val position = clickablePosition(v, longClick = true) ?: return@OnLongClickListener false
        listener(recyclerView, position, v)
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            bind(view)
        }

        override fun onChildViewDetachedFromWindow(view: View) {}
    }

    init {
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    fun onItemClick(listener: (recyclerView: RecyclerView, position: Int, v: View) -> Unit): ItemClickSupport {
        onItemClickListener = listener
        bindAttachedChildren()
        return this
    }

    fun onItemLongClick(listener: (recyclerView: RecyclerView, position: Int, v: View) -> Boolean): ItemClickSupport {
        onItemLongClickListener = listener
        bindAttachedChildren()
        return this
    }

    /**
     * The holder's adapter position, or null when the view is not an item of this list, has no
     * position yet, or its holder opts out of this kind of click.
     */
    private fun clickablePosition(v: View, longClick: Boolean): Int? {
        if (v.parent !== recyclerView) return null
        val holder = recyclerView.getChildViewHolder(v) ?: return null
        if (holder is ItemClickSupportViewHolder) {
            if (longClick && !holder.isLongClickable) return null
            if (!longClick && !holder.isClickable) return null
        }
        val position = holder.bindingAdapterPosition
        return if (position == RecyclerView.NO_POSITION) null else position
    }

    private fun bindAttachedChildren() {
        for (i in 0 until recyclerView.childCount) {
            bind(recyclerView.getChildAt(i))
        }
    }

    /**
     * Listeners go only on views whose holder allows them, so an opted-out item keeps its own
     * click behaviour.
     */
    private fun bind(view: View) {
        val holder = recyclerView.getChildViewHolder(view)
        val supportHolder = holder as? ItemClickSupportViewHolder
        if (onItemClickListener != null && supportHolder?.isClickable != false) {
            view.setOnClickListener(onClickListener)
        }
        if (onItemLongClickListener != null && supportHolder?.isLongClickable != false) {
            view.setOnLongClickListener(onLongClickListener)
        }
    }

    private fun detach() {
        recyclerView.removeOnChildAttachStateChangeListener(attachListener)
        for (i in 0 until recyclerView.childCount) {
            val view = recyclerView.getChildAt(i)
            view.setOnClickListener(null)
            view.setOnLongClickListener(null)
        }
        onItemClickListener = null
        onItemLongClickListener = null
    }

    companion object {
        /**
         * Weak keys, so a RecyclerView that is gone does not keep its support alive.
         */
        private val supports = WeakHashMap<RecyclerView, ItemClickSupport>()

        fun addTo(view: RecyclerView): ItemClickSupport =
            supports.getOrPut(view) { ItemClickSupport(view) }

        /**
         * Removes the listeners from the list and its attached items. Returns the removed support,
         * or null when the list had none.
         */
        fun removeFrom(view: RecyclerView): ItemClickSupport? =
            supports.remove(view)?.also { it.detach() }
    }
}
