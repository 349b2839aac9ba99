/*
 * Renders company cards showing a name, member-count text, type label and avatar. A tap on either
 * the card or its open button passes the bound Company to onClick. The member text depends on how
 * many doctorsIds the company has and is hidden for health units. The type label appears only when
 * a type string can be resolved. items is replaced as a whole through setItems, and text lookups
 * go through the Context captured from the parent in onCreateViewHolder.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Company
import com.facebook.drawee.view.SimpleDraweeView

class CompanyListAdapter(
    itemList: List<Company>,
    private val onClick: (Company) -> Unit
) : RecyclerView.Adapter<CompanyListAdapter.CompanyViewHolder>() {

    private var items: List<Company> = itemList
    /**
     * Stays null until the first holder is created; binding only happens after that, so string
     * lookups in onBindViewHolder find it set.
     */
    private var context: Context? = null

    class CompanyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: CardView = view.findViewById(R.id.visibilityCardDoctor)
        val sdvImage: SimpleDraweeView = view.findViewById(R.id.sdvCompanyCircularAvatarCard)
        val txtName: TextView = view.findViewById(R.id.tvCompanyNameCard)
        val txtMembers: TextView = view.findViewById(R.id.tvCompanyMembersNumberCard)
        val txtType: TextView = view.findViewById(R.id.tvCompanyTypeCard)
        val btnOpen: TextView = view.findViewById(R.id.buttonViewDoctorList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {

        context = parent.context

        return CompanyViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.card_company_list, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
        val company = items[position]

        // Forced visible on every bind, so a reused card always shows regardless of its previous
        // state.
        holder.root.visibility = View.VISIBLE
        holder.txtName.text = company.name

        // Only an explicit true hides the count; a null typeCompany or a false healthUnit falls
        // through to the count text.
        if ( company.typeCompany?.healthUnit == true ){
            holder.txtMembers.visibility = View.GONE
        } else {
            holder.txtMembers.visibility = View.VISIBLE
            // With 1 id the singular text is used, 3 ids give company_members formatted with 3,
            // and an empty or null list gives the zero-members text.
            if ( company.doctorsIds?.size == 1 ){
                holder.txtMembers.text = context?.getString(R.string.company_members_one_member)
            } else if (company.doctorsIds?.size != 0 && company.doctorsIds?.size != null){
                holder.txtMembers.text = context?.getString(R.string.company_members, company.doctorsIds?.size ?: 0)
            } else {
                holder.txtMembers.text = context?.getString(R.string.company_zero_members)
            }
        }

        // The label is shown only when both the context and the resolved type string are non-null;
        // each other case sets GONE, so a reused card does not keep an old label.
        context?.let { context ->
            company.typeCompany?.getString(context)?.let {
                holder.txtType.text = it
                holder.txtType.visibility = View.VISIBLE
            } ?: run {
                holder.txtType.visibility = View.GONE
            }
        } ?: run {
            holder.txtType.visibility = View.GONE
        }

        holder.sdvImage.setImageURI(company.profileImageUrl)

        // The card and the button both call onClick with the same company, so either one opens it.
        holder.root.setOnClickListener {
            onClick(company)
        }

        holder.btnOpen.setOnClickListener {
            onClick(company)
        }
    }

    /**
     * The given list is stored as is, not copied, and every row is redrawn.
     */
    fun setItems(listItems: List<Company>) {
        items = listItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
