/*
 * Builds a tabbed home screen. It inflates the layout, finds the tab bar and a ViewPager2, and
 * hands both to a HomeViewPagerAdapter built on this fragment's child fragment manager. Setup
 * waits for onViewCreated because the views exist only after inflation. The two nested pages, each
 * with its title and tab layout, are added before the adapter links the tab bar to the pager.
 */
package br.com.brirebex.maissaude.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.adapter.HomeViewPagerAdapter
import br.com.brirebex.maissaude.ui.nestedfragments.FollowingNestedFragment
import br.com.brirebex.maissaude.ui.nestedfragments.UpdatesNestedFragment
import com.google.android.material.tabs.TabLayout

private const val TAG = "HomeFragment"

class HomeFragment : Fragment() {

    private lateinit var homeViewPagerAdapter: HomeViewPagerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frame_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields(view)
        setupViewPager()
    }

    private fun initFields (view: View) {
        tabLayout = view.findViewById(R.id.homeTabLayout)
        viewPager = view.findViewById(R.id.viewPagerToggleHome)
        // The adapter gets this fragment's own child fragment manager, not the activity's.
        homeViewPagerAdapter = HomeViewPagerAdapter(this, childFragmentManager)
    }

    private fun setupViewPager() {
        viewPager.also {
            it.adapter = homeViewPagerAdapter
            adapterInsertFragments()
            // Turns off swiping, so the user cannot drag between pages by hand.
            it.isUserInputEnabled = false
            homeViewPagerAdapter.setUpViewPager(tabLayout, it)
        }
    }

    private fun adapterInsertFragments() {
        homeViewPagerAdapter.also {
            it.addFragment(UpdatesNestedFragment(),"Novidades", R.layout.tab_updates_home_initial_navbar)
            it.addFragment(FollowingNestedFragment(),"Seguindo", R.layout.tab_following_home_initial_navbar)
        }
    }
}
