/*
 * Shows payment labels, given as plain strings, as rounded buttons in a RecyclerView, one row per
 * string, with no click handling. The data reaches the adapter only through updateList, which
 * replaces the whole list.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import br.com.brirebex.maissaude.R

class PaymentListAdapter : RecyclerView.Adapter<PaymentListAdapter.PaymentListViewHolder>() {

    private var paymentsList: List<String> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_list_rounded, parent, false
        )
        return PaymentListViewHolder(view)
    }

    override fun onBindViewHolder(holder: PaymentListViewHolder, position: Int) {
        holder.item.text = paymentsList[position]
    }

    override fun getItemCount() : Int {
        return paymentsList.size
    }

    class PaymentListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item: Button = view.findViewById(R.id.buttonItemListRounded)
    }

    fun updateList(newData: List<String>) {
        paymentsList = newData
        // Rebinds every visible row, since the new list may differ in length and order from the
        // old one.
        notifyDataSetChanged()
    }

}
