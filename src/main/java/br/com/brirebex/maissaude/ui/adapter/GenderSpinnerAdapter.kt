package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Spinner whose first entry acts as a hint rather than a choice.
 */
class GenderSpinnerAdapter(
    context: Context,
    layoutResource: Int,
    values: Array<String>
    ) :
ArrayAdapter<String>(context, layoutResource, values) {

override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    val view: View = super.getDropDownView(position, convertView, parent)
    val tv = view as TextView
    // The hint row is drawn gray to set it apart from real options.
    if (position == 0) {
        // Set the hint text color gray
        tv.setTextColor(Color.GRAY)
        System.out.print("primeira posicao")
    }
    return view
}

override fun setDropDownViewResource(resource: Int) {
    super.setDropDownViewResource(resource)
}

/**
 * Disabling position 0 keeps the hint from being picked from the dropdown.
 */
override fun isEnabled(position: Int): Boolean {
    // Disable the first item from Spinner
    // First item will be use for hint
    return position != 0
}

}
