/*
 * Shows two fixed search pages, a map and a list search, in a ViewPager2 with matching tabs. Both
 * pages are built when the adapter is made, and both are handed the same callback, which receives
 * a Location. createFragment returns those prebuilt instances, setUpViewPager names the tabs from
 * titleList, and getFragment lets the host reach a page.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.location.Location
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.ui.fragment.explore.BaseSearchFragment
import br.com.brirebex.maissaude.ui.fragment.explore.MapSearchFragment
import br.com.brirebex.maissaude.ui.fragment.explore.SearchFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ExplorePagerAdapter(private val fragment: Fragment,private val search: (Location) -> Unit) :
    FragmentStateAdapter(fragment) {

    /**
     * Index matches fragmentList: 0 is the map page and 1 is the search page.
     */
    private var titleList: MutableList<String> = mutableListOf("Mapa","Busca")

    private val fragmentList: MutableList<BaseSearchFragment> = mutableListOf(
        MapSearchFragment().apply {
            setSearch(search)
        },
        SearchFragment().apply {
            setSearch(search)
        }
    )

    override fun getItemCount(): Int {
        // Fixed at 2, the size of both lists; a larger count would index past them.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    fun setUpViewPager(tabLayout: TabLayout, viewPager: ViewPager2){
        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab, position ->
            tab.text = titleList[position]
            viewPager.setCurrentItem(tab.position, true)
        }.attach()
    }

    /**
     * Returns the page the pager holds for this index (tagged "f" + index), which after a
     * recreation is the restored one; before the pager has added it, the one createFragment
     * hands over.
     */
    fun getFragment(position: Int): BaseSearchFragment{
        return fragment.childFragmentManager.findFragmentByTag("f$position") as? BaseSearchFragment
            ?: fragmentList[position]
    }
}
