package br.com.brirebex.maissaude.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Insurance

/**
 * Shows each insurance name on a rounded button; rows have no click handling.
 */
class InsuranceListAdapter : RecyclerView.Adapter<InsuranceListAdapter.InsuranceListViewHolder>() {

    // Insurances shown in the list
    private var insurancesList: List<Insurance> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsuranceListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_list_rounded, parent, false
        )
        return InsuranceListViewHolder(view)
    }

    // Bind data to the ViewHolder at the specified position
    override fun onBindViewHolder(holder: InsuranceListViewHolder, position: Int) {
        holder.item.text = insurancesList[position].name
    }
    // Return the number of items in the data set
    override fun getItemCount() : Int {
        return insurancesList.size
    }

    // ViewHolder class holding UI elements for each item in the RecyclerView
    class InsuranceListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item: Button = view.findViewById(R.id.buttonItemListRounded)
    }

    /**
     * Keeps the newData reference as the data set and redraws every row.
     */
    fun updateList(newData: List<Insurance>) {
        insurancesList = newData
        notifyDataSetChanged()
    }
}
