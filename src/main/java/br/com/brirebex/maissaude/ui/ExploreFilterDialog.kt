/*
 * Shows a filter dialog for places, with three toggle buttons (clinics, hospitals, health units)
 * and three lists (professions, insurances, specialties). show() subscribes to the shared
 * ExploreFilterViewModel's insurance and specialty LiveData and asks it to fetch both. The
 * observers push changed lists into the adapters, and onDismiss unsubscribes them. The toggles
 * start from the view model's current filter values. The apply and clear buttons report through
 * OnFilterAction and then close the dialog, which ends with OnFilterAction.onDismiss.
 */
package br.com.brirebex.maissaude.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Insurance
import br.com.brirebex.maissaude.model.Specialty
import br.com.brirebex.maissaude.ui.adapter.InsuranceFilterListAdapter
import br.com.brirebex.maissaude.ui.adapter.ProfessionsListAdapter
import br.com.brirebex.maissaude.ui.adapter.SpecialtyFilterListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Both constructor arguments are optional. Without onAction, the buttons still reset or close the
 * dialog but report nothing.
 */
class ExploreFilterDialog(
    private val viewGroup: ConstraintLayout? = null,
    private val onAction: OnFilterAction? = null
) : DialogFragment() {

    /**
     * Callbacks for the owner: filter receives the toggle states and the selected strings of each
     * list, and clear or filter is always followed by onDismiss when the dialog closes.
     */
    interface OnFilterAction {
        fun clear()
        fun filter(
            onlyClinics: Boolean,
            onlyHospitals: Boolean,
            onlyHealthUnits: Boolean,
            professions: List<String>,
            insurances: List<String>,
            specialties: List<String>,
        )

        fun onDismiss()
    }

    private lateinit var dialogView: View

    /**
     * Shared instance from getInstance(). Its filter values seed the toggles, and show() observes
     * its insurance and specialty LiveData.
     */
    private val exploreFilterViewModel by lazy { ExploreFilterViewModel.getInstance() }
    private lateinit var closeButton: SimpleDraweeView

    private lateinit var onlyClinicsSwitch: Button
    private lateinit var onlyHospitalsSwitch: Button
    private lateinit var onlyHealthUnitsSwitch: Button

    private lateinit var recyclerViewProfessions: RecyclerView
    private val professionsListAdapter: ProfessionsListAdapter = ProfessionsListAdapter()

    private lateinit var recyclerViewInsurances: RecyclerView
    private val insuranceFilterListAdapter: InsuranceFilterListAdapter = InsuranceFilterListAdapter()

    private lateinit var recyclerViewSpecialties: RecyclerView
    private val specialtiesFilterListAdapter: SpecialtyFilterListAdapter =
        SpecialtyFilterListAdapter()

    private lateinit var applyFilters: Button
    private lateinit var clearFilters: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException when the fragment has no activity, so it must be attached
        // before the dialog is built.
        return activity?.let {
            val builder = AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog)
            // viewGroup serves only as the parent for layout parameters. With attachToRoot false,
            // the view reaches the screen through setView, not through viewGroup.
            dialogView = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_filter_places, viewGroup, false)
            builder.setView(dialogView)
            // Must run after dialogView is assigned, because every view lookup goes through it.
            initFields()
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs initFields a second time. setOnClickListener replaces the earlier listeners rather
        // than adding to them, and the toggles are reloaded from the view model.
        initFields()
    }

    override fun onResume() {
        super.onResume()
        // Sets the width to 90% of the screen width (for example, 1080 px gives 972) and lets the
        // height wrap the content.
        val width = (dialogView.resources.displayMetrics.widthPixels * 0.9).toInt()
        val height = ViewGroup.LayoutParams.WRAP_CONTENT

        dialog?.window?.setLayout(width, height)
        dialog?.window?.setGravity(Gravity.CENTER) // Center the dialog on the screen
    }

    /**
     * Last specialty list sent to the adapter, compared against each new emission.
     */
    private var specialties: List<Specialty> = listOf()
    /**
     * Lazy so the same Observer instance is added in show() and removed in onDismiss.
     */
    private val specialtyObserver: Observer<List<Specialty>> by lazy {
        Observer { newSpecialties ->
            Log.i("ExploreFilterDialog", "filterDialog: newSpecialties $newSpecialties")
            // List equality compares element by element, so an equal list that is emitted again
            // skips updateList. For example, the same two specialties arriving twice update the
            // adapter only once.
            if (newSpecialties != specialties) {
                specialties = newSpecialties
                specialtiesFilterListAdapter.updateList(newSpecialties)
            }
        }
    }

    private var insurances: List<Insurance> = listOf()
    /**
     * Follows the same pattern as specialtyObserver and is lazy for the same reason:
     * removeObserver needs the identical instance.
     */
    private val insuranceObserver: Observer<List<Insurance>> by lazy {
        Observer { newInsurances ->
            Log.i("ExploreFilterDialog", "filterDialog: newInsurances $newInsurances")
            if (newInsurances != insurances) {
                insurances = newInsurances
                insuranceFilterListAdapter.updateList(newInsurances)
            }
        }
    }

    /**
     * observeForever is not tied to any lifecycle, so these observers stay registered until
     * onDismiss removes them. Observing before the fetch calls lets the observers receive their
     * results.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        super.show(manager, tag)
        // If the LiveData already holds a value, observeForever delivers it at once, so the
        // adapters can fill from an earlier fetch before the new one completes.
        exploreFilterViewModel.insurances.observeForever(insuranceObserver)
        exploreFilterViewModel.specialties.observeForever(specialtyObserver)
        exploreFilterViewModel.getInsurances()
        exploreFilterViewModel.getSpecialties()
    }

    /**
     * Looks up every view in dialogView and wires its listeners. Each toggle keeps its on/off
     * state only in isActivated, which the apply button reads later.
     */
    private fun initFields() {
        closeButton = dialogView.findViewById(R.id.closeFilterButton)
        onlyClinicsSwitch = dialogView.findViewById(R.id.switchFilterOnlyClinics)
        onlyHospitalsSwitch = dialogView.findViewById(R.id.switchFilterOnlyHospitals)
        onlyHealthUnitsSwitch = dialogView.findViewById(R.id.switchFilterOnlyHealthUnits)

        recyclerViewProfessions = dialogView.findViewById(R.id.recyclerViewProfessionsFilter)
        recyclerViewInsurances = dialogView.findViewById(R.id.recyclerViewInsuranceFilter)
        recyclerViewSpecialties = dialogView.findViewById(R.id.recyclerViewSpecialtyFilter)

        applyFilters = dialogView.findViewById(R.id.saveFiltersButton)
        clearFilters = dialogView.findViewById(R.id.clearFiltersButton)

        val rootView = dialogView.findViewById<NestedScrollView>(R.id.dialog_filter_places_root)
        rootView.isNestedScrollingEnabled = false

        onlyHealthUnitsSwitch.setOnClickListener {
            onlyHealthUnitsSwitch.isActivated = !onlyHealthUnitsSwitch.isActivated
        }
        onlyClinicsSwitch.setOnClickListener {
            onlyClinicsSwitch.isActivated = !onlyClinicsSwitch.isActivated
        }
        onlyHospitalsSwitch.setOnClickListener {
            onlyHospitalsSwitch.isActivated = !onlyHospitalsSwitch.isActivated
        }

        // The !! throws NullPointerException if any of these view model values is unset. The
        // toggles show whatever the view model holds at this moment.
        onlyHealthUnitsSwitch.isActivated = exploreFilterViewModel.onlyHealthUnitsFilter.value!!
        onlyClinicsSwitch.isActivated = exploreFilterViewModel.onlyClinicsFilter.value!!
        onlyHospitalsSwitch.isActivated = exploreFilterViewModel.onlyHospitalsFilter.value!!
        recyclerViewProfessions.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerViewInsurances.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerViewSpecialties.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        // With nested scrolling turned off on both the root and the lists, scroll events are not
        // passed between the RecyclerViews and the NestedScrollView.
        recyclerViewProfessions.isNestedScrollingEnabled = false
        recyclerViewInsurances.isNestedScrollingEnabled = false
        recyclerViewSpecialties.isNestedScrollingEnabled = false

        recyclerViewProfessions.isScrollContainer = false
        recyclerViewInsurances.isScrollContainer = false
        recyclerViewSpecialties.isScrollContainer = false
        recyclerViewProfessions.adapter = professionsListAdapter
        recyclerViewInsurances.adapter = insuranceFilterListAdapter
        recyclerViewSpecialties.adapter = specialtiesFilterListAdapter

        closeButton.setOnClickListener {
            dismiss()
        }
        applyFilters.setOnClickListener {
            // Argument order must match filter(): clinics, hospitals, health units.
            // Copies, so later taps in this dialog do not change the filters already applied.
            onAction?.filter(
                onlyClinicsSwitch.isActivated,
                onlyHospitalsSwitch.isActivated,
                onlyHealthUnitsSwitch.isActivated,
                professionsListAdapter.selectedProfessionsList.toList(),
                insuranceFilterListAdapter.selectedInsurancesList.toList(),
                specialtiesFilterListAdapter.selectedSpecialtiesList.toList(),
            )
            // dismiss leads to onDismiss, so the owner receives filter and then onDismiss.
            dismiss()
        }
        clearFilters.setOnClickListener {
            // Resets the local state before notifying, so the toggles and adapter selections are
            // already empty when clear runs. dismiss then triggers onDismiss as well.
            onlyHealthUnitsSwitch.isActivated = false
            onlyClinicsSwitch.isActivated = false
            onlyHospitalsSwitch.isActivated = false
            professionsListAdapter.clearFilters()
            insuranceFilterListAdapter.clearFilters()
            specialtiesFilterListAdapter.clearFilters()
            onAction?.clear()
            dismiss()
        }
    }

    /**
     * super.dismiss() runs onDismiss, which removes the observers and notifies onAction.
     */
    override fun dismiss() {
        super.dismiss()
    }

    /**
     * Runs on every close (buttons, back key, a tap outside): removes both observers added in
     * show() and notifies onAction once.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // LiveData ignores removal of an observer that is not registered, so dismissing without a
        // prior show() changes nothing here.
        exploreFilterViewModel.insurances.removeObserver(insuranceObserver)
        exploreFilterViewModel.specialties.removeObserver(specialtyObserver)
        onAction?.onDismiss()
    }

}
