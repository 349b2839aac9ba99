package br.com.brirebex.maissaude.ui.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Insurance

/**
 * Shows one toggle button per insurance. buttonStateList holds one flag per insurance at the same
 * index, and selectedInsurancesList holds the ids of the buttons that are on.
 */
class InsuranceFilterListAdapter :
    RecyclerView.Adapter<InsuranceFilterListAdapter.InsuranceFilterListViewHolder>() {

    // Define a tag for logging
    private val TAG = "InsuranceFilterListAdapter"

    // Initialize the insuranceslist to an empty list
    private var insurancesList: List<Insurance> = emptyList()

    // Ids of the insurances currently selected
    var selectedInsurancesList: MutableList<String> = mutableListOf()

    // Keeps track of the state of each button
    private var buttonStateList = mutableListOf<Boolean>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InsuranceFilterListViewHolder {
        // Inflate the layout for each item in the RecyclerView
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_filter, parent, false)
        return InsuranceFilterListViewHolder(view)
    }

    override fun onBindViewHolder(holder: InsuranceFilterListViewHolder, position: Int) {
        // Set the text of each button to the corresponding insurance name
        holder.buttonCategory.text = insurancesList[position].name

        // Set whether the button is activated based on the corresponding buttonState
        holder.buttonCategory.isActivated = buttonStateList[position]

        Log.i(TAG, "onBindViewHolder: $selectedInsurancesList")
        Log.i(TAG, "onBindViewHolder: $insurancesList $buttonStateList")

        // Set a click listener for the button
        holder.buttonCategory.setOnClickListener {
            // Update the buttonState when clicked
            buttonStateList[position] = !buttonStateList[position]

            // Set the activated state of the button
            holder.buttonCategory.isActivated = buttonStateList[position]

            // Update selectedInsurancesList
            if (buttonStateList[position]) {
                // Ids are added on activate and removed on deactivate, so the selection follows
                // the button. The !! throws if the insurance has a null id.
                selectedInsurancesList.add(
                    insurancesList[position].id!!
                )
            } else {
                selectedInsurancesList.remove(
                    insurancesList[position].id!!
                )
            }
        }
    }

    override fun getItemCount(): Int {
        // Return the number of items in the insurancesList
        return insurancesList.size
    }

    class InsuranceFilterListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // Find and initialize the button in the ViewHolder
        val buttonCategory: Button = view.findViewById(R.id.item_filter)
    }

    /**
     * Clears the selection and turns every flag off but keeps the list; notifyDataSetChanged
     * redraws all buttons as off.
     */
    fun clearFilters() {
        selectedInsurancesList.clear()
        for (i in 0 until buttonStateList.size) {
            buttonStateList[i] = false
        }
        notifyDataSetChanged()
    }

    /**
     * Keeps only the selected ids that still exist in newData, and their buttons stay on.
     */
    fun updateList(newData: List<Insurance>) {
        insurancesList = newData

        // Remove any old values from the selected list that no longer exist in the new data
        selectedInsurancesList.removeAll { selectedInsurance ->
            !insurancesList.any { insurance -> insurance.id == selectedInsurance }
        }

        // Rebuilds one flag per insurance, on when its id is still selected, so buttonStateList
        // matches insurancesList in size, since onBindViewHolder indexes both by position.
        buttonStateList.clear()
        for (i in insurancesList.indices) {
            buttonStateList.add(insurancesList[i].id in selectedInsurancesList)
        }

        notifyDataSetChanged()
    }

    /**
     * Marks each insurance on exactly when its id is in filtered. Example: ids [a, b, c] with
     * filtered [b] gives flags [false, true, false].
     */
    fun updateState(insurances: List<Insurance>, filtered: List<String>) {
        insurancesList = insurances
        // A new list, so later toggles do not change the caller's filtered list.
        selectedInsurancesList = mutableListOf()
        selectedInsurancesList.addAll(filtered)


        buttonStateList.clear()

        insurancesList.forEach { insurance ->
            if (selectedInsurancesList.contains(insurance.id)) {
                buttonStateList.add(true)
            } else {
                buttonStateList.add(false)
            }
        }

        notifyDataSetChanged()

    }
}
