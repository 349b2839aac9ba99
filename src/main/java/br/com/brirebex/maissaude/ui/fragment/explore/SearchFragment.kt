/*
 * Lists the companies found by a professional search, shows an empty-result message, keeps a
 * blocking loading dialog in step with the doctor view model's loading flag, and alerts on errors
 * that ErrorObservable reports for specialty, insurance or place lookups. onViewCreated finds the
 * views first, then binds both subscriptions to the view's lifecycle. searchResults overrides a
 * base hook and does nothing while no view exists. The adapter is built on the first result set
 * and refilled after that.
 */
package br.com.brirebex.maissaude.ui.fragment.explore

import android.app.AlertDialog
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.ProfessionalFilter
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.adapter.CompanyListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel

class SearchFragment : BaseSearchFragment() {

    private lateinit var root: ConstraintLayout
    private lateinit var txtInformation: TextView
    private lateinit var rvCompanies: RecyclerView
    private var companyAdapter: CompanyListAdapter? = null

    /**
     * Fetched once per fragment instance; only its loading flag is read here.
     */
    private val doctorViewModel = DoctorViewModel.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.fragment_search_root)
        txtInformation = view.findViewById(R.id.fragment_search_information)
        rvCompanies = view.findViewById(R.id.fragment_search_recycler)

        // Must run after root is assigned, since the dialog layout is inflated with root as its
        // parent.
        loadingProgressIndicator()
        errorDialog()
    }

    override fun searchResults(newData: List<Company>, professionalFilter: ProfessionalFilter) {
        // A new Explore screen hands the last text search's list to this page before it has a view.
        if (view == null) return
        // Replaces any filter kept on the inherited field by an earlier search.
        this.professionalFilter = professionalFilter
        setItems(newData)

        // An empty list still goes through setItems, so old rows are cleared before the message
        // appears.
        if (newData.isEmpty()) {
            txtInformation.text = getString(R.string.empty_search)
            txtInformation.visibility = View.VISIBLE
        } else
            txtInformation.visibility = View.GONE
    }

    private fun loadingProgressIndicator() {
        // Not cancelable, so back or an outside tap cannot close it; only a non-true loading value
        // or the view's destruction does.
        val alertBuilder = AlertDialog.Builder(requireContext(), R.style.CustomAlertDialog)
        val inflater = LayoutInflater.from(requireContext())
        alertBuilder.setView(inflater.inflate(R.layout.dialog_loading_progress_indicator, root, false))
        alertBuilder.setCancelable(false)
        val alertDialog= alertBuilder.create()

        // Bound to the view lifecycle, so updates stop once the view is destroyed; the dialog is
        // closed then too, as no later update could close it.
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = alertDialog.dismiss()
        })
        // Anything but true, including null, takes the dismiss path, so a null value hides the
        // dialog just as false does.
        doctorViewModel.loading.observe(viewLifecycleOwner) { result ->
            if (result == true) {
                alertDialog.show()
            }
            else {
                if (alertDialog.isShowing) {
                    // If dismiss throws, the exception is logged and cancel is tried instead, so
                    // the observer itself does not throw.
                    try {
                        alertDialog.dismiss()
                    } catch (e : Exception) {
                        Log.i("SearchFragment", "loadingProgressIndicator: erro " + e)
                        alertDialog.cancel()
                    }
                }
            }
        }
    }

    private fun errorDialog() {
        // Clears an error left from an earlier search before subscribing, so a new view does not
        // show its dialog again.
        if (ErrorObservable.from.value in listOf("getSpecialties", "getInsurances", "getPlaces")) {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }
        // Fires on every value, but only the three lookup names open a dialog; the empty string
        // set by the reset above, and any other source, is ignored.
        ErrorObservable.from.observe(viewLifecycleOwner) { result ->
            result?.let {
                when (result) {
                    "getSpecialties", "getInsurances", "getPlaces" -> {
                        // A new dialog is built on each matching change, with the error text read
                        // at that moment.
                        AlertDialog.Builder(requireContext())
                            .setMessage(ErrorObservable.errorText.value)
                            .setNeutralButton("OK") { _, _ -> }
                            .show()
                    }
                }
            }
        }
    }

    private fun setItems(newData: List<Company>) {
        // The first call builds the adapter and layout manager; later calls only pass the new list
        // to the adapter, so scroll setup happens once.
        if(companyAdapter == null) {
            companyAdapter = CompanyListAdapter(newData) { company -> onCompanyClick(company) }
            rvCompanies.adapter = companyAdapter
            rvCompanies.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
        else
            companyAdapter?.setItems(newData)
    }
}
