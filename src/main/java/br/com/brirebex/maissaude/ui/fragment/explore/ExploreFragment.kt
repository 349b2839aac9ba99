package br.com.brirebex.maissaude.ui.fragment.explore

import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.ProfessionalFilter
import br.com.brirebex.maissaude.ui.ExploreFilterDialog
import br.com.brirebex.maissaude.ui.adapter.ExplorePagerAdapter
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import br.com.brirebex.maissaude.utils.KeyboardHide
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

class ExploreFragment : Fragment(), ExploreFilterDialog.OnFilterAction {
    private val doctorViewModel = DoctorViewModel.getInstance()

    private val exploreFilterViewModel = ExploreFilterViewModel.getInstance()

    private var professionalFilter = ProfessionalFilter()

    private lateinit var adapter: ExplorePagerAdapter

    private lateinit var filterDialog: ExploreFilterDialog

    private var filterOn: Boolean = false

    private lateinit var toolbar: Toolbar

    private lateinit var searchInput: EditText

    private lateinit var filterButton: MaterialButton

    private lateinit var tabs: TabLayout

    private lateinit var viewPager: ViewPager2

    interface OnSearch {
        fun searchResults(newData: List<Company>, professionalFilter: ProfessionalFilter)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_explore, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val root = view.findViewById<ConstraintLayout>(R.id.fragment_explore_root)
        filterDialog = ExploreFilterDialog(root, this)
        toolbar = view.findViewById(R.id.fragment_explore_toolbar)
        searchInput = view.findViewById(R.id.fragment_explore_input_search)
        filterButton = view.findViewById(R.id.fragment_explore_filter_btn)
        tabs = view.findViewById(R.id.fragment_explore_tabs)

        viewPager = view.findViewById(R.id.fragment_explore_view_pager)
        // Swiping is disabled, so user drags never change the page.
        viewPager.isUserInputEnabled = false
        adapter = ExplorePagerAdapter(this, this::onLocation)
        viewPager.adapter = adapter
        adapter.setUpViewPager(tabs, viewPager)

        filterButton.setOnClickListener {
            searchInput.clearFocus()
            KeyboardHide.hideKeyboard(this)
            // filterOn stops a second tap from showing the dialog again while it is open;
            // onDismiss resets it.
            if (!filterOn) {
                filterOn = true
                filterDialog.show(childFragmentManager, "ExploreFilterDialog")
            }
        }
        searchInput.setOnEditorActionListener { textView, actionId, keyEvent ->
            var handled: Boolean = false
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                // hide keyboard after search
                KeyboardHide.hideKeyboard(this)
                handled = true
            }
            // Returning false for any other action leaves it to the default editor handling.
            handled
        }

        // Results go to exactly one page: page 0 when isFromMap is true, page 1 otherwise,
        // including while isFromMap is still null.
        doctorViewModel.placesList.observe(viewLifecycleOwner) { list ->
            val isFromMapFragment = (doctorViewModel.isFromMap.value == true)

            if (isFromMapFragment) {
                val mapFragment = adapter.getFragment(0)
                mapFragment.searchResults(list, professionalFilter)
            } else {
                val listFragment = adapter.getFragment(1)
                listFragment.searchResults(list, professionalFilter)
            }
        }
    }

    /**
     * Runs the search of the page that is shown: tab 0 around the current location (with none
     * yet there is nothing to search), other tabs by text only.
     */
    private fun search() {
        if (tabs.selectedTabPosition == 0) {
            doctorViewModel.location.value?.let { doctorViewModel.getPlaces(it, searchInput.text.toString()) }
        } else {
            doctorViewModel.getPlaces(searchInput.text.toString())
        }
    }

    /**
     * A new location from the pager reruns the search with whatever text is in the box.
     */
    fun onLocation(newData: Location) {
        doctorViewModel.getPlaces(newData, searchInput.text.toString())
    }

    override fun filter(
        onlyClinics: Boolean,
        onlyHospitals: Boolean,
        onlyHealthUnits: Boolean,
        professions: List<String>,
        insurances: List<String>,
        specialties: List<String>
    ) {
        exploreFilterViewModel.updateOnlyClinicsFilter(onlyClinics)
        exploreFilterViewModel.updateOnlyHospitalsFilter(onlyHospitals)
        exploreFilterViewModel.updateOnlyHealthUnitsFilter(onlyHealthUnits)
        exploreFilterViewModel.updateProfessionsFilter(professions)
        exploreFilterViewModel.updateInsurancesFilter(insurances)
        exploreFilterViewModel.updateSpecialtiesFilter(specialties)

        // toMutableList stores copies, so later changes to the caller's lists do not alter
        // professionalFilter.
        professionalFilter.professions = professions.toMutableList()
        professionalFilter.insurances = insurances.toMutableList()
        professionalFilter.specialties = specialties.toMutableList()
        // Active when any filter is set; for example, only a non-empty insurances list is enough.
        filterButton.isActivated =
            (onlyClinics || onlyHospitals || onlyHealthUnits || professions.isNotEmpty() || insurances.isNotEmpty() || specialties.isNotEmpty())

        search()
    }

    /**
     * Resets every filter and the search text, then reruns an unfiltered search on the page that
     * is shown.
     */
    override fun clear() {
        exploreFilterViewModel.updateOnlyClinicsFilter(false)
        exploreFilterViewModel.updateOnlyHealthUnitsFilter(false)
        exploreFilterViewModel.updateOnlyHospitalsFilter(false)
        exploreFilterViewModel.updateProfessionsFilter(listOf<String>())
        exploreFilterViewModel.updateInsurancesFilter(listOf<String>())
        exploreFilterViewModel.updateSpecialtiesFilter(listOf<String>())
        professionalFilter.professions = mutableListOf<String>()
        professionalFilter.insurances = mutableListOf<String>()
        professionalFilter.specialties = mutableListOf<String>()
        searchInput.setText("")
        filterButton.isActivated = false

        search()
    }

    /**
     * Lets the filter button open the dialog again.
     */
    override fun onDismiss() {
        filterOn = false
    }
}
