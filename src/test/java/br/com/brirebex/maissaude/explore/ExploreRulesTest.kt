/*
 * Checks the rules beneath the Explore screens one at a time: how Company and its parts read
 * Firestore maps, and how a Doctor matches filters. It also checks how the clinic screen counts
 * members under a filter, how playlists merge into one mix, and how the places search applies
 * radius, text and type switches through the repository. Each test starts from ExploreData.reset
 * without a GPS fix and closes started activities afterwards. Several tests first put a sentinel
 * value into a LiveData and wait until it changes, so an asynchronous result can be told apart
 * from the old one.
 */
package br.com.brirebex.maissaude.explore

import android.content.Intent
import android.location.Location
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.lifecycle.MutableLiveData
import android.widget.TextView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.explore.ExploreData.settle
import br.com.brirebex.maissaude.model.Address
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.CompanyType
import br.com.brirebex.maissaude.model.ContentMix
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.Insurance
import br.com.brirebex.maissaude.model.IsDoctor
import br.com.brirebex.maissaude.model.ProfessionalFilter
import br.com.brirebex.maissaude.model.ServiceDays
import br.com.brirebex.maissaude.model.SocialMedia
import br.com.brirebex.maissaude.model.Specialty
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.repository.FirebaseFunctionsRepository
import br.com.brirebex.maissaude.ui.activity.CompanyActivity
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import br.com.brirebex.maissaude.waitUntil
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExploreRulesTest {
    private val db = FirebaseFirestore.getInstance()

    @Before
    fun setUp() = ExploreData.reset()

    @After
    fun tearDown() = ExploreData.closeAll()

    /**
     * Passes only if the block throws ClassCastException; fromJson is expected to cast fields as
     * they are rather than convert mistyped ones.
     */
    private fun cast(block: () -> Any?) { assertThrows(ClassCastException::class.java) { block() } }

    @Test
    fun fromJsonOnMissingAndMistypedFields() {
        // An empty map gives defaults: inactive, a null name and type, a geoloc at 0, 0, empty
        // lists, and an empty address and social media.
        val empty = Company.fromJson(hashMapOf<String, Any?>())
        assertEquals(false, empty.active)
        assertNull(empty.name); assertNull(empty.typeCompany)
        assertEquals(0.0 to 0.0, empty.geoloc!!.latitude to empty.geoloc!!.longitude)
        assertEquals(listOf(emptyList<Any>(), emptyList(), emptyList()), listOf(empty.doctors, empty.serviceDays, empty.doctorsIds))
        assertEquals(Address(), empty.address)
        assertEquals(SocialMedia("", "", ""), empty.socialMedia)
        // A null service day still becomes one entry with an empty day, a _geoloc with only lat
        // keeps lng at 0.0, and missing type flags read as false.
        val some = Company.fromJson(hashMapOf("serviceDays" to arrayListOf(null), "_geoloc" to hashMapOf("lat" to -23.5),
            "typeCompany" to hashMapOf("hospital" to true)))
        assertEquals(listOf(ServiceDays(day = "")), some.serviceDays)
        assertEquals(-23.5 to 0.0, some.geoloc!!.latitude to some.geoloc!!.longitude)
        assertEquals(CompanyType(clinic = false, hospital = true, healthUnit = false), some.typeCompany)
        cast { Company.fromJson(hashMapOf("name" to 5)) }
        cast { Company.fromJson(hashMapOf("active" to "yes")) }

        assertEquals(Address(), Address.fromJson(null))
        assertEquals(Address(city = "SP", latitude = -23.5), Address.fromJson(hashMapOf("city" to "SP", "latitude" to -23.5)))
        // latitude must be a Double; a Long such as 23L is not widened and throws instead.
        cast { Address.fromJson(hashMapOf("latitude" to 23L)) }

        // Positional order is day, endTime, lunchEndTime, lunchStartTime, startTime, as the second
        // check's keys show. An Int 480 is stored as 480L, so both Int and Long are read.
        assertEquals(ServiceDays("", null, null, null, 480L), ServiceDays.fromJson(hashMapOf("startTime" to 480)))
        assertEquals(ServiceDays("Monday", 1080L, 780L, 720L, null),
            ServiceDays.fromJson(hashMapOf("day" to "Monday", "endTime" to 1080L, "lunchEndTime" to 780, "lunchStartTime" to 720L)))
        cast { ServiceDays.fromJson(hashMapOf("startTime" to "8:00")) }
        cast { ServiceDays.fromJson(hashMapOf("day" to 1)) }

        // A null entry reads as an empty string, the same as a missing one.
        assertEquals(SocialMedia("f", "", ""), SocialMedia.fromJson(hashMapOf("facebook" to "f", "youtube" to null)))
        cast { SocialMedia.fromJson(hashMapOf("instagram" to 1)) }
    }

    @Test
    fun doctorFiltersAndHasAny() {
        val d = Doctor(insurances = listOf(Insurance("amil")), specialties = listOf(Specialty(id = "cardio")),
            isDoctor = IsDoctor(dentist = true))
        // A filter matches when any listed id matches, so "amil" in ["x", "amil"] is enough.
        assertTrue(d.filterInsurances(listOf("x", "amil")) && d.filterSpecialties(listOf("cardio")) && d.filterProfessions(listOf("cook", "dentist")))
        assertFalse(d.filterInsurances(listOf("unimed")) || d.filterSpecialties(listOf("psico")) || d.filterProfessions(listOf("doctor")))
        // An empty filter list matches nothing rather than everything.
        assertFalse(d.filterInsurances(listOf()) || d.filterSpecialties(listOf()) || d.filterProfessions(listOf()))
        val bare = Doctor(insurances = null, specialties = null, isDoctor = null)
        // Null lists or flags never match.
        assertFalse(bare.filterInsurances(listOf("amil")) || bare.filterSpecialties(listOf("cardio")) || bare.filterProfessions(listOf("doctor")))
        assertFalse(IsDoctor(doctor = null, personal = false).hasAny(listOf("doctor", "personal")))
        // Each of the eight names reads its own flag and no other.
        val names = listOf("doctor", "nutritionist", "physiotherapist", "psychologist", "personal", "dentist", "therapist", "caretaker")
        // Each name must switch on its own flag and leave the other seven off.
        for (name in names) {
            val only = IsDoctor.fromJson(hashMapOf(name to true))
            assertTrue(name, only.hasAny(listOf(name)))
            assertFalse(name, only.hasAny(names - name))
        }
    }

    @Test
    fun clinicMemberCountFollowsTheFilter() {
        // Reads the document that reset wrote. The map carries no id, so the id is set by hand for
        // the intent JSON.
        val hit = Company.fromJson(db.collection("companies").document("clinicaSol").get().result.data as HashMap<String, *>)
        hit.id = "clinicaSol"
        // Closes the previous screen and starts a fresh one with the company and the optional
        // filter as JSON. It then waits until both doctors have loaded before the count is read.
        fun count(filter: ProfessionalFilter?): CompanyActivity {
            ExploreData.closeAll()
            val intent = Intent(RuntimeEnvironment.getApplication(), CompanyActivity::class.java).putExtra("company", Gson().toJson(hit))
            if (filter != null) intent.putExtra("filter", Gson().toJson(filter))
            val activity = ExploreData.start(CompanyActivity::class.java, intent)
            waitUntil { CurrentCompanyViewModel.getInstance().allDoctors.value?.size == 2 }
            settle()
            return activity
        }
        fun text(a: CompanyActivity) = a.findViewById<TextView>(R.id.tvCompanyMembersNumberActivity).text.toString()
        assertEquals("2 profissionais", text(count(null)))
        // Only drBeto is a psychologist, so one member remains and the label says a filter is on.
        assertEquals("1 profissional (com filtro)", text(count(ProfessionalFilter(professions = mutableListOf("psychologist")))))
        // A member is kept when any one list matches: Ana by insurance, Beto by specialty.
        assertEquals("2 profissionais", text(count(ProfessionalFilter(insurances = mutableListOf("unimed"), specialties = mutableListOf("psico")))))
        // Neither doctor takes that insurance, so the label says none and the empty notice is
        // shown.
        val none = count(ProfessionalFilter(insurances = mutableListOf("bradesco")))
        assertEquals("Nenhum profissional (com filtro)", text(none))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.informationEmptyCompanyUsers).visibility)
    }

    @Test
    fun companyPlaylistMergesTheClinicsActiveMixesByOrder() {
        // Video ids are v followed by the order, so the sequence of ids in the result shows the
        // sort.
        fun mix(active: Boolean, companies: List<String>, vararg orders: Int) = hashMapOf("active" to active, "idCompanies" to companies,
            "selectVideos" to orders.map { hashMapOf("id" to "v$it", "urlString" to "u$it", "order" to it) })
        // Expected in the mix are a's orders 3 and 1 and b's order 2, since both name clinicaSol
        // and are active. c is inactive, d names only hospitalLuz and e has no videos.
        db.collection("playlists").document("a").set(mix(true, listOf("clinicaSol"), 3, 1))
        db.collection("playlists").document("b").set(mix(true, listOf("hospitalLuz", "clinicaSol"), 2))
        db.collection("playlists").document("c").set(mix(false, listOf("clinicaSol"), 0))
        db.collection("playlists").document("d").set(mix(true, listOf("hospitalLuz"), 9))
        db.collection("playlists").document("e").set(hashMapOf("active" to true, "idCompanies" to listOf("clinicaSol"), "selectVideos" to null))
        val vm = CurrentCompanyViewModel.getInstance()
        // Sets an empty mix first, so the wait below ends only once getPlaylist has set its own
        // value.
        vm.updateContentMix(ContentMix(mutableListOf()))
        vm.getPlaylist("clinicaSol")
        waitUntil { vm.contentMix.value?.selectVideos?.isNotEmpty() == true }
        assertEquals(listOf("v1", "v2", "v3"), vm.contentMix.value!!.selectVideos!!.map { it.id })
        vm.getPlaylist("ubsCentro")
        // ubsCentro has no playlist, so the mix is expected to become null.
        waitUntil { vm.contentMix.value == null }
    }

    @Test
    fun mapPageWithoutALocationSearchesNothing() {
        // The cast reaches a setter that LiveData hides; a null location stands for a device
        // without permission.
        @Suppress("UNCHECKED_CAST")
        (DoctorViewModel.getInstance().location as MutableLiveData<Location?>).value = null // permission not given
        val explore = ExploreData.openExplore().second
        // A sentinel list: if search, filter or clear ran a query, this list would be replaced.
        DoctorViewModel.getInstance().updatePlacesList(listOf(Company(name = "-")))
        val input = explore.requireView().findViewById<EditText>(R.id.fragment_explore_input_search)
        input.setText("clínica")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        explore.filter(false, true, false, listOf(), listOf(), listOf())
        explore.clear()
        settle()
        assertEquals("-", DoctorViewModel.getInstance().placesList.value!!.single().name)
    }

    @Test
    fun searchRadiusAndSwitchesThroughTheRepository() {
        val vm = DoctorViewModel.getInstance()
        val filters = ExploreFilterViewModel.getInstance()
        val here: Location = ExploreData.here()
        fun places(location: Location?, text: String, disableRadius: Boolean): List<String> {
            // Seeds the sentinel, runs the search and waits for a different first name. An empty
            // result also ends the wait, because firstOrNull() then yields null.
            vm.updatePlacesList(listOf(Company(name = "-")))
            runBlocking { FirebaseFunctionsRepository().getPlaces(location, text, disableRadius) }
            waitUntil { vm.placesList.value?.firstOrNull()?.name != "-" }
            return vm.placesList.value!!.map { it.name!! }
        }
        // Nearest first, the far clinic outside the radius; without the radius it comes back.
        assertEquals(listOf("UBS Centro", "Clínica Sol", "Hospital Luz"), places(here, "", false))
        assertEquals(listOf("Clínica Sol", "Clínica Rio"), places(here, "clinica", true))
        // With no location and no radius, every company is returned.
        assertEquals(listOf("Clínica Rio", "Clínica Sol", "Hospital Luz", "UBS Centro"), places(null, "", true))
        filters.updateOnlyHospitalsFilter(true); filters.updateOnlyHealthUnitsFilter(true)
        // With two switches on, companies of either kind are kept.
        assertEquals(listOf("UBS Centro", "Hospital Luz"), places(here, "", false))
        filters.updateOnlyHospitalsFilter(false); filters.updateOnlyHealthUnitsFilter(false); filters.updateOnlyClinicsFilter(true)
        assertEquals(listOf("Clínica Sol", "Clínica Rio"), places(here, "", true))
        filters.updateOnlyClinicsFilter(false); filters.updateProfessionsFilter(listOf("psychologist"))
        // A profession filter keeps only companies with a matching member, here Clínica Sol
        // through drBeto.
        assertEquals(listOf("Clínica Sol"), places(here, "", false))
        filters.updateOnlyHospitalsFilter(true)
        // No company is both a hospital and home to a psychologist, so the list is empty and the
        // repository reports the error with getPlaces as its source.
        assertEquals(listOf<String>(), places(here, "", false))
        assertEquals("Profissional/Clínica não encontrado" to "getPlaces", ErrorObservable.errorText.value to ErrorObservable.from.value)
    }
}
