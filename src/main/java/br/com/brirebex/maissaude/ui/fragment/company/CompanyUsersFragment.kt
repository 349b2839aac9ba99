/*
 * Lists the current company's doctors vertically and shows a message when there are none. When the
 * view is created, initFields binds the views, builds the adapter and observes the shared doctor
 * list, using the view's lifecycle. Each resume then forwards changed users to the same adapter
 * and requests a new layout. The adapter is lateinit, so onViewCreated must run before onResume;
 * the fragment lifecycle keeps that order.
 */
package br.com.brirebex.maissaude.ui.fragment.company

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.adapter.DoctorListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel

class CompanyUsersFragment : Fragment() {

    private lateinit var listDoctors: RecyclerView
    private lateinit var doctorListAdapter: DoctorListAdapter
    private lateinit var informationEmpty: TextView
    /**
     * The view model is fetched through getInstance, so the doctor list observed below comes from
     * a shared holder rather than from this fragment.
     */
    private val currentCompanyViewModel = CurrentCompanyViewModel.getInstance()
    private var root: ConstraintLayout? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_company_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields(view)
    }

    override fun onResume() {
        super.onResume()
        userObserver()
        // root stays null until initFields runs; until then, the null check skips the relayout.
        root?.requestLayout()
    }

    private fun userObserver() {
        // Uses the fragment as lifecycle owner, not the view; the adapter already exists here
        // because onViewCreated runs before onResume. The observer of an earlier resume is
        // removed first, so only one is registered.
        UserObservable.changedUser.removeObservers(this)
        UserObservable.changedUser.observe(this) {
            doctorListAdapter.updateUser(it)
        }
    }

    private fun initFields(view: View) {
        root = view.findViewById(R.id.doctorListCompanyActivityRoot)
        listDoctors = view.findViewById(R.id.doctorListCompanyActivity)
        informationEmpty = view.findViewById(R.id.informationEmptyCompanyUsers)

        doctorListAdapter = DoctorListAdapter(UserViewModel(null))
        listDoctors.adapter = doctorListAdapter
        listDoctors.layoutManager = LinearLayoutManager(
            requireContext(), LinearLayoutManager.VERTICAL, false
        )

        // This observer is tied to viewLifecycleOwner, so it is dropped when the view is destroyed
        // and added again by the next initFields. Each emission replaces the whole list.
        currentCompanyViewModel.doctorList.observe(viewLifecycleOwner) {
            // An empty list shows the message, but it is still passed to the adapter below, so
            // rows from an earlier, non-empty list are cleared.
            if (it.isEmpty()) {
                informationEmpty.visibility = View.VISIBLE
            } else {
                informationEmpty.visibility = View.GONE
            }
            doctorListAdapter.updateList(it)
        }
    }
}
