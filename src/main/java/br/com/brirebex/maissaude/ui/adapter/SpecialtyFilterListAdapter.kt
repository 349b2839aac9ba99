/*
 * Shows specialties as toggle buttons for a filter and tracks which specialty ids are selected.
 * Three lists work together: specialtiesList holds the items, buttonStateList holds an on or off
 * flag at the same index as each item, and selectedSpecialtiesList holds the ids of the items that
 * are on. updateList swaps in new items and keeps the selections that still exist, updateState
 * replaces both the items and the selections, and clearFilters turns every button off. Each of
 * these redraws all rows.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Specialty

class SpecialtyFilterListAdapter : RecyclerView.Adapter<SpecialtyFilterListAdapter.SpecialtyFilterListViewHolder>() {

    private val TAG = "SpecialtyFilterListAdapter"

    private var specialtiesList: List<Specialty> = emptyList()
    /**
     * Public, and replaced by a new list in updateState, so a reference taken before that call no
     * longer sees later selections.
     */
    var selectedSpecialtiesList: MutableList<String> = mutableListOf()
    private var buttonStateList: MutableList<Boolean> = mutableListOf()

    class SpecialtyFilterListViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val buttonCategory: Button = view.findViewById(R.id.item_filter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecialtyFilterListViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val buttonView = inflater.inflate(R.layout.item_filter, parent, false)
        return SpecialtyFilterListViewHolder(buttonView)
    }

    override fun onBindViewHolder(holder: SpecialtyFilterListViewHolder, position: Int) {
        holder.buttonCategory.text = specialtiesList[position].name
        holder.buttonCategory.isActivated = buttonStateList[position]

        Log.i(TAG, "onBindViewHolder: $selectedSpecialtiesList")
        Log.i(TAG, "onBindViewHolder: $specialtiesList $buttonStateList")

        // The click flips the flag at the position captured when the row was bound, then adds or
        // removes that specialty's id. The id must not be null, since it is asserted with !!.
        holder.buttonCategory.setOnClickListener {
            buttonStateList[position] = buttonStateList[position].not()
            holder.buttonCategory.isActivated = buttonStateList[position]
            if (buttonStateList[position]) {
                selectedSpecialtiesList.add(specialtiesList[position].id!!)
            } else {
                selectedSpecialtiesList.remove(specialtiesList[position].id!!)
            }
        }
    }

    override fun getItemCount(): Int {
        return specialtiesList.size
    }

    fun clearFilters() {
        selectedSpecialtiesList.clear()
        buttonStateList.indices.forEach {
            buttonStateList[it] = false
        }
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateList(newData: List<Specialty>) {
        specialtiesList = newData

        // Drop selections that no longer exist in the new list; iterate a copy since entries are removed
        selectedSpecialtiesList.toList().forEach { selectedId ->
            if (specialtiesList.firstOrNull { it.id == selectedId } == null) {
                selectedSpecialtiesList.remove(selectedId)
            }
        }
        // A button starts on exactly when its specialty is among the selections kept above.
        buttonStateList.clear()
        specialtiesList.indices.forEach {
            // For example, selections a and b with new ids a and c leave only selection a and give
            // the states true, false.
            buttonStateList.add(specialtiesList[it].id in selectedSpecialtiesList)
        }
        notifyDataSetChanged()
    }

    fun updateState(specialties: List<Specialty>, filtered: List<String>) {
        specialtiesList = specialties
        selectedSpecialtiesList = mutableListOf()
        // The filtered ids are copied into a fresh list, so later toggles do not change the list
        // that was passed in.
        selectedSpecialtiesList.addAll(filtered)
        buttonStateList.clear()
        specialtiesList.forEach {
            buttonStateList.add(it.id in selectedSpecialtiesList)
        }
        notifyDataSetChanged()
    }
}
