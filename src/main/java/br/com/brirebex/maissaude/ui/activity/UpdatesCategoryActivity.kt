/*
 * Lists the articles of a single category, taken from a full article list handed over in the
 * launching intent. initFields binds the views and reads the two extras. onCreate then puts the
 * category in the toolbar title, filters the list into articlesCategory and hands the result to a
 * new vertical list adapter. The back item in the options menu closes the screen.
 */
package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AppCompatActivity
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Article
import br.com.brirebex.maissaude.ui.adapter.ArticleListPreviewAdapter
import java.util.ArrayList

class UpdatesCategoryActivity : AppCompatActivity() {

    private lateinit var category: String
    private lateinit var allArticlesList: ArrayList<Article>
    private val articlesCategory: MutableList<Article> = mutableListOf()

    private lateinit var recyclerView: RecyclerView
    private lateinit var articleListPreviewAdapter: ArticleListPreviewAdapter
    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_updates_category)
        val toolbar = findViewById<Toolbar>(R.id.toolbarUpdatesCategory)
        setSupportActionBar(toolbar)

        initFields()

        supportActionBar?.title = category
        // Keeps an article only when its Portuguese category name equals the extra exactly; a null
        // category, name or ptbr gives null and the article is skipped. For example, with three
        // articles of which two are named "Saúde" and the category "Saúde", two are shown.
        for (article in allArticlesList) {
            val articleCategory = article.category?.name?.ptbr
            if(articleCategory == category) {
                articlesCategory += article
            }
        }
        Log.i("category", "onCreate: $articlesCategory ")
        textView.text = "Publicados em " + category
        recyclerView.adapter = ArticleListPreviewAdapter().apply { updateDataset(articlesCategory) }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.back_button_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.backButton -> {
                finish()
            }

        }
        return super.onOptionsItemSelected(item)
    }

    private fun initFields() {
        recyclerView = findViewById(R.id.rvUpdatesCategory)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        textView = findViewById(R.id.tvCategoryText)
        // Both extras are required: a missing one makes !! throw NullPointerException, and
        // onCreate fails.
        category = intent.getStringExtra("category")!!
        allArticlesList = intent.getParcelableArrayListExtra("articleList")!!
    }

}
