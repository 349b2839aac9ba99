/*
 * Checks the bottom-navigation shell of InitialActivity and the FragmentStateManager behind it.
 * The first test switches tabs and expects each tab's fragment to be kept and shown again as the
 * same instance. It then recreates the activity, expecting three fragments and the last tab
 * restored, and expects back to move the task to the back instead of finishing. The second test
 * drives FragmentStateManager directly in a plain FragmentActivity. There changeFragment creates
 * or reshows one fragment per position, the back stack holds positions with the most recent on
 * top, and the save and restore calls carry that stack to a new manager.
 */
package br.com.brirebex.maissaude.shell

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import br.com.brirebex.maissaude.ui.custom.FragmentStateManager
import androidx.fragment.app.Fragment
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.fragment.HomeFragment
import br.com.brirebex.maissaude.ui.fragment.explore.ExploreFragment
import br.com.brirebex.maissaude.ui.fragment.user.ProfileFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Before
    fun clean() {
        // Starts every test signed out and with an empty Firestore cache.
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.getInstance().clearPersistence()
    }

    /**
     * Hidden tab fragments stay in the manager, so only visible ones count as shown.
     */
    private fun InitialActivity.shown(): List<Fragment> =
        supportFragmentManager.fragments.filter { it.isVisible }

    /**
     * Clicks the tab's view by its menu id and idles, so the fragment transaction runs before
     * anything is checked.
     */
    private fun InitialActivity.tab(id: Int) {
        findViewById<BottomNavigationView>(R.id.homeBottomNavigationBar).findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tabsSwitchKeepFragmentsSurviveRecreationAndBackHidesTask() {
        val controller = Robolectric.buildActivity(InitialActivity::class.java).setup()
        var a = controller.get()
        // Explore is the tab shown right after setup.
        shadowOf(Looper.getMainLooper()).idle()
        val explore = a.shown().single()
        assertTrue(explore is ExploreFragment)
        a.tab(R.id.homeItemHomeBottomNavbar)
        val home = a.shown().single()
        assertTrue(home is HomeFragment)
        a.tab(R.id.profileItemHomeBottomNavbar)
        assertTrue(a.shown().single() is ProfileFragment)
        a.tab(R.id.exploreItemHomeBottomNavbar)
        // Returning to a tab reuses its fragment instead of creating another.
        assertSame(explore, a.shown().single())
        a.tab(R.id.homeItemHomeBottomNavbar)
        assertSame(home, a.shown().single())

        // After recreation, one fragment per visited tab is restored. Home, the last tab, is both
        // shown and selected.
        controller.recreate()
        a = controller.get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, a.supportFragmentManager.fragments.size)
        assertTrue(a.shown().single() is HomeFragment)
        assertEquals(R.id.homeItemHomeBottomNavbar, a.findViewById<BottomNavigationView>(R.id.homeBottomNavigationBar).selectedItemId)
        a.tab(R.id.exploreItemHomeBottomNavbar)
        assertTrue(a.shown().single() is ExploreFragment)

        // Back moves the task to the back; the activity keeps running and Explore stays shown.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
        assertTrue(a.shown().single() is ExploreFragment)
    }

    @Test
    fun managerBackStackKeepsOrderPopsAndSurvivesSaveRestore() {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val box = FrameLayout(a).apply { id = 42 }
        a.setContentView(box)
        // Each call builds a new manager on the same container and FragmentManager; getItem makes
        // a new Fragment every time it is asked.
        fun manager() = object : FragmentStateManager(box, a.supportFragmentManager) {
            override fun getItem(position: Int) = Fragment()
        }
        val m = manager()
        // With an empty stack, both calls return -1.
        assertEquals(-1, m.backStackLastElement())
        assertEquals(-1, m.popBackStack())
        val one = m.changeFragment(1)
        m.changeFragment(2); m.changeFragment(3)
        // Choosing position 1 again returns the same fragment, and only three fragments exist.
        // Only the current one is not hidden.
        assertSame(one, m.changeFragment(1))
        assertSame(one, m.changeFragment(1))
        assertEquals(3, a.supportFragmentManager.fragments.size)
        assertFalse(one.isHidden)
        assertTrue(m.getFragment(2)!!.isHidden && m.getFragment(3)!!.isHidden)
        assertEquals(1, m.backStackLastElement())

        val saved = android.os.Bundle().also { m.onSaveInstanceState(it) }
        val restored = manager()
        restored.onRestoreInstanceState(saved)
        // After the changes 1, 2, 3, 1, 1 the stack from the top is 1, 3, 2, so a repeated
        // position moves to the top without a duplicate. Each pop removes the top and returns the
        // new top: 3, then 2, then -1 once the stack is empty.
        assertEquals(listOf(1, 3, 2, -1, -1), List(5) { if (it == 0) restored.backStackLastElement() else restored.popBackStack() })
        assertTrue(restored.backStackIsEmpty())
        // The original manager's stack is unaffected by pops on the restored one.
        assertEquals(3, m.popBackStack())
        // Restoring from null leaves an empty stack.
        manager().also { it.onRestoreInstanceState(null); assertTrue(it.backStackIsEmpty()) }
    }
}
