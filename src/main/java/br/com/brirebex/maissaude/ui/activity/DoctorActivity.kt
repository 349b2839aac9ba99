/*
 * Shows one doctor's page. The doctor arrives as Gson JSON in the "doctor" extra; without extras
 * an error dialog closes the screen. Otherwise the doctor is pushed into the shared
 * CurrentDoctorViewModel singleton, a view is counted, and two LiveData are observed: contentMix
 * for the video thumbnail and the current doctor for reloading the header. Tabs sit in a
 * non-swipeable ViewPager2 whose height follows the selected page. onDestroy resets the shared
 * view model state so the next doctor page starts empty.
 */
package br.com.brirebex.maissaude.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.enum_.ReviewFilter
import br.com.brirebex.maissaude.helper.UpdatePagerHeight
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.adapter.DoctorViewPagerAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

private const val TAG = "DoctorActivity"

class DoctorActivity: FragmentActivity() {



    // ViewModel
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
    private val doctorViewModel = DoctorViewModel.getInstance()
    private val userViewModel = UserViewModel(null)
    /**
     * This is read once at construction and then replaced by the changedUser observer in
     * initFields.
     */
    private var user: User? = UserObservable.changedUser.value

    // Arguments
    private lateinit var doctorId: String
    private lateinit var doctor: Doctor
    private var position: Int = 0
    private var followsDoctor: Boolean = false

    // UI
    private lateinit var videoThumbnailImage: SimpleDraweeView
    private lateinit var playButton: Button
    private lateinit var closeButton: SimpleDraweeView

    private lateinit var circleAvatar: SimpleDraweeView
    private lateinit var doctorName: TextView
    private lateinit var doctorDocument: TextView
    private lateinit var doctorSpeciality: TextView
    private lateinit var ratingNumber: TextView
    private lateinit var ratingBar: RatingBar
    private lateinit var ratingCount: TextView
    private lateinit var followButton: Button
    private lateinit var fabCall: ExtendedFloatingActionButton
    private lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager2
    lateinit var doctorViewPagerAdapter: DoctorViewPagerAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_doctor)
        intent.extras?.let {
            val doctorJson = it.getString("doctor")
            doctor = Gson().fromJson(doctorJson, Doctor::class.java)
            doctorId = doctor.id.toString()
            position = it.getInt("position", position)

        }

        // If there are no extras, doctor is never assigned, so this check routes to the error
        // dialog.
        if(!::doctor.isInitialized)
        {
            AlertDialog.Builder(this)
                .setTitle("Erro Inesperado")
                .setMessage("Erro ao buscar profissional")
                .setNeutralButton("OK") { _, _ -> finish() }
                .show()
            // Returning here skips all view lookups, so no lateinit view is touched on this path.
            return
        }

        // Order matters: initFields sets viewPager and tabLayout, setupViewPager creates the
        // adapter, and getDoctor's contentMix observer calls callback, which reads that adapter.
        initFields()

        setupViewPager()
        getDoctor()
    }

    private fun getDoctor() {
        currentDoctorViewModel.updateDoctorId(doctorId)
        currentDoctorViewModel.updateCurrentDoctor(doctor)
        // The current doctor and id are set first, then one view is counted each time this screen
        // is created.
        currentDoctorViewModel.incrementDoctorView(doctorId)

        doctorViewModel.contentMix.observe(this) { contentMix ->

            if(contentMix == null) {
                playButton.visibility = View.GONE
                videoThumbnailImage.setImageURI("")
            } else {
                playButton.visibility = View.VISIBLE
                // Takes the first video's image URL, or null when the list is empty or missing.
                val thumbnailUrl = contentMix.selectVideos?.getOrNull(0)?.imgUrl
                videoThumbnailImage.setImageURI(thumbnailUrl)

                //Play Video
                videoThumbnailImage.setOnClickListener {
                    // Both the thumbnail and the play button open VideoActivity with index 0.
                    val intent = Intent(this, VideoActivity::class.java)
                    intent.putExtra("index", 0)
                    startActivity(intent)
                }

                playButton.setOnClickListener {
                    val intent = Intent(this, VideoActivity::class.java)
                    intent.putExtra("index", 0)
                    startActivity(intent)
                }
            }
            // Recomputes the pager height for page 0 after the header content changes, whatever
            // tab is showing.
            callback.onPageSelected(0)
        }
        currentDoctorViewModel.doctor.observe(this) { doctor ->
            if(doctor == null) {
                // A null current doctor closes the page.
                onBackPressed()
            } else {
                this.doctor = doctor
                loadFields()
            }
        }

    }

    private fun setupViewPager() {
        // Whether the doctor has a company decides the isCompanyEnabled flag given to the adapter.
        val isCompanyEnabled = doctor.company != null
        doctorViewPagerAdapter = DoctorViewPagerAdapter(this, callback, isCompanyEnabled)
        // Swiping is off, so pages change only through the tab layout linked by setUpViewPager.
        viewPager.isUserInputEnabled = false
        viewPager.adapter = doctorViewPagerAdapter
        viewPager.registerOnPageChangeCallback(callback)
        doctorViewPagerAdapter.setUpViewPager(tabLayout, viewPager)

    }

    private fun initFields() {
        videoThumbnailImage = findViewById(R.id.viewVideoThumbnailImage)
        playButton = findViewById(R.id.playButton)
        closeButton = findViewById(R.id.closeButton)

        circleAvatar = findViewById(R.id.sdvDoctorCircularAvatarDoctorActivity)
        doctorName = findViewById(R.id.tvDoctorNameDoctorActivity)
        doctorDocument = findViewById(R.id.tvCrmDoctorActivity)
        doctorSpeciality = findViewById(R.id.tvSpecialityDoctorActivity)
        ratingNumber = findViewById(R.id.tvRatingDoctorActivity)
        ratingBar = findViewById(R.id.ratingBarDoctorActivity)
        ratingCount = findViewById(R.id.tvRatingCountDoctorActivity)
        followButton = findViewById(R.id.followDoctorButtonDoctorActivity)
        fabCall = findViewById(R.id.fabCallDoctor)
        tabLayout = findViewById(R.id.doctorTabLayoutDoctorActivity)
        viewPager = findViewById(R.id.viewPagerDoctorActivity)






        closeButton.setOnClickListener {
            onBackPressed()
        }




        UserObservable.changedUser.observe(this) {
            Log.i("DoctorActivity", "onViewCreated: att o usuario")
            Log.i("DoctorActivity", "initFields: ${user?.favoriteDoctorsIds}")
            Log.i("DoctorActivity", "initFields: ${it?.favoriteDoctorsIds}")
            user = it

            // Only an explicit false shows "follow"; a null user or a null favorites list falls
            // into the else branch and sets followsDoctor to true.
            if(it?.favoriteDoctorsIds?.contains(currentDoctorViewModel.doctorId.value) == false) {
                followButton.text = getString(R.string.follow)
                followsDoctor = false
            } else {
                followButton.text = getString(R.string.unfollow)
                followsDoctor = true
            }
        }

        followButton.setOnClickListener {
            // The !! throws if no user is loaded; the button label updates when UserObservable
            // emits again.
            if(followsDoctor) userViewModel.unFollowDoctor(doctorId, user?.id!!) else userViewModel.followDoctor(doctorId, user?.id!!)
        }


        // Draws the header from the doctor parsed from extras, before the LiveData delivers.
        loadFields()
    }

    private fun loadFields() {


        with(doctor)
        {
            circleAvatar.setImageURI(profileImageUrl)
            doctorName.text = name
            // Missing credentials are substituted with empty strings so the format still fills
            // both slots.
            doctorDocument.text = getString(R.string.doctor_credentials, documentDoctor ?: "", rqe ?: "")
            specialties?.getOrNull(0)?.let {
                doctorSpeciality.text = it.name
            }
            // A null rating shows as the text "null", while the bar falls back to 0.
            ratingNumber.text = rating.toString()
            ratingBar.rating = (rating ?: 0f).toFloat()
            // The field is qualified because inside with(doctor) the bare name ratingCount
            // resolves to the doctor's property.
            this@DoctorActivity.ratingCount.text = getString(R.string.rating_count, ratingCount)

            // Here a null user or list counts as not following, unlike the observer in initFields.
            followsDoctor = user?.favoriteDoctorsIds?.contains(this@DoctorActivity.doctorId) == true


            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            if (phone != null) {
                fabCall.visibility = View.VISIBLE
                fabCall.setOnClickListener {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$phone")
                    startActivity(intent)
                }
            } else {
                fabCall.visibility = View.GONE
            }

        }
    }

    /**
     * The view models are app-wide instances, so their doctor, content, reviews and filter are
     * cleared to keep them from showing on the next doctor page.
     */
    override fun onDestroy() {
        super.onDestroy()
        doctorViewModel.updateContentMix(null)
        currentDoctorViewModel.updateCurrentDoctor(null)
        currentDoctorViewModel.updateDoctorReviews(listOf())
        currentDoctorViewModel.updateDoctorReviewsFilter(ReviewFilter.ALL)
    }

    /**
     * Resizes the ViewPager2 to the selected fragment's view; if that fragment's view is not
     * created yet, the height stays as it was.
     */
    private val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            val fragment = doctorViewPagerAdapter.getFragment(position)
            fragment.view?.let { view -> UpdatePagerHeight.updatePagerHeightForChild(view, viewPager) }
        }
    }



}
