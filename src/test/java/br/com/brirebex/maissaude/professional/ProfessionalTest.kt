/*
 * Tests the professional (doctor) screen, the clinic screen's member list, reviews, playlists and
 * the video player, under Robolectric with data written through FirebaseFirestore. setUp clears
 * persistence, clears DoctorViewModel's content mix, signs in u1 following d1, and seeds d1 in
 * full and d3 with only a name. open builds and sets up an activity and records its controller in
 * opened. tearDown walks that list newest first through pause, stop and destroy. Most tests reach
 * DoctorActivity as a user would: openClinic opens CompanyActivity from Gson JSON, then openDoctor
 * taps a member card and opens the started intent. doctorVm is CurrentDoctorViewModel's shared
 * instance, whose LiveData several tests read directly.
 */
package br.com.brirebex.maissaude.professional

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.ContentMix
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.IsDoctor
import br.com.brirebex.maissaude.model.PlaylistVideo
import br.com.brirebex.maissaude.model.Review
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.CompanyActivity
import br.com.brirebex.maissaude.ui.activity.DoctorActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.VideoActivity
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.waitUntil
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfessionalTest {
    private val db = FirebaseFirestore.getInstance()
    private val doctorVm = CurrentDoctorViewModel.getInstance()

    /**
     * Controllers in the order their activities were opened.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    private fun <T : Activity> open(c: Class<T>, i: Intent? = null): T =
        Robolectric.buildActivity(c, i).also { opened.add(it) }.setup().get()

    @After
    fun tearDown() = opened.reversed().forEach { it.pause().stop().destroy() }.also { opened.clear() }

    @Before
    fun setUp() {
        db.clearPersistence()
        // Clears any content mix left in the shared view model before each test.
        DoctorViewModel.getInstance().updateContentMix(null)
        signIn(listOf("d1"))
        // d1 has rating 4 from 3 reviews, and companiesIds holds c1, which the clinic tab relies
        // on.
        doc("doctors", "d1", "name" to "Dr. Bruno", "documentDoctor" to "123", "rqe" to "9", "rating" to 4,
            "ratingCount" to 3, "phone" to "+5511987654321", "insurancesIds" to listOf<String>(),
            "specialtiesIds" to listOf<String>(), "companiesIds" to listOf("c1"))
        doc("doctors", "d3", "name" to "Dr. Caio") // a professional with only a name
    }

    /**
     * Builds the document from the pairs; the returned set task is not awaited.
     */
    private fun doc(c: String, id: String, vararg f: Pair<String, Any?>) = db.collection(c).document(id).set(hashMapOf(*f))
    /**
     * Reads one field from the get task's result; the value is null when the document or field is
     * missing.
     */
    private fun field(c: String, id: String, f: String) = db.collection(c).document(id).get().result.data?.get(f)
    /**
     * Moves the main looper's clock forward, 300 ms by default, running whatever falls due.
     */
    private fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun signIn(favorites: List<String>) {
        // The user is written both to Firestore and to UserObservable, so the screens and the
        // stored follow list start in agreement.
        doc("users", "u1", "id" to "u1", "name" to "Ana", "favoriteDoctorsIds" to favorites)
        UserObservable.changeUser(User(id = "u1", name = "Ana", favoriteDoctorsIds = favorites.toMutableList()))
    }

    /**
     * Each review's userId defaults to "x" plus its id, so none is u1's unless user is given.
     */
    private fun review(id: String, rating: Int, user: String = "x$id") = doc("doctorsReviews", id, "active" to true,
        "doctorId" to "d1", "rating" to rating, "comment" to "c$id", "userId" to user, "name" to "N", "dateOfReview" to Timestamp.now())

    /**
     * Each video pair is an id and a possibly null url; the video's ptbr name is its id.
     */
    private fun playlist(id: String, active: Boolean, vararg videos: Pair<String, String?>) = doc("playlists", id,
        "active" to active, "idDoctors" to listOf("d1"),
        "selectVideos" to videos.map { hashMapOf("id" to it.first, "urlString" to it.second, "name" to hashMapOf("ptbr" to it.first)) })

    /** CompanyActivity > Profissionais: the member cards, by name. */
    private fun cards(ca: Activity): Map<String, View> {
        val rv = ca.findViewById<RecyclerView>(R.id.doctorListCompanyActivity)
        // Only laid-out children are seen, keyed by the name shown on each card.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.associateBy { (it.findViewById<TextView>(R.id.tvDoctorNameCard)).text.toString() }
    }

    private fun openClinic(): CompanyActivity {
        // The clinic lists d1 and d3 as members, with an address used by the Consultório tab.
        val company = Gson().toJson(mapOf("id" to "c1", "name" to "Clínica Sol", "doctorsIds" to listOf("d1", "d3"),
            "address" to mapOf("street" to "Rua A", "number" to "10", "city" to "Recife", "state" to "PE")))
        val ca = open(CompanyActivity::class.java, Intent().putExtra("company", company))
        val rv = ca.findViewById<RecyclerView>(R.id.doctorListCompanyActivity)
        // Waits for both members, then idles so their rows are laid out before cards reads them.
        waitUntil { rv.adapter?.itemCount == 2 }
        idle()
        return ca
    }

    private fun openDoctor(name: String = "Dr. Bruno"): DoctorActivity {
        val ca = openClinic()
        cards(ca).getValue(name).findViewById<View>(R.id.cardDoctor).performClick()
        // The tapped card's started intent is opened as the DoctorActivity.
        return open(DoctorActivity::class.java, shadowOf(ca).nextStartedActivity).also { idle() }
    }

    private fun selectTab(a: DoctorActivity, i: Int) {
        a.findViewById<TabLayout>(R.id.doctorTabLayoutDoctorActivity).getTabAt(i)!!.select()
        // 500 ms lets the selected tab's page load before it is read.
        idle(500)
    }

    /**
     * Counts adapter items, which includes rows not laid out.
     */
    private fun reviewRows(a: Activity) = a.findViewById<RecyclerView>(R.id.reviewList).adapter!!.itemCount

    @Test
    fun j20_clinicMemberOpensProfessionalScreen() {
        playlist("p1", true, "v1" to "file:///v1.mp4")
        playlist("p2", true, "v2" to null, "v3" to "file:///v3.mp4")
        // p1 and p2 are active; p2's v2 has no url, and p3 is inactive, so only v1 and v3 should
        // be listed.
        playlist("p3", false, "v9" to "file:///v9.mp4")
        val a = openDoctor()
        assertEquals("Dr. Bruno", text(a, R.id.tvDoctorNameDoctorActivity))
        // The pattern allows any whitespace between the CRM and RQE parts.
        assertTrue(text(a, R.id.tvCrmDoctorActivity).matches(Regex("CRM: 123\\s+RQE: 9")))
        // The stored integer 4 is shown with one decimal.
        assertEquals("4.0", text(a, R.id.tvRatingDoctorActivity))
        assertEquals(4f, a.findViewById<RatingBar>(R.id.ratingBarDoctorActivity).rating)
        assertEquals("(3 avaliações)", text(a, R.id.tvRatingCountDoctorActivity))
        a.findViewById<View>(R.id.fabCallDoctor).performClick()
        val dial = shadowOf(a).nextStartedActivity
        // The call button dials the stored phone number without placing the call.
        assertEquals(Intent.ACTION_DIAL to "tel:+5511987654321", dial.action to dial.dataString)
        val tabs = a.findViewById<TabLayout>(R.id.doctorTabLayoutDoctorActivity)
        // Three tabs, because d1 belongs to a clinic.
        assertEquals(listOf("Informações", "Avaliações", "Consultório"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        // Informações: the merged mixes of the active playlists, videos without a url left out
        val mixes = a.findViewById<RecyclerView>(R.id.rvContentMixesList)
        waitUntil { mixes.adapter?.itemCount == 2 }
        idle()
        assertEquals("Vídeos de Dr. Bruno", text(a, R.id.tvContentMixes))
        assertEquals(listOf("v1", "v3"), (0 until mixes.childCount).map { mixes.getChildAt(it).findViewById<TextView>(R.id.contentMixVideoTitle).text })
        // Opening the screen is expected to count one view on d1.
        assertEquals(1L, field("doctors", "d1", "views"))
        selectTab(a, 2)
        assertTrue(text(a, R.id.tvClinicAddress).contains("Rua A"))
        assertEquals("Recife - PE", text(a, R.id.tvClinicAddressPt2))
        // Rotated on Informações, then on Consultório: the system re-creates the shown pages.
        openDoctor()
        // recreate stands for a rotation and replaces the controller's activity, so the result is
        // looked up fresh each time.
        fun rotate() = (opened.last().recreate().get() as DoctorActivity).also { idle() }
        assertEquals("Vídeos de Dr. Bruno", text(rotate(), R.id.tvContentMixes))
        // Consultório is selected on the recreated activity before the second rotation.
        selectTab(opened.last().get() as DoctorActivity, 2)
        assertEquals("Recife - PE", text(rotate(), R.id.tvClinicAddressPt2))
    }

    @Test
    fun j21_followAndUnfollowFromTheFollowingList() {
        // Replaces setUp's user: u1 now follows only d2.
        signIn(listOf("d2"))
        doc("doctors", "d2", "name" to "Dra. Carla")
        // This favoriteDoctors document lists u1, which puts d2 in the Seguindo list.
        doc("favoriteDoctors", "d2", "name" to "Dra. Carla", "rating" to 5.0, "users" to hashMapOf("u1" to true))
        val home = open(InitialActivity::class.java)
        home.findViewById<BottomNavigationView>(R.id.homeBottomNavigationBar).selectedItemId = R.id.homeItemHomeBottomNavbar
        idle()
        home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(1)!!.select()
        idle(500)
        val rv = home.findViewById<RecyclerView>(R.id.rvDoctorsList)
        waitUntil { rv.adapter?.itemCount == 1 }
        idle()
        // Opens the one followed professional from its card.
        rv.getChildAt(0).findViewById<View>(R.id.cardDoctor).performClick()
        val a = open(DoctorActivity::class.java, shadowOf(home).nextStartedActivity)
        idle()
        assertEquals(2, a.findViewById<TabLayout>(R.id.doctorTabLayoutDoctorActivity).tabCount) // no clinic
        val button = a.findViewById<TextView>(R.id.followDoctorButtonDoctorActivity)
        assertEquals("Deixar de seguir", button.text)
        // Unfollowing writes an empty favoriteDoctorsIds list for u1.
        button.performClick()
        waitUntil { button.text == "Seguir" }
        assertEquals(listOf<String>(), field("users", "u1", "favoriteDoctorsIds"))
        // Following again writes d2 back.
        button.performClick()
        waitUntil { button.text == "Deixar de seguir" }
        assertEquals(listOf("d2"), field("users", "u1", "favoriteDoctorsIds"))
    }

    @Test
    fun followLabelComesFromFavoriteDoctorsIds() {
        val ca = openClinic() // d1 followed, d3 not (and d3 has only a name)
        // Reads the follow label on a clinic card, found afresh each time because rows may be
        // rebound.
        fun label(name: String) = cards(ca).getValue(name).findViewById<TextView>(R.id.buttonFollowDoctorCard).text
        assertEquals("Deixar de seguir" to "Seguir", label("Dr. Bruno") to label("Dr. Caio"))
        // Following d3 from its card appends it after d1 in the stored list.
        cards(ca).getValue("Dr. Caio").findViewById<View>(R.id.buttonFollowDoctorCard).performClick()
        waitUntil { field("users", "u1", "favoriteDoctorsIds") == listOf("d1", "d3") }
        waitUntil { label("Dr. Caio") == "Deixar de seguir" }
        // The professional's screen for d3 agrees with the card.
        assertEquals("Deixar de seguir", text(openDoctor("Dr. Caio"), R.id.followDoctorButtonDoctorActivity))
        // Signs in again with no follows, so a new screen for d1 shows Seguir.
        signIn(listOf())
        assertEquals("Seguir", text(openDoctor(), R.id.followDoctorButtonDoctorActivity))
    }

    @Test
    fun j22_writeOneReview() {
        val a = openDoctor()
        selectTab(a, 1)
        // With no reviews yet, the empty-state text is shown.
        waitUntil { a.findViewById<View>(R.id.emptyReviewText).visibility == View.VISIBLE }
        a.findViewById<View>(R.id.tvReviewDoctorButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = dialog.findViewById<TextView>(R.id.textInputReviewCommentDialog)
        val send = dialog.findViewById<View>(R.id.buttonSendReviewDialog)
        // Sending with an empty comment is refused first; with a comment but no rating it is
        // refused again; nothing is written and the dialog stays open.
        send.performClick()
        assertEquals("Campo obrigatório", input.error)
        input.setText("Muito atencioso")
        send.performClick()
        assertEquals("Dê uma avaliação de 1 à 5", input.error)
        assertTrue(dialog.isShowing)
        assertEquals(0, db.collection("doctorsReviews").get().result.size())
        // A rating of 2 completes the form, so the next send stores it and closes the dialog.
        dialog.findViewById<RatingBar>(R.id.ratingBarReviewDialog).rating = 2f
        send.performClick()
        assertFalse(dialog.isShowing)
        waitUntil { reviewRows(a) == 1 }
        idle(500)
        val stored = db.collection("doctorsReviews").get().result.documents.single().data!!
        // Firestore returns the number as a Long, and the review is stored with type "doctor".
        assertEquals(listOf("d1", 2L, "Muito atencioso", "u1", "doctor"), listOf("doctorId", "rating", "comment", "userId", "type").map { stored[it] })
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyReviewText).visibility)
        assertTrue(a.findViewById<View>(R.id.reviewList).height > 0) // the first review is seen
        // (4 × 3 + 2) / 4 = 3.5, and the count goes from 3 to 4.
        assertEquals("3.5" to "(4 avaliações)", text(a, R.id.tvRatingDoctorActivity) to text(a, R.id.tvRatingCountDoctorActivity))
        a.findViewById<View>(R.id.tvReviewDoctorButton).performClick()
        // A second review by the same user is refused with a message, and the store still holds
        // one.
        assertEquals("Só é permitido uma avaliação por profissional", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals(1, db.collection("doctorsReviews").get().result.size())
        // A second user reviews it too; reopened, it shows the mean of the active reviews and their count.
        doc("doctorsReviews", "off", "active" to false, "doctorId" to "d1", "rating" to 1)
        // u2 is set only on UserObservable; no user document is written for u2.
        UserObservable.changeUser(User(id = "u2", name = "Bia"))
        val b = openDoctor()
        selectTab(b, 1)
        // Only u1's active review is listed; the inactive one is left out.
        waitUntil { reviewRows(b) == 1 }
        b.findViewById<View>(R.id.tvReviewDoctorButton).performClick()
        with(ShadowAlertDialog.getLatestAlertDialog()) {
            findViewById<TextView>(R.id.textInputReviewCommentDialog).setText("Ótima")
            findViewById<RatingBar>(R.id.ratingBarReviewDialog).rating = 5f
            findViewById<View>(R.id.buttonSendReviewDialog).performClick()
        }
        waitUntil { reviewRows(b) == 2 }
        val c = openDoctor()
        // (2 + 5) / 2 = 3.5 from the two active reviews, with the inactive 1 left out.
        assertEquals("3.5" to "(2 avaliações)", text(c, R.id.tvRatingDoctorActivity) to text(c, R.id.tvRatingCountDoctorActivity))
    }

    @Test
    fun reviewFiltersAndStarDistribution() {
        // Eight reviews for d1 (seven here plus u1's): three 5s, two 4s and one each of 3, 2 and
        // 1.
        listOf(5, 5, 5, 4, 3, 2, 1).forEachIndexed { i, r -> review("r$i", r) }
        review("mine", 4, "u1")
        // Five-line comments on five reviews give them a "Ler mais" button.
        listOf("r0", "r1", "r2", "r3", "mine").forEach { db.collection("doctorsReviews").document(it).update("comment", "a\nb\nc\nd\ne") }
        db.collection("doctorsReviews").document("r4").update("dateOfReview", null) // shown without a date
        // A review of another professional must not be counted.
        doc("doctorsReviews", "other", "active" to true, "doctorId" to "d9", "rating" to 1, "dateOfReview" to Timestamp.now())
        val a = openDoctor()
        selectTab(a, 1)
        waitUntil { reviewRows(a) == 8 }
        val ids = listOf(R.id.tvRatingCountFiveStars, R.id.tvRatingCountFourStars, R.id.tvRatingCountThreeStars, R.id.tvRatingCountTwoStars, R.id.tvRatingCountOneStars)
        // The counts above match the eight reviews for d1, from five stars down to one.
        assertEquals(listOf("(3)", "(2)", "(1)", "(1)", "(1)"), ids.map { text(a, it) })
        val bars = listOf(R.id.progressIndicatorFiveStars, R.id.progressIndicatorFourStars, R.id.progressIndicatorOneStars)
        // 3/8 = 37.5 shows as 37, 2/8 as 25 and 1/8 = 12.5 as 12, so the fraction is dropped.
        assertEquals(listOf(37, 25, 12), bars.map { a.findViewById<LinearProgressIndicator>(it).progress })
        val filters = a.findViewById<RecyclerView>(R.id.reviewFilterList)
        // Scrolling first ensures the filter's view holder exists; the row count is read after the
        // click has been handled.
        fun tap(i: Int): Int {
            filters.scrollToPosition(i); idle()
            filters.findViewHolderForAdapterPosition(i)!!.itemView.performClick(); idle()
            return reviewRows(a)
        }
        // Index 0 shows all eight; indexes 1, 2 and 3 give 5, 2 and 1 rows, and index 2 gives 2
        // again the second time.
        assertEquals(listOf(5, 2, 1, 8, 2), listOf(1, 2, 3, 0, 2).map { tap(it) })
        // Expanded comments and "Ler mais" do not carry over to the short comments bound next.
        val list = a.findViewById<RecyclerView>(R.id.reviewList)
        fun rows() = (0 until list.childCount).map { list.getChildAt(it) }
        tap(0)
        // The five long comments show "Ler mais"; clicking each one expands it.
        assertEquals(5, rows().map { it.findViewById<View>(R.id.tvReviewCommentReadMoreButton) }.filter { it.visibility == View.VISIBLE }.onEach { it.performClick() }.size)
        tap(2)
        // The rows bound for the short comments must show no button and keep the four-line limit.
        assertTrue(rows().all { it.findViewById<View>(R.id.tvReviewCommentReadMoreButton).visibility == View.GONE && it.findViewById<TextView>(R.id.tvReviewCommentText).maxLines == 4 })
        // Home and back: a filter change is applied once, not once per start.
        val before = doctorVm.doctorReviews.value
        // Home and back; the wait below needs the reviews list to be replaced after the restart.
        opened.last().pause().stop().restart().resume()
        waitUntil { doctorVm.doctorReviews.value !== before }
        idle()
        var applied = 0
        // Counts each value delivered to the filtered list while observing.
        val count = Observer<List<Review>> { applied++ }
        doctorVm.filteredDoctorReviews.observeForever(count)
        assertEquals(8, tap(0))
        doctorVm.filteredDoctorReviews.removeObserver(count)
        assertEquals(2, applied) // the current list on observing, then the one change
        // this user has a review already: writing another is refused
        a.findViewById<View>(R.id.tvReviewDoctorButton).performClick()
        assertEquals("Só é permitido uma avaliação por profissional", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The next professional screen starts from "Todas" again, not from Negativas.
        tearDown()
        val next = openDoctor()
        selectTab(next, 1)
        // Eight rows show that the new screen is not filtered.
        waitUntil { reviewRows(next) == 8 }
    }

    @Test
    fun sendReviewGivesTheNewRating() {
        // Drives the view model with no screen; it sets both the current professional's id and the
        // Doctor object.
        doctorVm.updateDoctorId("d1")
        val rated = Doctor(id = "d1", rating = 4.0, ratingCount = 7)
        doctorVm.updateCurrentDoctor(rated)
        // (4.0 × 7 + 2) / 8 = 3.75 with a count of 8, written onto the Doctor that was passed in.
        doctorVm.sendReview("ok", 2)
        waitUntil { rated.rating == 3.75 }
        assertEquals(8L, rated.ratingCount)
        // With no prior rating or count, the first review of 5 gives 5.0 and a count of 1.
        val fresh = Doctor(id = "d1", rating = null, ratingCount = null)
        doctorVm.updateCurrentDoctor(fresh)
        doctorVm.sendReview("ok", 5)
        waitUntil { fresh.rating == 5.0 }
        assertEquals(1L, fresh.ratingCount)
        // Both sent reviews end up in the reviews list.
        waitUntil { doctorVm.doctorReviews.value?.size == 2 }
        DoctorViewModel.getInstance().getDoctor("doctor", "none") // no such document: no current doctor
        waitUntil { doctorVm.doctor.value == null }
    }

    @Test
    fun doctorPlaylistMerge() {
        // The merged mix lives in DoctorViewModel, while getPlaylist is called on
        // CurrentDoctorViewModel.
        val mix = DoctorViewModel.getInstance().contentMix
        doctorVm.getPlaylist("d1")
        // With no playlists for d1, the mix is null.
        waitUntil { mix.value == null }
        playlist("p1", true, "v1" to "u1", "v2" to null)
        playlist("p2", true, "v3" to "u3")
        playlist("p3", false, "v9" to "u9")
        // p3 is inactive and p4 belongs to d2, so neither should add videos.
        doc("playlists", "p4", "active" to true, "idDoctors" to listOf("d2"), "selectVideos" to listOf(hashMapOf("id" to "v8")))
        doctorVm.getPlaylist("d1")
        waitUntil { mix.value != null }
        // The merge keeps playlist order and keeps v2 even though it has no url.
        assertEquals(listOf("v1", "v2", "v3"), mix.value!!.selectVideos!!.map { it.id })
    }

    @Test
    fun doctorFromJson() {
        // Integers for rating and count come back as Double and Long, and specialties are mapped
        // to objects.
        val full = Doctor.fromJson(hashMapOf("id" to "d", "name" to "N", "rating" to 4, "ratingCount" to 3,
            "insurancesIds" to listOf("i"), "specialtiesIds" to listOf("s"), "companiesIds" to listOf("c"),
            "specialties" to arrayListOf(hashMapOf("id" to "s", "name" to "Cardiologia"))))
        assertEquals(listOf(4.0, 3L, listOf("i"), "Cardiologia"), listOf(full.rating, full.ratingCount, full.insurancesIds, full.specialties!![0]!!.name))
        val longs = Doctor.fromJson(hashMapOf("rating" to 5L, "ratingCount" to 8L))
        assertEquals(5.0 to 8L, longs.rating to longs.ratingCount)
        assertEquals(4.5, Doctor.fromJson(hashMapOf("rating" to 4.5)).rating)
        // An empty map gives null rating and name, empty strings, 0, false, empty lists and
        // non-null nested objects.
        val empty = Doctor.fromJson(HashMap<String, Any>())
        assertNull(empty.rating)
        assertNull(empty.name)
        assertEquals(listOf("", "", 0L, false), listOf(empty.id, empty.documentDoctor, empty.ratingCount, empty.active))
        assertEquals(listOf(emptyList<String>(), emptyList(), emptyList()), listOf(empty.insurancesIds, empty.specialtiesIds, empty.companiesIds))
        assertTrue(listOf(empty.address, empty.isDoctor, empty.payment, empty.socialMedia).all { it != null })
        val flags = IsDoctor(doctor = null, personal = true, dentist = true, therapist = true, caretaker = true)
        // Writes the flags, rewinds the parcel to position 0 and reads them back; the result must
        // equal the original.
        val parcel = Parcel.obtain().apply { writeParcelable(flags, 0); setDataPosition(0) }
        assertEquals(flags, parcel.readParcelable<IsDoctor>(IsDoctor::class.java.classLoader))
    }

    @Test
    fun j23_playAContentMix() {
        // v2 has no url and v4 an empty one, so only v1 and v3 can play.
        playlist("p1", true, "v2" to null, "v4" to "", "v1" to "file:///v1.mp4", "v3" to "file:///v3.mp4")
        // View counters start at 0; v4 has no videos document.
        listOf("v1", "v2", "v3").forEach { doc("videos", it, "views" to 0) }
        val a = openDoctor()
        val mixes = a.findViewById<RecyclerView>(R.id.rvContentMixesList)
        waitUntil { mixes.adapter?.itemCount == 2 }
        idle()
        // Tapping the second mix, index 1, opens the player on that video.
        mixes.getChildAt(1).findViewById<View>(R.id.contentMixVideoThumbnail).performClick()
        val va = open(VideoActivity::class.java, shadowOf(a).nextStartedActivity)
        idle()
        val player = va.findViewById<PlayerView>(R.id.videoView)
        assertEquals(2, player.player!!.mediaItemCount) // v2 has no url, v4 an empty one
        // One progress bar per playable video.
        assertEquals(2, va.findViewById<ViewGroup>(R.id.videoLinearLayout).childCount)
        // Window 1 is v3, the tapped video.
        assertEquals(1, player.player!!.currentWindowIndex)
        fun views() = listOf("v1", "v2", "v3").map { field("videos", it, "views") }
        // Starting v3 adds one view to it alone.
        waitUntil { views() == listOf(0L, 0L, 1L) }
        val w = va.resources.displayMetrics.widthPixels
        // Sends only a touch-down at the given x, 10 px from the top.
        fun tap(x: Float) { player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0)); idle() }
        tap(5f) // left half: back
        assertEquals(0, player.player!!.currentWindowIndex)
        // Moving back to v1 counts a view for it.
        waitUntil { views() == listOf(1L, 0L, 1L) }
        // Home and back: the same video, one bar per video.
        opened.last().pause().stop().restart().resume()
        idle()
        // After the restart, the player stays on window 0 and still has two bars.
        assertEquals(0 to 2, player.player!!.currentWindowIndex to va.findViewById<ViewGroup>(R.id.videoLinearLayout).childCount)
        tap(w - 5f) // right half: forward
        assertEquals(1, player.player!!.currentWindowIndex)
        // Moving forward to v3 counts its second view.
        waitUntil { views() == listOf(1L, 0L, 2L) }
        // A mix with no playable video (the header's play button) or none (process death): no bars.
        listOf(ContentMix(mutableListOf(PlaylistVideo(id = "v2"))), null).forEach {
            // Each case sets the shared mix and then opens VideoActivity with no intent; 1500 ms
            // gives it time to build its bars.
            DoctorViewModel.getInstance().updateContentMix(it)
            assertEquals(0, open(VideoActivity::class.java).also { idle(1500) }.findViewById<ViewGroup>(R.id.videoLinearLayout).childCount)
        }
    }
}
