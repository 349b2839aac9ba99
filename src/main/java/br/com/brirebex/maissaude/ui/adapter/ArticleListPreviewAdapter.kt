/*
 * Shows article previews with an image, title and abstract, and opens WebViewActivity with the
 * tapped Article when a row is clicked. articlesList is the only data: updateDataset replaces it
 * and redraws everything, add appends to it and announces only the new range, and clear empties
 * it. The Context used to start the activity is taken from the parent in onCreateViewHolder.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Article
import br.com.brirebex.maissaude.ui.activity.WebViewActivity
import com.facebook.drawee.view.SimpleDraweeView

class ArticleListPreviewAdapter : RecyclerView.Adapter<ArticleListPreviewAdapter.ArticleViewHolder>() {

    /**
     * Assigned in onCreateViewHolder, which always runs before any holder is bound, so click
     * handlers always find it set.
     */
    private lateinit var context: Context
    private val TAG = "ArticlePreviewAdapter"
    private var articlesList: MutableList<Article> = mutableListOf()

    class ArticleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val articleItem = view.findViewById<LinearLayout>(R.id.linearLayoutArticlePreview)
        val imageArticlePreview = view.findViewById<SimpleDraweeView>(R.id.ivArticlePreview)
        val titleArticlePreview = view.findViewById<TextView>(R.id.tvArticleTitlePreview)
        val abstractArticlePreview = view.findViewById<TextView>(R.id.tvArticleAbstractPreview)
        val readMoreTextButton = view.findViewById<TextView>(R.id.tvTextButtonArticlePreview)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_article_preview, parent, false)

        context = parent.context

        return ArticleViewHolder(view)
    }

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) {
        val article = articlesList[position]

        // SimpleDraweeView loads the image from this URL itself; nothing is cached by the adapter.
        holder.imageArticlePreview.setImageURI(article.imgUrl)
        holder.abstractArticlePreview.text = article.abstract?.ptbr
        holder.titleArticlePreview.text = article.name?.ptbr

        holder.articleItem.setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            // Article is passed as an object extra, which Intent accepts only for Serializable or
            // Parcelable types, and it is looked up by the position captured at bind time.
            intent.putExtra("article", articlesList[position])
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int {
        return articlesList.size
    }

    fun updateDataset(newDataset: List<Article>){
        articlesList.clear()
        articlesList.addAll(newDataset)
        notifyDataSetChanged()
    }

    fun clear() {
        articlesList.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the current list, which suits page-by-page loading: with 10 articles shown and 5
     * added, rows 10 to 14 are announced as inserted.
     */
    fun add(newDataset: List<Article>){
        val positionStart: Int

        if(articlesList.isEmpty()){
            positionStart = 0
        } else {
            positionStart = articlesList.size
        }

        articlesList.addAll(newDataset)
        // A range insert lets RecyclerView add only the new rows instead of rebinding the whole
        // list as notifyDataSetChanged would.
        notifyItemRangeInserted(positionStart, newDataset.size)
    }
}
