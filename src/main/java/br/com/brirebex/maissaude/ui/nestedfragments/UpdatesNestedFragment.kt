/*
 * Shows the blog tab: horizontal rows of videos and article categories above a vertical list of
 * article previews, all driven by the blog view model. Videos and articles arrive in pages, and
 * each full page schedules the next fetch three seconds later on a handler, starting after that
 * page's last item. Choosing categories clears both lists and any pending page fetch before the
 * view model gets the new selection. Destroying the view also drops pending fetches, so no page
 * lands in a list that is gone.
 */
package br.com.brirebex.maissaude.ui.nestedfragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository
import br.com.brirebex.maissaude.ui.adapter.ArticleCategoriesListAdapter
import br.com.brirebex.maissaude.ui.adapter.ArticleListPreviewAdapter
import br.com.brirebex.maissaude.ui.adapter.BlogVideosListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.BlogViewModel

class UpdatesNestedFragment : Fragment() {
    private var TAG = "UpdatesNestedFragment"
    private lateinit var videosRecyclerView: RecyclerView
    private lateinit var articlesRecyclerView: RecyclerView
    private lateinit var categoriesRecyclerView: RecyclerView

    private lateinit var blogVideosListAdapter: BlogVideosListAdapter
    private lateinit var articleCategoriesListAdapter: ArticleCategoriesListAdapter
    private lateinit var articleListPreviewAdapter: ArticleListPreviewAdapter

    private val blogViewModel = BlogViewModel.getInstance()
    /**
     * Handler() binds to the looper of the thread that constructs the fragment; all delayed page
     * fetches are posted here, so one removeCallbacksAndMessages(null) call cancels every one of
     * them.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.tab_updates_home_initial_navbar, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields(view)
        getBlog()
    }

    override fun onDestroyView() {
        // A pending next page belongs to this view; a new view starts again from the first page.
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    private fun initFields(view: View) {
        videosRecyclerView = view.findViewById(R.id.rvBlogVideos)
        articlesRecyclerView = view.findViewById(R.id.rvUpdatesTab)
        categoriesRecyclerView = view.findViewById(R.id.rvCategoriesUpdatesTab)

        videosRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        categoriesRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        articlesRecyclerView.layoutManager =
            LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        blogVideosListAdapter = BlogVideosListAdapter()
        articleListPreviewAdapter = ArticleListPreviewAdapter()
        articleCategoriesListAdapter = ArticleCategoriesListAdapter { categories ->
            // A next page still pending belongs to the old selection.
            handler.removeCallbacksAndMessages(null)
            // Both lists are emptied before the selection changes, because the observers pass each
            // page to add rather than replacing the dataset, and results for the new categories
            // would otherwise follow the old ones.
            blogVideosListAdapter.updateDataset(mutableListOf())
            articleListPreviewAdapter.updateDataset(mutableListOf())
            blogViewModel.updateSelectedCategories(categories)

        }

        videosRecyclerView.adapter = blogVideosListAdapter
        articlesRecyclerView.adapter = articleListPreviewAdapter
        categoriesRecyclerView.adapter = articleCategoriesListAdapter
    }

    private fun getBlog() {
        // The view model outlives this view: a new view starts from no selection and empty lists,
        // which also fetches the first page of videos and articles once.
        blogViewModel.updateSelectedCategories(listOf())
        blogViewModel.blogVideosList.observe(viewLifecycleOwner) {
            blogVideosListAdapter.add(it)
            // A page exactly as long as the repository limit may have more after it. For example,
            // with a limit of 10, a 10-item page fetches again after its last video, while a
            // 7-item page ends paging.
            if (it.size.toLong() == FirebaseFirestoreRepository.MAX_BLOG_VIDEOS) {
                handler.postDelayed({
                    blogViewModel.getVideosCollection(it.last())
                }, 3000)
            }
        }

        // Requested before observing; LiveData hands its latest value to a newly registered
        // observer, so a result that arrives first is still shown.
        blogViewModel.getCategoryCollection()

        blogViewModel.categoriesList.observe(viewLifecycleOwner) {
            articleCategoriesListAdapter.updateList(it)
        }

        blogViewModel.articlesList.observe(viewLifecycleOwner) {
            articleListPreviewAdapter.add(it)
            // Same paging rule as for videos, using the article limit and the last article of the
            // page.
            if (it.size.toLong() == FirebaseFirestoreRepository.MAX_ARTICLES) {
                handler.postDelayed({
                    blogViewModel.getArticleCollection(it.last())
                }, 3000)
            }
        }
    }
}
