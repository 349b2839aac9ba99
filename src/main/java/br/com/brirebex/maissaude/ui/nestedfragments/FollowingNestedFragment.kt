/*
 * Shows the doctors the current user follows in a vertical list with pull-to-refresh, fed by view
 * models obtained from getInstance. Once the view exists, initFields wires the list, starts the
 * first fetch and hooks up refresh. Three observers then feed one adapter: the current user, the
 * whole followed list and single changed doctors. The followed-list observer stops the spinner
 * through swipeRefresh!!, so initFields must run before it is registered.
 */
@file:JvmName("FollowingNestedFragmentKt")

package br.com.brirebex.maissaude.ui.nestedfragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.adapter.FollowingListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel

internal const val TAG = "FollowingNestedFragment"

class FollowingNestedFragment: Fragment() {
    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Read once when the fragment is constructed, so the adapter starts with the user current at
     * that moment, possibly null; later changes reach it through the observer in onViewCreated.
     */
    private var user: User? = UserObservable.changedUser.value
    private val followingListAdapter = FollowingListAdapter(user)
    private val doctorViewModel = DoctorViewModel.getInstance()
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.tab_following_home_initial_navbar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initFields()
        UserObservable.changedUser.observe(viewLifecycleOwner){
            followingListAdapter.updateUser(it)
        }

        doctorViewModel.followedDoctorsList.observe(viewLifecycleOwner){
            Log.i(TAG, "onViewCreated: att lista de followedDoctors")
            // Every delivered list ends the spinner, whether it answers the first posted fetch or
            // a pull to refresh.
            swipeRefresh!!.isRefreshing = false
            followingListAdapter.updateList(it)
        }

        currentDoctorViewModel.doctor.observe(viewLifecycleOwner){
            if (it != null) followingListAdapter.updateItem(it)
        }
    }

    private fun initFields() {
        // The fragment's view is set only after onCreateView returns, which is why this runs from
        // onViewCreated; !! throws if the layout lacks these ids.
        recyclerView = view?.findViewById<RecyclerView>(R.id.rvDoctorsList)!!
        swipeRefresh = view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshDoctorFollowingList)!!

        recyclerView?.layoutManager = LinearLayoutManager(view?.context, RecyclerView.VERTICAL, false)

        recyclerView!!.adapter = followingListAdapter

        // Posting defers turning the spinner on until the layout is ready, then requests the list;
        // the spinner stays on until the followed-list observer receives a result.
        swipeRefresh!!.post{
            swipeRefresh!!.isRefreshing = true
            doctorViewModel.getFollowedDoctors()
        }

        swipeRefresh!!.setOnRefreshListener {
            doctorViewModel.getFollowedDoctors()
        }
    }
}
