package br.com.brirebex.maissaude.ui.fragment.explore

import android.location.Location
import androidx.fragment.app.Fragment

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
}
