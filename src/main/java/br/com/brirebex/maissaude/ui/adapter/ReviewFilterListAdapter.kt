/*
 * Shows four review filter buttons, All, Positive, Negative and Neutral, of which exactly one is
 * on at a time. A tap on an inactive button moves the single on flag in buttonStateList to it and
 * passes the matching ReviewFilter to the view model returned by
 * CurrentDoctorViewModel.getInstance().
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.enum_.ReviewFilter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel

class ReviewFilterListAdapter : RecyclerView.Adapter<ReviewFilterListAdapter.ReviewFilterListAdapterViewHolder>() {

    private lateinit var context: Context
    /**
     * Index order matches the labels set in onBindViewHolder; All starts on, so that button is
     * active before any tap.
     */
    private val buttonStateList = mutableListOf(
        true, false, false, false
    )

    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ReviewFilterListAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_button_category, parent, false
        )
        // Kept for onBindViewHolder, which reads label strings through it; RecyclerView creates a
        // holder before binding it, so the field is set by then.
        this.context = parent.context
        return ReviewFilterListAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewFilterListAdapterViewHolder, position: Int) {

        holder.filterButton.isActivated = buttonStateList[position]

        when (position) {
            0 -> holder.filterButton.text = context.getString(R.string.all)
            1 -> holder.filterButton.text = context.getString(R.string.positive)
            2 -> holder.filterButton.text = context.getString(R.string.negative)
            3 -> holder.filterButton.text = context.getString(R.string.neutral)
        }


        holder.filterButton.setOnClickListener {
            // Tapping the button that is already on does nothing, so a second tap never clears the
            // filter.
            if (!buttonStateList[position]) {
                // Holds the index of the button switched off, so only that row is rebound at the
                // end; the clicked row is updated directly. Example: with All on and Negative
                // tapped, the loop clears flag 0, true_index becomes 0, flags read false, false,
                // true, false, NEGATIVE is applied and row 0 rebinds off.
                var true_index = position
                run findActive@{
                    // DESATIVA O BOTÃO ATUAL
                    buttonStateList.forEachIndexed { index, isActive ->
                        // PEGA O INDEX ATUAL DA LISTA LIGADA
                        if (isActive) {
                            buttonStateList[index] = false
                            true_index = index
                            return@findActive // PARA O FOREACH
                        }
                    }
                }


                // ATIVA O BOTÃO CLICADO
                buttonStateList[position] = true
                holder.filterButton.isActivated = true

                // APLICA O FILTRO
                when (position) {
                    0 -> {
                        currentDoctorViewModel.updateDoctorReviewsFilter(ReviewFilter.ALL)
                    }
                    1 -> {
                        currentDoctorViewModel.updateDoctorReviewsFilter(ReviewFilter.POSITIVE)
                    }
                    2 -> {
                        currentDoctorViewModel.updateDoctorReviewsFilter(ReviewFilter.NEGATIVE)
                    }
                    3 -> {
                        currentDoctorViewModel.updateDoctorReviewsFilter(ReviewFilter.NEUTRAL)
                    }
                }

                // ATUALIZA O BOTÃO DE INDEX APAGADO
                notifyItemChanged(true_index)
            }
         }

    }

    override fun getItemCount(): Int {
        // 0 - Todas
        // 1 - Positivas
        // 2 - Negativas
        // 3 - Neutras
        return 4
    }

    class ReviewFilterListAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val filterButton: Button = view.findViewById(R.id.btnCategoryList)
    }
}
