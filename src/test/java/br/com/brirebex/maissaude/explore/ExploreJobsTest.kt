/*
 * Drives whole user journeys on the Explore screens: the map around the device, the text search
 * list, the Filtros dialog and the clinic screen. Each journey is checked through what the views
 * show and which activity gets started. Every test starts from the ExploreData fixture with a GPS
 * fix and closes all started activities afterwards. The nearMap and openFilters helpers wait for
 * asynchronous loads before a test acts, because Firestore results and the filter lists arrive
 * after the views exist.
 */
package br.com.brirebex.maissaude.explore

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.explore.ExploreData.page
import br.com.brirebex.maissaude.explore.ExploreData.settle
import br.com.brirebex.maissaude.explore.ExploreData.tap
import br.com.brirebex.maissaude.explore.ExploreData.texts
import br.com.brirebex.maissaude.ui.ExploreFilterDialog
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.ui.activity.CompanyActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.fragment.explore.ExploreFragment
import br.com.brirebex.maissaude.ui.fragment.explore.MapSearchFragment
import br.com.brirebex.maissaude.ui.fragment.explore.SearchFragment
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import br.com.brirebex.maissaude.waitUntil
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The tall screen lets the search list and the clinic pages lay out every row, which the checks on
 * childCount and on texts() depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ExploreJobsTest {
    /**
     * Runs before each test so that every journey starts from the same data, filters and device
     * location.
     */
    @Before
    fun setUp() { ExploreData.reset(); ExploreData.giveLocation() }

    @After
    fun tearDown() = ExploreData.closeAll()

    /**
     * Sorted so that comparisons ignore the order in which clusterItems arrive; title!! fails the
     * test on an untitled marker.
     */
    private fun markers(map: MapSearchFragment) = map.clusterItems.map { it.title!! }.sorted()

    /**
     * Three markers are expected: Clínica Sol, Hospital Luz and UBS Centro. Clínica Rio, far from
     * HERE, should not appear on the map.
     */
    private fun nearMap(): Triple<android.app.Activity, br.com.brirebex.maissaude.ui.fragment.explore.ExploreFragment, MapSearchFragment> {
        val (activity, explore) = ExploreData.openExplore()
        val map = page<MapSearchFragment>(explore)
        waitUntil { map.clusterItems.size == 3 }
        return Triple(activity, explore, map)
    }

    /** Opens Filtros, waiting for its lists. */
    private fun openFilters(explore: br.com.brirebex.maissaude.ui.fragment.explore.ExploreFragment): View {
        // The dialog is a child of the Explore fragment and is found by its tag once the click has
        // been settled.
        explore.requireView().findViewById<View>(R.id.fragment_explore_filter_btn).performClick(); settle()
        val dialog = explore.childFragmentManager.findFragmentByTag("ExploreFilterDialog") as ExploreFilterDialog
        val root = dialog.dialog!!.window!!.decorView
        // Waiting for the insurance, specialty and profession labels ensures the lists have loaded
        // before a caller taps any of them; texts only sees shown views.
        waitUntil { settle(); texts(root).containsAll(listOf("Amil", "Unimed", "Cardiologia", "Psicologia", "Psicólogo")) }
        return root
    }

    @Test
    fun j16MapShowsCompaniesAroundDeviceAndTapOpensOne() {
        val (activity, _, map) = nearMap()
        // Confirms that the device location set by giveLocation has reached the view model.
        assertEquals(ExploreData.LAT, DoctorViewModel.getInstance().location.value!!.latitude, 1e-9)
        assertEquals(listOf("Clínica Sol", "Hospital Luz", "UBS Centro"), markers(map))
        // Simulates a marker tap. The started intent carries the company as JSON, and the
        // assertion below matches it by its id field.
        map.onClusterItemClick(map.clusterItems.first { it.title == "Hospital Luz" })
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CompanyActivity::class.java.name, next.component?.className)
        assertTrue(next.getStringExtra("company")!!.contains("\"id\":\"hospitalLuz\""))
        // Recreated, the home screen hands the results to the map page it shows.
        ExploreData.closeAll()
        // This controller is not in ExploreData's list, so it is destroyed by hand at the end.
        // recreate() checks that the rebuilt map page gets its three markers again.
        val home = Robolectric.buildActivity(InitialActivity::class.java).setup().also { settle() }.recreate()
        val again = page<MapSearchFragment>(home.get().supportFragmentManager.fragments.filterIsInstance<ExploreFragment>().single())
        waitUntil { again.clusterItems.size == 3 }
        home.pause().stop().destroy()
    }

    @Test
    fun j17TextSearchListsCompaniesOpensOneAndTellsNoHit() {
        val (activity, explore) = ExploreData.openExplore()
        // Tab 1 is the text search page.
        explore.requireView().findViewById<TabLayout>(R.id.fragment_explore_tabs).getTabAt(1)!!.select()
        val search = page<SearchFragment>(explore)
        val input = explore.requireView().findViewById<EditText>(R.id.fragment_explore_input_search)
        val list = search.requireView().findViewById<RecyclerView>(R.id.fragment_search_recycler)
        // The unaccented "clinica" is expected to match both "Clínica" names.
        input.setText("clinica")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Both the adapter count and the laid-out rows are waited on, because getChildAt below
        // needs the rows to exist.
        waitUntil { settle(); list.adapter?.itemCount == 2 && list.childCount == 2 }
        // No radius on this page: the far clinic is found by its name too.
        assertEquals(listOf("Clínica Rio", "Clínica Sol"), (0..1).map { texts(list.getChildAt(it))[0] })
        // Row 1 is Clínica Sol, showing its type label and the count of its two doctors, drAna and
        // drBeto.
        assertTrue(texts(list.getChildAt(1)).containsAll(listOf("Clínica", "2 profissionais")))
        list.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CompanyActivity::class.java.name, next.component?.className)
        assertTrue(next.getStringExtra("company")!!.contains("\"id\":\"clinicaSol\""))
        // Filters on this page re-run its text search: Amil is taken only at Clínica Sol; Limpar
        // clears the text too, so every company is listed.
        val filters = openFilters(explore)
        // Only drBeto takes Amil and he works at Clínica Sol, so one row is left.
        tap(filters, "Amil"); tap(filters, "Aplicar filtros")
        waitUntil { settle(); list.adapter?.itemCount == 1 && list.childCount == 1 }
        assertEquals("Clínica Sol", texts(list.getChildAt(0))[0])
        tap(openFilters(explore), "Limpar filtros")
        // Four rows means every company, the far one included, once both the text and the filters
        // are cleared.
        waitUntil { settle(); list.adapter?.itemCount == 4 }

        input.setText("zzz")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val info = search.requireView().findViewById<android.widget.TextView>(R.id.fragment_search_information)
        // An empty result is reported three ways: the information text, an empty adapter and an
        // alert dialog.
        waitUntil { info.visibility == View.VISIBLE }
        assertEquals("Nenhum resultado encontrado", info.text.toString())
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals("Profissional/Clínica não encontrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // A new Explore screen after this text search still maps the companies around the device.
        ExploreData.closeAll()
        // The second element of openExplore's pair is the Explore fragment.
        val map = page<MapSearchFragment>(ExploreData.openExplore().second)
        waitUntil { map.clusterItems.size == 3 }
    }

    @Test
    fun j18FiltersRerunSearchAndClearResets() {
        val (_, explore, map) = nearMap()
        val button = explore.requireView().findViewById<View>(R.id.fragment_explore_filter_btn)
        fun open() = openFilters(explore)
        var root = open()
        // With only the hospitals switch on, Hospital Luz is left, and the filter button is
        // expected to show active filters through isActivated.
        root.findViewById<View>(R.id.switchFilterOnlyHospitals).performClick()
        tap(root, "Aplicar filtros")
        waitUntil { markers(map) == listOf("Hospital Luz") }
        assertTrue(button.isActivated)

        root = open()
        // The dialog reopens with the applied switch still on, and clicking it turns it off before
        // the next filters are picked.
        assertTrue(root.findViewById<View>(R.id.switchFilterOnlyHospitals).isActivated)
        root.findViewById<View>(R.id.switchFilterOnlyHospitals).performClick()
        // drBeto is the psychologist with Amil and Psicologia, and he is at Clínica Sol, so that
        // is the only marker left.
        tap(root, "Psicólogo"); tap(root, "Amil"); tap(root, "Psicologia")
        tap(root, "Aplicar filtros")
        waitUntil { markers(map) == listOf("Clínica Sol") }
        // New insurances and specialties keep the chosen ones on; a tap turns one off.
        val db = FirebaseFirestore.getInstance()
        // These are written while the filters stay chosen, so the reopened dialog must add the new
        // entries without losing the selection.
        db.collection("insurances").document("sus").set(hashMapOf("active" to true, "id" to "sus", "name" to "SUS"))
        db.collection("specialties").document("orto").set(hashMapOf("active" to true, "id" to "orto", "name" to "Ortopedia"))
        root = open()
        waitUntil { settle(); texts(root).containsAll(listOf("SUS", "Ortopedia")) }
        fun on(text: String) = ExploreData.find(root, text)!!.isActivated
        assertTrue(on("Amil") && on("Psicologia") && !on("SUS"))
        // Tapping the chosen entries again deselects them, so both lists end up empty while
        // Psicólogo stays chosen.
        tap(root, "Amil"); tap(root, "Psicologia"); tap(root, "Aplicar filtros")
        val filters = ExploreFilterViewModel.getInstance()
        assertEquals(listOf<String>() to listOf<String>(), filters.insurancesFilter.value to filters.specialtiesFilter.value)

        root = open()
        tap(root, "Limpar filtros")
        // Clearing brings back the three near companies and turns the button state off.
        waitUntil { map.clusterItems.size == 3 }
        assertFalse(button.isActivated)
    }

    @Test
    fun j19ClinicScreenShowsHeaderMembersInformationAndMixes() {
        val db = FirebaseFirestore.getInstance()
        // p1 holds the video ordered 2 and p2 the one ordered 1, so showing Um before Dois proves
        // that the screen sorts by order and not by document.
        db.collection("playlists").document("p1").set(hashMapOf("active" to true, "idCompanies" to listOf("clinicaSol"),
            "selectVideos" to listOf(hashMapOf("urlString" to "u2", "order" to 2, "name" to hashMapOf("ptbr" to "Dois")))))
        db.collection("playlists").document("p2").set(hashMapOf("active" to true, "idCompanies" to listOf("clinicaSol"),
            "selectVideos" to listOf(hashMapOf("urlString" to "u1", "order" to 1, "name" to hashMapOf("ptbr" to "Um")))))
        val (activity, _, map) = nearMap()
        map.onClusterItemClick(map.clusterItems.first { it.title == "Clínica Sol" })
        val intent = shadowOf(activity).nextStartedActivity
        // Starts the intent from the marker tap, as the system would, so the clinic screen gets
        // the same company JSON.
        val clinic = ExploreData.start(CompanyActivity::class.java, intent)
        val root = clinic.window.decorView
        waitUntil { settle(); texts(root).containsAll(listOf("Ana Dias", "Beto Reis", "Um", "Dois")) }
        val shown = texts(root)
        assertTrue(shown.containsAll(listOf("Clínica Sol", "Clínica", "2 profissionais", "Vídeos de Clínica Sol", "Profissionais", "Informações")))
        assertTrue(shown.indexOf("Ana Dias") < shown.indexOf("Beto Reis") && shown.indexOf("Um") < shown.indexOf("Dois"))

        clinic.findViewById<View>(R.id.fabCallCompany).performClick()
        val dial = shadowOf(clinic).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent uses the stored phone unchanged.
        assertEquals("tel:+5511987654321", dial.data.toString())

        clinic.findViewById<TabLayout>(R.id.companyTabLayout).getTabAt(1)!!.select()
        // Tab 1 is the information page. The phone +5511987654321 is expected as (11) 987654321,
        // with the country code dropped and the area code in parentheses.
        waitUntil { settle(); clinic.findViewById<ViewPager2>(R.id.viewPagerCompany).currentItem == 1 && texts(root).contains("(11) 987654321") }
        assertTrue(texts(root).containsAll(listOf("Rua A, 10 - Sé", "São Paulo - SP", "Facebook")))
        // A clinic without phone and hours, then one with them: their rows are shown again.
        val vm = CurrentCompanyViewModel.getInstance()
        val sol = vm.company.value!!
        // A company with only a name must hide the phone and hours rows, and the rows return once
        // Clínica Sol is set again.
        vm.updateCurrentCompany(Company(name = "Sem dados")); settle()
        assertFalse(texts(root).any { it == "Telefone" || it == "Horário de atendimento" })
        vm.updateCurrentCompany(sol); settle()
        assertTrue(texts(root).containsAll(listOf("Telefone", "(11) 987654321", "Horário de atendimento")))

        // The clinic is gone from "companies" when it is opened again: dialog, and OK closes it.
        ExploreData.closeAll()
        // The test relies on clearPersistence leaving clinicaSol out of companies, so reopening
        // the same intent finds nothing.
        db.clearPersistence()
        val gone = ExploreData.start(CompanyActivity::class.java, intent)
        var dialog: AlertDialog? = null
        waitUntil { dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().firstOrNull { shadowOf(it).message == "Clínica Não encontrada" }; dialog != null }
        // The neutral button is the dialog's OK, which is expected to finish the activity.
        dialog!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        settle()
        assertTrue(gone.isFinishing)
        // A clinic opened next opens normally: no dialog of the missing one.
        db.collection("companies").document("clinicaSol").set(hashMapOf("name" to "Clínica Sol"))
        val next = ExploreData.start(CompanyActivity::class.java, intent)
        // Opening a clinic is expected to count a view, taking the document from no views field to
        // 1.
        waitUntil { settle(); db.collection("companies").document("clinicaSol").get().result.data?.get("views") == 1L }
        settle()
        assertFalse(next.isFinishing)
        // Still only one such dialog: the earlier one, and none for this clinic.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).message == "Clínica Não encontrada" })
    }
}
