/*
 * Exercises the RecyclerView extensions onItemClick, onItemLongClick and removeItemClickSupport,
 * and the load-more trigger of CustomRecyclerViewOnScrollListener. Each test uses a real
 * RecyclerView inside a Robolectric activity. Items are 100-pixel TextViews bound to ints, and
 * Holder uses ItemClickSupportViewHolder flags so that item 1 refuses clicks and item 2 refuses
 * long clicks. After every layout change or scroll the main looper is idled, so the list has laid
 * out before holders are looked up. The click test also scrolls, to cover holders bound after the
 * listeners were attached.
 */
package br.com.brirebex.maissaude.shell

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.ui.custom.CustomRecyclerViewOnScrollListener
import br.com.brirebex.maissaude.utils.ItemClickSupportViewHolder
import br.com.brirebex.maissaude.utils.onItemClick
import br.com.brirebex.maissaude.utils.onItemLongClick
import br.com.brirebex.maissaude.utils.removeItemClickSupport
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListHelpersTest {
    /** Item 1 refuses clicks and item 2 long clicks, through the holder's flags. */
    class Holder(v: View) : RecyclerView.ViewHolder(v), ItemClickSupportViewHolder {
        /**
         * The bound item value; it equals the position, since the lists hold 0 until n.
         */
        var n = 0
        override val isClickable get() = n != 1
        override val isLongClickable get() = n != 2
    }

    class Adapter(var items: MutableList<Int>) : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = items.size
        /**
         * Full width (-1) and 100 pixels tall, so scroll distances map to item counts.
         */
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            Holder(TextView(p.context).apply { layoutParams = ViewGroup.LayoutParams(-1, 100) })
        override fun onBindViewHolder(h: Holder, i: Int) {
            h.n = items[i]; (h.itemView as TextView).text = "$i"
        }
    }

    /**
     * Puts an n-item list into a fresh activity and idles, so the first screen of holders exists.
     */
    private fun list(n: Int): RecyclerView {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val rv = RecyclerView(a)
        rv.layoutManager = LinearLayoutManager(a)
        rv.adapter = Adapter((0 until n).toMutableList())
        a.setContentView(rv)
        idle()
        return rv
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * findViewHolderForAdapterPosition returns null for positions that are not laid out, so pos
     * must be on screen.
     */
    private fun RecyclerView.item(pos: Int) = findViewHolderForAdapterPosition(pos)!!.itemView

    @Test
    fun itemClicksLongClicksAndRemoval() {
        val rv = list(30)
        val clicks = mutableListOf<Int>()
        val longs = mutableListOf<Int>()
        // Clicking items 0 to 2 records 0 and 2. Long clicks return true, true, false and record 0
        // and 1, because item 2's long click is not consumed.
        rv.onItemClick { r, p, _ -> assertSame(rv, r); clicks += p }
        rv.onItemLongClick { _, p, _ -> longs += p; true }
        for (p in 0..2) rv.item(p).performClick()
        assertEquals(listOf(0, 2), clicks)
        assertEquals(listOf(true, true, false), (0..2).map { rv.item(it).performLongClick() })
        assertEquals(listOf(0, 1), longs)
        // After scrolling, the holder newly bound for item 25 also routes clicks.
        rv.scrollToPosition(25); idle()
        rv.item(25).performClick()
        assertEquals(25, clicks.last())
        // The first removal returns non-null. After it, clicks and long clicks on 25 and 0 record
        // nothing, and a second removal returns null.
        assertNotNull(rv.removeItemClickSupport())
        rv.item(25).performClick(); rv.item(25).performLongClick()
        rv.scrollToPosition(0); idle()
        rv.item(0).performClick()
        assertEquals(listOf(0, 2, 25), clicks)
        assertEquals(listOf(0, 1), longs)
        assertNull(rv.removeItemClickSupport())
    }

    private fun scrolled(n: Int, loads: () -> Unit): Pair<RecyclerView, CustomRecyclerViewOnScrollListener> {
        val rv = list(n)
        val l = object : CustomRecyclerViewOnScrollListener() { override fun onLoadMore() = loads() }
        rv.addOnScrollListener(l)
        return rv to l
    }

    /**
     * Scrolls by each dy in turn and idles after each, so the listener sees every step separately.
     */
    private fun RecyclerView.scroll(vararg dys: Int) = dys.forEach { scrollBy(0, it); idle() }

    private fun RecyclerView.replace(items: List<Int>) {
        (adapter as Adapter).items = items.toMutableList(); adapter!!.notifyDataSetChanged(); idle()
    }

    @Test
    fun loadMoreOnceNearEndAgainAfterGrowthOrReset() {
        var loads = 0
        val (rv, l) = scrolled(20) { loads++ }
        // A 100-pixel scroll on 20 items does not load. Scrolling toward the end loads once, and
        // moving back and forth near the end does not load again.
        rv.scroll(100)
        assertEquals(0, loads)
        rv.scroll(1200, 100, -100)
        assertEquals(1, loads)
        // Growing to 30 items alone does not load. Scrolling on toward the new end loads a second
        // time.
        rv.replace((0 until 30).toList())
        rv.scroll(-100)
        assertEquals(1, loads)
        rv.scroll(2000, -100)
        assertEquals(2, loads)
        // After reset and a switch to 8 items, small scrolls load a third time.
        l.reset()
        rv.replace((0 until 8).toList())
        rv.scroll(1, 1)
        assertEquals(3, loads)
    }

    /** A reset while no load is pending: the new short list loads once, not on every scroll. */
    @Test
    fun resetWhileIdleLoadsOnceUntilTheNewListGrows() {
        var loads = 0
        val (rv, l) = scrolled(30) { loads++ }
        // The first scroll raises no load, so reset happens while no load is pending.
        rv.scroll(10)
        l.reset()
        rv.replace((0 until 8).toList())
        // Three scrolls on the 8-item list give a single load.
        rv.scroll(1, 1, -1)
        assertEquals(1, loads)
        // One more item lets the next scroll load again.
        rv.replace((0 until 9).toList())
        rv.scroll(1)
        assertEquals(2, loads)
    }
}
