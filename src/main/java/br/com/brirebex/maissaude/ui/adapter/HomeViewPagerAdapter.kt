/*
 * Pages a ViewPager2 over fragments registered through addFragment, naming each tab from the title
 * added with it. Pages are looked up by index, so addFragment must run twice before the pager
 * creates pages or the tabs are attached.
 */
package br.com.brirebex.maissaude.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class HomeViewPagerAdapter(
    fragment: Fragment,
    fragmentManager: FragmentManager
) :
    FragmentStateAdapter(fragment) {

    /**
     * One addFragment call appends to each list, so one index picks one page's layout, fragment
     * and title.
     */
    private val fragmentLayoutIds: MutableList<Int> = ArrayList()
    private val fragments: MutableList<Fragment> = ArrayList()
    private val titles: MutableList<String> = ArrayList()

    override fun getItemCount(): Int {
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    fun addFragment(fragment: Fragment, title: String, layout: Int) {
        fragments.add(fragment)
        titles.add(title)
        fragmentLayoutIds.add(layout)
    }

    fun setUpViewPager(tabLayout: TabLayout, viewPager: ViewPager2) {
        TabLayoutMediator(
            tabLayout,
            viewPager
        ) { tab, position ->
            tab.text = titles[position]
            viewPager.setCurrentItem(tab.position, true)
        }.attach()
    }

}
