/*
 * Supplies the pages for a company pager: with users, page 0 is the user list and page 1 the
 * information page; without users, there is one page, the information page.
 */
package br.com.brirebex.maissaude.ui.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import br.com.brirebex.maissaude.ui.fragment.company.CompanyInformationFragment
import br.com.brirebex.maissaude.ui.fragment.company.CompanyUsersFragment

class CompanyPagerAdapter(fragmentActivity: FragmentActivity, private val hasUsers: Boolean) : FragmentStateAdapter(fragmentActivity) {

    companion object {
        const val MEMBERS = 0
        const val INFORMATIONS = 1
    }

    override fun createFragment(position: Int): Fragment {
        // Any other case, including position 0 when hasUsers is false, gives the information page.
        return if (position == MEMBERS && hasUsers) CompanyUsersFragment() else CompanyInformationFragment()
    }

    override fun getItemCount(): Int {
        return if (hasUsers) 2 else 1
    }


}
