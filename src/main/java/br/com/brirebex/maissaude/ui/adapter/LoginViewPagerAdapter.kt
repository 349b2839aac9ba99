/*
 * Feeds a ViewPager2 with fragments registered through addFragment and ties a TabLayout to it.
 * Fragments and titles sit in two lists filled in the same call order, so the pair added first
 * becomes page 0 and its tab shows the title at index 0.
 */
package br.com.brirebex.maissaude.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class LoginViewPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    private val fragmentList: MutableList<Fragment> = ArrayList()
    private var titleList: MutableList<String> = ArrayList()


    override fun getItemCount(): Int {
        // The count is fixed at 2, so addFragment must have run at least twice before the pager
        // builds its pages.
        return 2
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    fun addFragment(fragment: Fragment, title: String) {
        fragmentList.add(fragment)
        titleList.add(title)
    }

    fun setUpViewPager(tabLayout: TabLayout, viewPager: ViewPager2) {
        TabLayoutMediator(tabLayout,viewPager) {
                tab, position ->
            tab.text = titleList[position]

            viewPager.setCurrentItem(tab.position, true)
        }.attach()
    }
}
