package br.com.brirebex.maissaude.ui.fragment.explore

import android.content.Intent
import android.location.Location
import androidx.fragment.app.Fragment
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.ProfessionalFilter
import br.com.brirebex.maissaude.ui.activity.CompanyActivity
import com.google.gson.Gson

/**
 * Abstract base so each page can receive search results through ExploreFragment.OnSearch.
 */
abstract class BaseSearchFragment: Fragment(), ExploreFragment.OnSearch {
    /**
     * The search the pager hands every page: a page that finds a location runs it with that
     * location.
     */
    protected var searchCallback: ((location: Location) -> Unit)? = null

    fun setSearch(search: (location: Location) -> Unit) {
        searchCallback = search
    }

    protected var professionalFilter: ProfessionalFilter = ProfessionalFilter()

    internal fun onCompanyClick(company: Company) {
        val gson = Gson()
        val intent = Intent(requireContext(), CompanyActivity::class.java)
        // Both objects travel as JSON strings under "company" and "filter", so the receiving
        // activity must read these keys.
        intent.putExtra("company", gson.toJson(company))
        intent.putExtra("filter", gson.toJson(professionalFilter))
        startActivity(intent)
    }
}
