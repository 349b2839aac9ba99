package br.com.brirebex.maissaude.ui.fragment.explore

import androidx.fragment.app.Fragment

/**
 * Abstract base so each page can receive search results through ExploreFragment.OnSearch.
 */
abstract class BaseSearchFragment: Fragment(), ExploreFragment.OnSearch
