/*
 * Offers eight fixed professions as toggle buttons and keeps the selected ones as English codes
 * for filtering. Display names come from professionsList, their on/off flags from the parallel
 * buttonStateList, and professionsDictionary turns a name into the code stored in
 * selectedProfessionsList. Clicks toggle a flag and add or remove the code; updateState restores
 * flags from saved codes, and clearFilters resets everything.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import br.com.brirebex.maissaude.R

class ProfessionsListAdapter : RecyclerView.Adapter<ProfessionsListAdapter.ProfessionsListViewHolder>() {

    private val professionsList = mutableListOf(
        "Cuidador",
        "Dentista",
        "Fisioterapeuta",
        "Médico",
        "Nutricionista",
        "Personal",
        "Psicólogo",
        "Terapeuta"
    )

    val selectedProfessionsList = mutableListOf<String>()

    /**
     * One flag per entry of professionsList, matched by index; both lists must keep the same
     * length and order, since onBindViewHolder reads them with the same position.
     */
    private val buttonStateList = mutableListOf(false, false, false, false, false, false, false, false)

    private lateinit var context: Context

    private val professionsDictionary: HashMap<String, String> = hashMapOf(
        "Cuidador" to "caretaker",
        "Dentista" to "dentist",
        "Fisioterapeuta" to "physiotherapist",
        "Médico" to "doctor",
        "Nutricionista" to "nutritionist",
        "Personal" to "personal",
        "Psicólogo" to "psychologist",
        "Terapeuta" to "therapist"
    )


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfessionsListViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_filter, parent, false)
        this.context = parent.context
        return ProfessionsListViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProfessionsListViewHolder, position: Int) {
        // Set the text of each button to the corresponding profession
        holder.buttonCategory.text = professionsList[position]
        holder.buttonCategory.isActivated = buttonStateList[position]

        // Set a click listener for the button
        holder.buttonCategory.setOnClickListener {
            // Update the buttonState when clicked
            buttonStateList[position] = !buttonStateList[position]

            // Update selectedProfessionsList
            if (buttonStateList[position]) {
                // Every display name in professionsList is a key here, so the lookup is non-null;
                // tapping Dentista adds "dentist", and tapping it again removes that one entry.
                selectedProfessionsList.add(professionsDictionary[professionsList[position]]!!)
                holder.buttonCategory.isActivated = true
            } else {
                selectedProfessionsList.remove(professionsDictionary[professionsList[position]]!!)
                holder.buttonCategory.isActivated = false
            }
        }
    }

    override fun getItemCount(): Int {
        return professionsList.size
    }

    class ProfessionsListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val buttonCategory: Button = view.findViewById(R.id.item_filter)
    }

    fun clearFilters() {
        selectedProfessionsList.clear()
        for (i in 0 until buttonStateList.size) {
            buttonStateList[i] = false
        }
        notifyDataSetChanged()
    }

    /**
     * Only turns buttons on and does not touch selectedProfessionsList; a null list, or a code
     * with no matching value in professionsDictionary, leaves every flag unchanged.
     */
    fun updateState(filteredProfessions: MutableList<String?>?) {
        if (filteredProfessions != null) {
            for (profession in filteredProfessions) {
                Log.i("updateState", "updateState: $filteredProfessions")
                Log.i("updateState", "updateState: $buttonStateList")

                // Find the professionsDictionary key that corresponds to the value
                val key = professionsDictionary
                    .filterValues { it == profession }
                    .keys

                // Dictionary values are distinct, so a known code yields exactly one key and
                // anything else an empty set; for "dentist" the key is Dentista, at index 1, so
                // flag 1 turns on and row 1 rebinds.
                if (key.size == 1) {
                    val keyElement = key.toList()[0]
                    buttonStateList[professionsList.indexOf(keyElement)] = true

                    // Update the button state
                    notifyItemChanged(professionsList.indexOf(keyElement))
                }
            }
        }
    }



}
