/*
 * Shows a fixed list of opening days, one item_service_day row each, with the day name in
 * Portuguese and the opening hours. The hours use one string resource with a lunch break when both
 * lunch times are set, and another with only start and end times otherwise.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.ServiceDays

class ServiceDaysListAdapter(val listItems: List<ServiceDays>) : RecyclerView.Adapter<ServiceDaysListAdapter.ServiceDaysListViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, which RecyclerView runs before any bind that
     * reads it.
     */
    private lateinit var context: Context

    class ServiceDaysListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val textDay: TextView = view.findViewById(R.id.tvItemDay)
        val textHours: TextView = view.findViewById(R.id.tvItemHours)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceDaysListViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_service_day, parent, false)
        return ServiceDaysListViewHolder(view)
    }

    override fun onBindViewHolder(holder: ServiceDaysListViewHolder, position: Int) {
        val item = listItems[position]
        // Day names are matched exactly in English; any other value, including a differently cased
        // one, leaves the day blank.
        holder.textDay.text = when (item.day) {
            "Saturday" -> "Sábado"
            "Monday" -> "Segunda"
            "Sunday" -> "Domingo"
            "Wednesday" -> "Quarta"
            "Tuesday" -> "Terça"
            "Thursday" -> "Quinta"
            "Friday" -> "Sexta"
            else -> ""
        }
        val lunchStart = item.lunchStartTime
        val lunchFinish = item.lunchEndTime
        val morningStart = item.startTime
        val nightFinish = item.endTime

        // Each time is split by 60 with div and rem into hour and minute arguments, so 510 becomes
        // 8 and 30. A null start or end time is passed to the format as null.
        if (lunchStart != null && lunchFinish != null) {
            holder.textHours.text = context.getString(
                R.string.serviceDaysLunch,
                morningStart?.div(60), morningStart?.rem(60), lunchStart.div(60), lunchStart.rem(60), lunchFinish.div(60), lunchFinish.rem(60), nightFinish?.div(60), nightFinish?.rem(60)
            )
        } else {
            holder.textHours.text = context.getString(
                R.string.serviceDays,
                morningStart?.div(60), morningStart?.rem(60), nightFinish?.div(60), nightFinish?.rem(60)
            )
        }

    }

    override fun getItemCount(): Int = listItems.size
}
