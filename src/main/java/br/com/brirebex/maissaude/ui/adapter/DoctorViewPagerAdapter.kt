/*
 * Builds the doctor screen's tabs: information and reviews always, plus a clinic tab when
 * showClinic is true. Each fragment is created once, at construction, and is given the same
 * page-change callback. createFragment and getFragment return these same instances by position.
 * setUpViewPager links the tabs to a ViewPager2, taking each title from the parallel title list.
 */
package br.com.brirebex.maissaude.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import br.com.brirebex.maissaude.ui.fragment.doctor.DoctorClinicFragment
import br.com.brirebex.maissaude.ui.fragment.doctor.DoctorInformationFragment
import br.com.brirebex.maissaude.ui.fragment.doctor.DoctorReviewFragment

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class DoctorViewPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val callback: ViewPager2.OnPageChangeCallback,
    showClinic: Boolean
    ) :  FragmentStateAdapter(fragmentActivity){


    private val fragmentList: MutableList<Fragment> = mutableListOf(
        DoctorInformationFragment(callback),
        DoctorReviewFragment(callback)
    )

    private var titleList: MutableList<String> = mutableListOf(
        "Informações",
        "Avaliações"
    )
    /**
     * Must match the size of both lists: 2, or 3 once the clinic tab is added, because position
     * indexes fragmentList and titleList alike.
     */
    private var numItems: Int = 2



    init
    {
        if(showClinic)
        {
            fragmentList.add(DoctorClinicFragment(callback))
            titleList.add("Consultório")
            numItems = 3
        }
    }

    override fun createFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    fun setUpViewPager(tabLayout: TabLayout, viewPager: ViewPager2){
        TabLayoutMediator(tabLayout, viewPager){
                tab, position ->
            tab.text = titleList[position]
            viewPager.setCurrentItem(tab.position, true)

        }.attach()
    }

    fun getFragment(position: Int): Fragment {
        return fragmentList[position]
    }

    override fun getItemCount(): Int {
        return numItems
    }
}
