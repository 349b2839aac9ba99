/*
 * Builds the shared fixture for the Explore tests. reset writes doctors, companies, insurances and
 * specialties into Firestore and returns the singleton observables and view models to defaults,
 * and giveLocation grants fine location and sets a GPS fix at LAT/LNG through Robolectric shadows.
 * Activities go through start, which records each controller so that closeAll can tear them down
 * after a test. settle advances the main looper, and the lookup helpers page, texts, find and tap
 * walk fragment and view trees, settling so that queued work runs around each check or click.
 */
package br.com.brirebex.maissaude.explore

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.fragment.explore.ExploreFragment
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import br.com.brirebex.maissaude.waitUntil
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Test data around São Paulo (HERE): three near companies of three kinds, one far clinic. */
object ExploreData {
    /**
     * This is HERE. The three near companies sit within about 0.015 degrees of it, while Clínica
     * Rio at -22.9068, -43.1729 lies roughly 360 km away.
     */
    const val LAT = -23.5505
    const val LNG = -46.6333

    /**
     * A new Location is built on each call, so a test that changes the one it gets cannot affect
     * another test.
     */
    fun here() = Location(LocationManager.GPS_PROVIDER).apply { latitude = LAT; longitude = LNG; time = 1000 }

    /**
     * The three flags of a company's typeCompany map; each company written by reset sets exactly
     * one of them.
     */
    private fun type(c: Boolean, h: Boolean, u: Boolean) = hashMapOf("clinic" to c, "hospital" to h, "healthUnit" to u)

    /**
     * Each doctor is active, rated 4.5, and has one profession flag, one insurance and one
     * specialty, each stored both as an object and as an id list; companiesIds is always
     * clinicaSol.
     */
    private fun doctor(name: String, prof: String, ins: String, spec: String) = hashMapOf(
        "active" to true, "name" to name, "rating" to 4.5, "isDoctor" to hashMapOf(prof to true),
        "insurances" to listOf(hashMapOf("id" to ins, "name" to ins)), "insurancesIds" to listOf(ins),
        "specialties" to listOf(hashMapOf("id" to spec, "name" to spec)), "specialtiesIds" to listOf(spec),
        "companiesIds" to listOf("clinicaSol"),
    )

    /**
     * Every company gets the same phone, address, single service day and Facebook link, so only
     * name, position, type and doctors tell them apart.
     */
    private fun company(name: String, lat: Double, lng: Double, type: Map<String, Boolean>, doctors: List<String>) =
        hashMapOf(
            "active" to true, "name" to name, "typeCompany" to type, "doctorsIds" to doctors,
            "_geoloc" to hashMapOf("lat" to lat, "lng" to lng), "phone" to "+5511987654321",
            "address" to hashMapOf("street" to "Rua A", "number" to "10", "neighborhood" to "Sé", "city" to "São Paulo", "state" to "SP"),
            "serviceDays" to listOf(hashMapOf("day" to "Monday", "startTime" to 480, "endTime" to 1080)),
            "socialMedia" to hashMapOf("facebook" to "https://fb.example/sol"),
        )

    /** Empties the database and the shared state a previous test may have left, then writes the data. */
    fun reset() {
        val db = FirebaseFirestore.getInstance()
        db.clearPersistence()
        // Observables and view models are process-wide singletons, so an error or filter left by
        // an earlier test would otherwise carry into the next one.
        ErrorObservable.changeError(""); ErrorObservable.changeFrom("")
        DoctorViewModel.getInstance().updateLocation(Location(""))
        ExploreFilterViewModel.getInstance().run {
            updateOnlyClinicsFilter(false); updateOnlyHospitalsFilter(false); updateOnlyHealthUnitsFilter(false)
            updateProfessionsFilter(listOf()); updateInsurancesFilter(listOf()); updateSpecialtiesFilter(listOf())
        }
        // Only drBeto is a psychologist with Amil and Psicologia, and only drAna has Unimed and
        // Cardiologia; the filter tests rely on this split to tell them apart.
        db.collection("doctors").document("drAna").set(doctor("Ana Dias", "doctor", "unimed", "cardio"))
        db.collection("doctors").document("drBeto").set(doctor("Beto Reis", "psychologist", "amil", "psico"))
        // Only Clínica Sol lists members, so it is the one company that a profession, insurance or
        // specialty filter can keep.
        db.collection("companies").document("clinicaSol").set(company("Clínica Sol", -23.56, -46.64, type(true, false, false), listOf("drAna", "drBeto")))
        db.collection("companies").document("hospitalLuz").set(company("Hospital Luz", -23.54, -46.62, type(false, true, false), listOf()))
        db.collection("companies").document("ubsCentro").set(company("UBS Centro", -23.55, -46.63, type(false, false, true), listOf()))
        db.collection("companies").document("clinicaRio").set(company("Clínica Rio", -22.9068, -43.1729, type(true, false, false), listOf()))
        for ((id, name) in listOf("unimed" to "Unimed", "amil" to "Amil")) db.collection("insurances").document(id).set(hashMapOf("active" to true, "id" to id, "name" to name))
        for ((id, name) in listOf("cardio" to "Cardiologia", "psico" to "Psicologia")) db.collection("specialties").document(id).set(hashMapOf("active" to true, "id" to id, "name" to name))
    }

    /** The device has a GPS fix at HERE and the app may read it. */
    fun giveLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix comes from here(), so its latitude equals LAT, which j16 asserts.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here())
    }

    /** Lets queued work and view frames run. */
    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** The home screen on its Explore tab, as the app opens it. */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Starts [cls] with [intent] as the system would; [closeAll] destroys what was started. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { opened.add(it) }.setup().get()

    /**
     * Pauses, stops and destroys the activities in start order, then empties the list so that a
     * second closeAll in the same test does not touch those controllers again; settle lets the
     * teardown callbacks run.
     */
    fun closeAll() { opened.forEach { it.pause().stop().destroy() }; opened.clear(); settle() }

    /**
     * One settle lets the home screen attach its fragments; single() throws if the Explore
     * fragment is missing or present twice.
     */
    fun openExplore(): Pair<InitialActivity, ExploreFragment> {
        val activity = start(InitialActivity::class.java)
        settle()
        return activity to activity.supportFragmentManager.fragments.filterIsInstance<ExploreFragment>().single()
    }

    /**
     * Reified so that filterIsInstance can check T at run time. A child fragment counts only once
     * its view exists, and settle runs inside each check so that pages created lazily get a chance
     * to appear.
     */
    inline fun <reified T : Fragment> page(explore: ExploreFragment): T {
        var found: T? = null
        waitUntil { settle(); found = explore.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }; found != null }
        return found!!
    }

    /** Texts of the shown TextViews under [v], in layout order. */
    fun texts(v: View): List<String> = when {
        // The recursion stops here, so a hidden view hides its whole subtree: a GONE layout
        // holding "Telefone" yields nothing.
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Searches depth-first and returns the first match. Unlike texts it ignores visibility, and it
     * returns null when no TextView shows exactly the given text.
     */
    fun find(v: View, text: String): View? = if (v is TextView && v.text.toString() == text) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), text) } }

    fun tap(root: View, text: String) {
        // The !! makes a missing label fail the test right here.
        find(root, text)!!.performClick()
        settle()
    }
}
