/*
 * Tests the Seguindo (following) tab of the home screen and its list adapter under Robolectric,
 * with data written through FirebaseFirestore. Each test seeds documents, sets the signed-in user
 * through UserObservable, and then works the real activities. tapFollow toggles a professional's
 * follow button in DoctorActivity. openSeguindo opens InitialActivity on its home item and second
 * tab to reach the list. The @Before hook clears Firestore persistence and the @After hook signs
 * the user out, so tests share no stored data or user; one test drives FollowingListAdapter
 * directly and counts its change notifications.
 */
package br.com.brirebex.maissaude.home

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.DoctorActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.adapter.FollowingListAdapter
import br.com.brirebex.maissaude.waitUntil
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FollowingTest {
    private val db = FirebaseFirestore.getInstance()

    @Before
    fun reset() = db.clearPersistence().let { Unit }

    @After
    fun signOut() = UserObservable.changeUser(null)

    /** Opens the professional's screen from [intent] and taps Seguir / Deixar de seguir. */
    private fun tapFollow(intent: Intent) {
        val screen = Robolectric.buildActivity(DoctorActivity::class.java, intent).setup()
        val button = screen.get().findViewById<TextView>(R.id.followDoctorButtonDoctorActivity)
        // The label is captured before the click, so the wait ends only once the toggle has
        // finished and the text changed, whichever way it went.
        val label = button.text
        button.performClick()
        waitUntil { button.text != label }
        // Takes the screen through the full lifecycle, so no DoctorActivity is left resumed when
        // the next screen opens.
        screen.pause().stop().destroy()
    }

    /** Home > Seguindo as the user opens it: the shell and the list. */
    private fun openSeguindo(): Pair<ActivityController<InitialActivity>, RecyclerView> {
        val home = Robolectric.buildActivity(InitialActivity::class.java).setup()
        home.get().findViewById<BottomNavigationView>(R.id.homeBottomNavigationBar).selectedItemId = R.id.homeItemHomeBottomNavbar
        // Lets the bottom-bar selection take effect before the tab layout is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // Tab index 1 is Seguindo.
        home.get().findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(1)!!.select()
        var list: RecyclerView? = null
        // The list may not exist right after the tab is selected, so this polls findViewById and
        // keeps the first non-null result.
        waitUntil { home.get().findViewById<RecyclerView>(R.id.rvDoctorsList)?.also { list = it } != null }
        return home to list!!
    }

    @Test
    fun seguindoListsFollowedProfessionalsRefreshesAndOpensOne() {
        // d3 is followed only by u2 below, so it must not appear in u1's list.
        listOf("d1" to "Dra. Ana", "d2" to "Dr. Bruno", "d3" to "Dr. Outro").forEach { (id, name) -> db.collection("doctors").document(id).set(hashMapOf("name" to name)) }
        db.collection("users").document("u2").set(hashMapOf("favoriteDoctorsIds" to listOf("d1", "d3")))
        db.collection("users").document("u1").set(hashMapOf("id" to "u1", "favoriteDoctorsIds" to listOf<String>()))
        // u1 starts following nobody, so the only followed ones are those tapFollow adds.
        UserObservable.changeUser(User(id = "u1", favoriteDoctorsIds = mutableListOf()))
        // The professional is passed as Gson JSON under "doctor", as DoctorActivity reads it.
        for (id in listOf("d1", "d2")) tapFollow(Intent().putExtra("doctor", Gson().toJson(Doctor(id = id))))
        val (home, list) = openSeguindo()
        val activity = home.get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshDoctorFollowingList)
        // Both conditions are awaited so the assertion runs only after loading has ended, not
        // while a refresh is still running.
        waitUntil { list.adapter!!.itemCount == 2 && !swipe.isRefreshing }
        assertEquals(listOf("Dra. Ana", "Dr. Bruno"), list.texts(R.id.tvDoctorNameCard))

        // Tapping the first card starts DoctorActivity carrying only the id under "doctorId", not
        // the JSON used by tapFollow.
        list.rows()[0].findViewById<View>(R.id.cardDoctor).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DoctorActivity::class.java.name, next.component?.className)
        assertEquals("d1", next.getStringExtra("doctorId"))
        tapFollow(next) // unfollows Dra. Ana
        // Pull to refresh: the gesture's spinner, then the listener the layout calls when its animation ends.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the unfollow and the refresh, one row is left, and the spinner must have stopped.
        waitUntil { list.adapter!!.itemCount == 1 && !swipe.isRefreshing }
        assertEquals(listOf("Dr. Bruno"), list.texts(R.id.tvDoctorNameCard))
    }

    @Test
    fun updateUserRedrawsOnlyRowsWhoseFollowChanged() {
        // The adapter starts with a and b followed; the rows a, b, c sit at positions 0, 1, 2.
        val adapter = FollowingListAdapter(User(favoriteDoctorsIds = mutableListOf("a", "b")))
        adapter.updateList(linkedMapOf("a" to Doctor(id = "a"), "b" to Doctor(id = "b"), "c" to Doctor(id = "c")))
        val changed = mutableListOf<Int>()
        // Records each changed position, expanding a range into single positions.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                repeat(itemCount) { changed += positionStart + it }
            }
        })
        // From {a, b} to {b, c}: a loses its follow (position 0) and c gains one (position 2),
        // while b keeps it, so only 0 and 2 are expected.
        adapter.updateUser(User(favoriteDoctorsIds = mutableListOf("b", "c")))
        assertEquals(listOf(0, 2), changed.sorted())
        changed.clear()
        // The same set again, a null id list and a null user are all expected to notify nothing.
        adapter.updateUser(User(favoriteDoctorsIds = mutableListOf("b", "c")))
        adapter.updateUser(User(favoriteDoctorsIds = null))
        adapter.updateUser(null)
        assertEquals(emptyList<Int>(), changed)
        adapter.updateUser(User(favoriteDoctorsIds = mutableListOf("a")))
        // Following only a is then expected to redraw position 0 alone.
        assertEquals(listOf(0), changed)
    }

    @Test
    fun openingAProfessionalNotFollowedLeavesSeguindoAsItWas() {
        // The Seguindo row here comes from a favoriteDoctors document whose users map marks u1.
        db.collection("favoriteDoctors").document("d1").set(hashMapOf("name" to "Dra. Ana", "users" to hashMapOf("u1" to true)))
        UserObservable.changeUser(User(id = "u1", favoriteDoctorsIds = mutableListOf("d1")))
        val (home, list) = openSeguindo()
        waitUntil { list.adapter!!.itemCount == 1 }
        // Home goes to the background, as when another screen is started over it.
        home.pause().stop()
        // d9 is not followed, and its follow button is never tapped.
        val doctor = Robolectric.buildActivity(DoctorActivity::class.java, Intent().putExtra("doctor", Gson().toJson(Doctor(id = "d9")))).setup()
        // This order mirrors pressing back: the professional's screen pauses, home restarts and
        // resumes, then the professional's screen is stopped and destroyed.
        doctor.pause(); home.restart().resume(); doctor.stop().destroy()
        assertEquals(listOf("Dra. Ana"), list.texts(R.id.tvDoctorNameCard))
    }
}
