/*
 * Holds blog screen state as LiveData: the categories, the selected category names, the articles
 * and the videos. It also starts repository loads in viewModelScope. The fetch methods assign
 * nothing here. The lists change only when updateCategories, addArticles or addBlogVideos is
 * called. Selecting categories empties both content lists and then fetches articles and videos for
 * the new selection. The companion's getInstance creates one instance on its first call and
 * returns that same instance on every later call.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.model.Article
import br.com.brirebex.maissaude.model.ArticleCategory
import br.com.brirebex.maissaude.model.BlogVideo
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository
import kotlinx.coroutines.launch

class BlogViewModel : ViewModel() {
    companion object {
        private var instance: BlogViewModel? = null

        fun getInstance(): BlogViewModel {
            if (instance == null) {
                instance = BlogViewModel()
            }
            return instance!!
        }
    }

    private val firebaseFirestoreRepository: FirebaseFirestoreRepository = App.firebaseFirestore


    private val _categoriesList by lazy { MutableLiveData<List<ArticleCategory>>() }

    fun getArticleCollection(last: Article? = null) {
        viewModelScope.launch {
            // The selection is set to an empty list in init and only ever replaced with non-null
            // lists, so the !! cannot fail here. The same holds in getVideosCollection.
            firebaseFirestoreRepository.getArticles(_selectedCategoriesList.value!!, last)
        }
    }

    fun getCategoryCollection() {
        viewModelScope.launch {
            firebaseFirestoreRepository.getArticleCategories()
        }
    }

    fun getVideosCollection(last: BlogVideo? = null) {
        viewModelScope.launch {
            firebaseFirestoreRepository.getBlogVideos(_selectedCategoriesList.value!!, last)
        }
    }

    val categoriesList: LiveData<List<ArticleCategory>>
        get() = _categoriesList

    fun updateCategories(newCategoryList: List<ArticleCategory>) {
        _categoriesList.value = newCategoryList
    }

    private val _articlesList by lazy { MutableLiveData<List<Article>>() }
    val articlesList: LiveData<List<Article>>
        get() = _articlesList

    fun addArticles(newArticles: List<Article>) {
        // Replaces the whole list with newArticles. To keep earlier items, callers must pass the
        // combined list.
        _articlesList.value = newArticles
    }

    private val _selectedCategoriesList by lazy { MutableLiveData<List<String>>() }
    val selectedCategoriesList: LiveData<List<String>>
        get() = _selectedCategoriesList

    fun updateSelectedCategories(categories: List<String>) {
        _selectedCategoriesList.value = categories

        // Emptying both lists first makes observers drop items from the old selection. The two
        // fetches then read the selection stored just above and pass no last item.
        _blogVideosList.value = mutableListOf()
        _articlesList.value = mutableListOf()
        getArticleCollection()
        getVideosCollection()
    }


    private val _blogVideosList by lazy { MutableLiveData<List<BlogVideo>>(mutableListOf()) }
    val blogVideosList: LiveData<List<BlogVideo>>
        get() = _blogVideosList

    fun addBlogVideos(videosList: List<BlogVideo>) {
        _blogVideosList.value = videosList
    }

    /**
     * Gives every LiveData an empty, non-null starting value, so observers see empty lists instead
     * of null.
     */
    init {
        _categoriesList.value = mutableListOf()
        _articlesList.value = mutableListOf()
        _selectedCategoriesList.value = mutableListOf()
        _blogVideosList.value = mutableListOf()
    }

}
