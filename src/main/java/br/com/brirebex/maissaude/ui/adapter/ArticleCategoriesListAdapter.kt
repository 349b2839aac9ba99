/*
 * Shows each article category as a toggle button and reports the current selection of category
 * names through onClick. Three lists share one position index: categoriesList holds the items,
 * buttonStateList holds one on/off flag per item, and selectedCategoriesList holds the pt-BR names
 * of the active buttons in the order they were switched on. A click flips the flag, mirrors it in
 * the button's activated state, adds or removes the name, and then calls onClick. updateList and
 * clear must keep the flag list the same size as the item list, because binding reads both by
 * position.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.ArticleCategory

class ArticleCategoriesListAdapter(private val onClick: (List<String>) -> Unit) :
    RecyclerView.Adapter<ArticleCategoriesListAdapter.ArticleCategoriesViewHolder>() {

    private lateinit var context: Context
    private val TAG = "ArticleCategoriesAdapte"

    private val categoriesList = ArrayList<ArticleCategory>()
    /**
     * The callback receives this same ArrayList object each time, not a copy, so its contents keep
     * changing with later clicks.
     */
    private val selectedCategoriesList = ArrayList<String>()
    private val buttonStateList = ArrayList<Boolean>()

    class ArticleCategoriesViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val buttonCategory = view.findViewById<Button>(R.id.btnCategoryList)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): ArticleCategoriesViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_button_category, parent, false)

        context = parent.context
        return ArticleCategoriesViewHolder(view)
    }


    override fun onBindViewHolder(holder: ArticleCategoriesViewHolder, position: Int) {
        holder.buttonCategory.text = categoriesList[position].name?.ptbr
        // This is set on every bind because view holders are reused, so a recycled button must not
        // keep the look of its previous item.
        holder.buttonCategory.isActivated = buttonStateList[position]



        holder.buttonCategory.setOnClickListener {
            buttonStateList[position] = !buttonStateList[position]
            holder.buttonCategory.isActivated = buttonStateList[position]

            // For example, switching on A and then B gives [A, B], and switching A off afterwards
            // leaves [B]; the !! throws if the category has no name or no pt-BR text.
            if (buttonStateList[position]) {
                selectedCategoriesList.add(categoriesList[position].name?.ptbr!!)
            } else {
                selectedCategoriesList.remove(categoriesList[position].name?.ptbr!!)
            }
            buttonStateList[position] = holder.buttonCategory.isActivated
            onClick(selectedCategoriesList)
        }
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    fun clear() {
        categoriesList.clear()
        buttonStateList.clear()
        selectedCategoriesList.clear()
        notifyDataSetChanged()
    }

    /**
     * Every new data set starts with all buttons deactivated and nothing selected.
     */
    fun updateList(newDataSet: List<ArticleCategory>) {

        selectedCategoriesList.clear()
        buttonStateList.clear()
        // For a new set of three categories this builds [false, false, false], so every index that
        // binding reads has a flag.
        for (i in newDataSet.indices) {
            buttonStateList.add(i, false)
        }

        categoriesList.clear()
        categoriesList.addAll(newDataSet)
        notifyDataSetChanged()
    }


}
