/*
 * Feeds a two-page ViewPager2 with fragments registered through addFragment and labels the tabs of
 * a TabLayout with the matching titles.
 */
package br.com.brirebex.maissaude.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class SignUpViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {
    private val fragmentList: MutableList<Fragment> = ArrayList()
    private var titleList: MutableList<String> = ArrayList()
    /**
     * The count is fixed at 2, so addFragment must have been called at least twice before the
     * pager asks for a page.
     */
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment = fragmentList[position]

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    fun setUpViewPager(tabLayout: TabLayout, viewPager: ViewPager2) {
        // attach fills in the tabs and calls this block once per page, which sets the tab's title
        // from titleList by position.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = titleList[position]
            viewPager.setCurrentItem(tab.position, true)
        }.attach()
    }
}
