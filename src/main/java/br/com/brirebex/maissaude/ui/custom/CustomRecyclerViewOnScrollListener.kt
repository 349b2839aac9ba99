package br.com.brirebex.maissaude.ui.custom

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class CustomRecyclerViewOnScrollListener : RecyclerView.OnScrollListener() {
    private var mPreviousTotal = 0     // o total anterior da lista antes da última carga de dados
    private val visibleThreshold = 5   // o valor do limiar (se a lista atual é 0, 1 ,2, 3, 4, 5 e com 5 no limiar se fiver chegando no 2 ele carrega mais :) )

    // esse está check pra saber se está efetuando o carregamento de dados
    private var mLoading: Boolean = true

    // recebe um evento onScrolled no RV e é usado para saber
    // quando uma barra de rolagem é executada em um view em tela para uma determinada posição
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount: Int = recyclerView.childCount

        // O total de itens do adapter
        val totalItemCount: Int = recyclerView.layoutManager!!.itemCount
        // Any other layout manager fails this cast, so the RecyclerView needs a
        // LinearLayoutManager or a subclass of it.
        val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager

        // position of the first visible view
        val firstVisibleItem: Int = linearLayoutManager.findFirstVisibleItemPosition()

        // The flag starts true, so nothing loads until the item count grows past the previous
        // total. A growing count means the last load has finished.
        if (mLoading) {
            if (totalItemCount > mPreviousTotal) {
                mLoading = false
                mPreviousTotal = totalItemCount
            }
        }
        // For example, with 20 items, 6 children and the first visible at 9: 20 - 6 = 14 <= 9 + 5,
        // so a load starts.
        if (!mLoading && totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            this.onLoadMore()
            mLoading = true
        }
    }

    /**
     * With the total back at 0, the next list that is not empty clears the loading flag, even if
     * it is shorter than the old one.
     */
    fun reset(){
        mPreviousTotal = 0
        mLoading = true
    }

    abstract fun onLoadMore()
}
