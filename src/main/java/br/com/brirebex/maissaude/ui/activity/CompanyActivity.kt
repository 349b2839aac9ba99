/*
 * Shows one clinic or health unit passed as JSON in the intent extras: its name, type, picture, a
 * dial button, a horizontal list of content mixes and a tabbed pager. onCreate reads the "company"
 * and "filter" extras, binds the views and tabs, and wires the loading dialog. It then pushes the
 * company into CurrentCompanyViewModel and asks it to reload the company, its users and its
 * playlist. Observers on allDoctors, contentMix, loading and ErrorObservable.from redraw the
 * screen as values arrive. The filtered doctor map is written back with updateDoctorList, and
 * onDestroy resets that shared state.
 */
package br.com.brirebex.maissaude.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.ProfessionalFilter
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.adapter.CompanyPagerAdapter
import br.com.brirebex.maissaude.ui.adapter.ContentMixListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson

class CompanyActivity : FragmentActivity() {

    private lateinit var root: ConstraintLayout
    private lateinit var backButton: SimpleDraweeView
    private lateinit var companyName: TextView
    private lateinit var companyType: TextView
    private lateinit var companyDoctorCount: TextView
    private lateinit var clinicContentMixTitle: TextView
    private lateinit var clinicContentMix: RecyclerView
    private lateinit var companyImage: SimpleDraweeView
    private lateinit var fabCall: ExtendedFloatingActionButton
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    /**
     * Set only when initFields adds the users tab, before CompanyPagerAdapter is built with it;
     * health units leave it false.
     */
    private var hasUsers: Boolean = false

    private val contentMixListAdapter = ContentMixListAdapter(false)

    /**
     * Both come from getInstance rather than from this activity, so onDestroy clears the values
     * this screen put into them.
     */
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
    private val currentCompanyViewModel = CurrentCompanyViewModel.getInstance()

    private lateinit var companyPagerAdapter: CompanyPagerAdapter

    private val gson: Gson by lazy { Gson() }

    /**
     * Stays the default when no "filter" extra is passed; an empty filter keeps every doctor that
     * has an id.
     */
    private var filter: ProfessionalFilter = ProfessionalFilter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company)

        var company: Company? = null
        val extras = intent.extras

        if (extras != null) {
            company = extras.getString("company")?.let { gson.fromJson(it, Company::class.java) }
            // Gson returns null for a null string, so a missing extra falls back to the current
            // filter.
            filter = gson.fromJson(extras.getString("filter"), ProfessionalFilter::class.java) ?: filter
        }

        // Must run first: loadingProgressIndicator inflates into root, and loadFields writes to
        // the bound views.
        initFields(company)

        // Registered before any view model request, so the dialog can react to the loading flag
        // those requests set.
        loadingProgressIndicator()

        currentCompanyViewModel.updateCurrentCompany(company)
        // Reads the clinic again from "companies"; a missing one raises "getCompany" (dialog below).
        company?.id?.let { currentCompanyViewModel.getCurrentCompany(it) }
        // Users are fetched only when the company lists doctor ids. Otherwise both doctor lists
        // are emptied, and the allDoctors observer shows the zero-members text with no filtered
        // wording (0 equals 0).
        if (!company?.doctorsIds.isNullOrEmpty()) {
            currentCompanyViewModel.getCompanyUsers(company!!.id!!, company.doctorsIds!!)
        }
        else {
            currentCompanyViewModel.updateAllDoctors(mutableListOf())
            currentCompanyViewModel.updateDoctorList(linkedMapOf())
        }

        errorObservable()

        backButton.setOnClickListener {
            finish()
        }

        loadFields(company)
        getPlaylist(company)
    }

    private fun initFields(currentCompany: Company?) {
        root = findViewById(R.id.companyActivityRoot)
        backButton = findViewById(R.id.buttonCloseActivityCompany)
        companyName = findViewById(R.id.tvCompanyNameActivity)
        companyType = findViewById(R.id.tvCompanyTypeActivity)
        companyDoctorCount = findViewById(R.id.tvCompanyMembersNumberActivity)
        clinicContentMixTitle = findViewById(R.id.tvContentMixesCompanyMain)
        clinicContentMix = findViewById(R.id.rvContentMixesListCompanyMain)
        companyImage = findViewById(R.id.imageCompanyActivity)
        fabCall = findViewById(R.id.fabCallCompany)
        tabLayout = findViewById(R.id.companyTabLayout)
        viewPager = findViewById(R.id.viewPagerCompany)

        // Swiping is off, so the pager page changes only through the tab listener below.
        viewPager.isUserInputEnabled = false

        // A health unit gets no users tab, so informations sits at position 0. Any other company
        // has users at 0 and informations at 1.
        if(currentCompany?.typeCompany?.healthUnit == true) {
            companyDoctorCount.visibility = View.GONE
        } else {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.users)))
            hasUsers = true
        }

        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.informations)))


        companyPagerAdapter = CompanyPagerAdapter(this, hasUsers)
        viewPager.adapter = companyPagerAdapter

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    // The tab position is used directly as the page index, so the adapter's page
                    // order has to match the tab order.
                    viewPager.currentItem = tab.position
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun loadFields(currentCompany: Company?) {
        companyName.text = currentCompany?.name

        val typeString = currentCompany?.typeCompany?.getString(this)
        if (typeString != null) {
            companyType.text = typeString
        } else {
            companyType.visibility = View.GONE
        }

        companyImage.setImageURI(currentCompany?.profileImageUrl)

        val phone = currentCompany?.phone
        if (phone != null) {
            fabCall.visibility = View.VISIBLE
            fabCall.setOnClickListener {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + phone)
                startActivity(intent)
            }
        }
        else {
            fabCall.visibility = View.GONE
        }

        currentCompanyViewModel.allDoctors.observe(this) {
            val doctorList = linkedMapOf<String, Doctor>()

            // A null list leaves listSize null. Since null differs from the empty map's size 0,
            // the filtered wording is applied.
            val listSize = it?.size

            // Sorting by name fixes the insertion order of the map below, which linkedMapOf keeps
            // as a LinkedHashMap.
            val sortedDoctorList = it?.sortedBy { doctor ->
                doctor.name
            } ?: mutableListOf()

            for (doctor in sortedDoctorList) {

                if (!filter.isEmpty()) {
                    // A doctor is skipped only when it fails all three filters. Matching
                    // insurances alone, for example, keeps it.
                    if (
                        !doctor.filterInsurances(filter.insurances ?: listOf()) &&
                        !doctor.filterProfessions(filter.professions ?: listOf()) &&
                        !doctor.filterSpecialties(filter.specialties ?: listOf())
                    ) continue
                }

                // Doctors without an id are dropped. doctor.company is the same object as
                // currentCompany, so the next line clears doctors on that shared company.
                doctor.id?.let { id ->
                    doctor.company = currentCompany
                    doctor.company?.doctors = null
                    doctorList[id] = doctor
                }
            }

            // Example: three kept doctors give company_members formatted with 3.
            var companyCount = when (doctorList.size) {
                0 -> resources.getString(R.string.company_zero_members)
                1 -> resources.getString(R.string.company_members_one_member)
                else -> resources.getString(R.string.company_members, doctorList.size)
            }

            // Example: five doctors received but two kept gives a size mismatch, so the count text
            // is wrapped in filteredResult. Dropped id-less doctors also trigger this.
            if (listSize != doctorList.size) {
                companyCount = getString(R.string.filteredResult, companyCount)
            }

            companyDoctorCount.text = companyCount

            // Publishes only the kept doctors, keyed by id, in name order.
            currentCompanyViewModel.updateDoctorList(doctorList)
        }
    }

    private fun getPlaylist(currentCompany: Company?) {
        // Without an id, the whole playlist section is hidden and no request is made.
        if(currentCompany?.id == null) {
            clinicContentMix.visibility = View.GONE
            clinicContentMixTitle.visibility = View.GONE
            return
        }
        clinicContentMixTitle.text = getString(R.string.contentMixesTitle, currentCompany.name)
        clinicContentMix.adapter = contentMixListAdapter
        clinicContentMix.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        currentCompanyViewModel.getPlaylist(currentCompany.id!!)

        currentCompanyViewModel.contentMix.observe(this) { mix ->
            if (mix == null || mix.selectVideos?.isEmpty() == true) {
                runOnUiThread {
                    contentMixListAdapter.updateList(listOf())
                    clinicContentMix.visibility = View.GONE
                    clinicContentMixTitle.visibility = View.GONE
                }
                return@observe
            }
            // Videos without a URL are left out of the list.
            val mixList = mix.selectVideos?.filter { !it.urlString.isNullOrEmpty() }?.toMutableList() ?: mutableListOf()
            runOnUiThread {
                contentMixListAdapter.updateList(mixList)
                clinicContentMix.visibility = View.VISIBLE
                clinicContentMixTitle.visibility = View.VISIBLE
            }
        }
    }

    private fun errorObservable() {
        // A new observer gets the last value at once, so a missing clinic's error is cleared
        // first. Otherwise its dialog would open on this clinic too and close it.
        if (ErrorObservable.from.value == "CompanyActivity" || ErrorObservable.from.value == "getCompany") {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }
        // Any later "CompanyActivity" or "getCompany" source opens a dialog with the current error
        // text. Its OK button closes this screen.
        ErrorObservable.from.observe(this) {
            if (it == "CompanyActivity" || it == "getCompany") {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(ErrorObservable.errorText.value)
                    .setNeutralButton("OK") { _, _ ->
                        finish()
                    }
                builder.show()
            }
        }
    }

    /**
     * Resets the shared current doctor, current company and both doctor lists, so the next screen
     * that reads them starts from empty.
     */
    override fun onDestroy() {
        super.onDestroy()
        currentDoctorViewModel.updateCurrentDoctor(null)
        currentCompanyViewModel.updateCurrentCompany(null)
        currentCompanyViewModel.updateAllDoctors(mutableListOf())
        currentCompanyViewModel.updateDoctorList(linkedMapOf())
    }

    private fun loadingProgressIndicator() {
        // Not cancelable, so the user cannot dismiss it while loading is true.
        val builder = AlertDialog.Builder(this, R.style.CustomAlertDialog)
        val inflater = LayoutInflater.from(this)
        builder.setView(inflater.inflate(R.layout.dialog_loading_progress_indicator, root, false))
        builder.setCancelable(false)
        val alert = builder.create()
        currentCompanyViewModel.loading.observe(this) {
            if (it == true) {
                alert.show()
            } else {
                // Dismisses only a showing dialog. If dismiss throws, the error is logged and
                // cancel is tried instead.
                if (alert.isShowing)
                    try {
                        alert.dismiss()
                    } catch (e: Exception) {
                        Log.i("CompanyActivity", "loadingProgressIndicator: erro $e")
                        alert.cancel()
                    }
            }
        }
    }
}
