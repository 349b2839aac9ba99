/*
 * Lists followed doctors as cards from a map keyed by doctor id, with the map's insertion order
 * giving each row's position. Binding fills a card, wires a dial button, and wires the card and
 * its button to open DoctorActivity and publish the id to the shared CurrentDoctorViewModel.
 * updateList swaps in a whole new map, while updateUser compares the old and new favorite-id lists
 * and refreshes only the rows whose follow state changed. The context is captured in
 * onCreateViewHolder, so binding and dialing rely on a holder having been created first.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.ui.activity.DoctorActivity
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson

class FollowingListAdapter(private var user: User?) :
    RecyclerView.Adapter<FollowingListAdapter.DoctorCardViewHolder>() {

    /**
     * Keys are doctor ids, so elementAt(position) in binding and keys.indexOf(id) in updateUser
     * both resolve to the same row.
     */
    private var doctorList: LinkedHashMap<String, Doctor> = LinkedHashMap()

    // view model
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()

    // context
    private lateinit var context: Context

    /**
     * Looks up every card view once when it is inflated, so rebinding a recycled card only sets
     * values.
     */
    class DoctorCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val visibilityCardDoctor: CardView
        val doctorCard: ConstraintLayout
        val doctorImage: SimpleDraweeView
        val doctorName: TextView
        val doctorCredentials: TextView
        val doctorRqe: TextView
        val doctorSpeciality: TextView
        val doctorRating: TextView
        val doctorRatingBar: RatingBar
        val ratingCount: TextView
        val doctorCallButton: Button
        val doctorFollowButton: Button

        init {
            visibilityCardDoctor = view.findViewById(R.id.visibilityCardDoctor)
            doctorCard = view.findViewById(R.id.cardDoctor)
            doctorImage = view.findViewById(R.id.sdvDoctorCircularAvatarCard)
            doctorName = view.findViewById(R.id.tvDoctorNameCard)
            doctorCredentials = view.findViewById(R.id.tvCrmDoctorCard)
            doctorRqe = view.findViewById(R.id.tvRqeDoctorCard)
            doctorSpeciality = view.findViewById(R.id.tvSpecialityDoctorCard)
            doctorRating = view.findViewById(R.id.tvRatingDoctorCard)
            doctorRatingBar = view.findViewById(R.id.ratingBarDoctorCard)
            ratingCount = view.findViewById(R.id.tvRatingCountDoctorCard)
            doctorCallButton = view.findViewById(R.id.buttonCallDoctorCard)
            doctorFollowButton = view.findViewById(R.id.buttonFollowDoctorCard)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorCardViewHolder {
        this.context = parent.context

        val layoutInflater = LayoutInflater.from(this.context)
        return DoctorCardViewHolder(
                layoutInflater.inflate(
                        R.layout.card_doctor_list,
                        parent,
                        false
                )
        )
    }

    override fun onBindViewHolder(holder: DoctorCardViewHolder, position: Int) {
        // elementAt walks the values from the start, so the lookup cost grows with the position.
        val doctor = doctorList.values.elementAt(position)

        // Set on every bind, whatever state a recycled card was left in.
        holder.visibilityCardDoctor.visibility = View.VISIBLE

        // doctor image
        holder.doctorImage.setImageURI(doctor.profileImageUrl)

        // doctor name
        holder.doctorName.text = doctor.name

        // document doctor
        holder.doctorCredentials.text = doctor.documentDoctor

        // rqe doctor
        holder.doctorRqe.text = doctor.rqe

        // speciality doctor
        holder.doctorSpeciality.text =
            if (!doctor.specialties.isNullOrEmpty()) doctor.specialties?.get(0)?.name else ""

        // rating doctor
        holder.doctorRating.text = doctor.rating.toString()

        // rating bar doctor
        holder.doctorRatingBar.rating = doctor.rating!!.toFloat()

        // rating count
        holder.ratingCount.text = this.context.getString(R.string.rating_count, doctor.ratingCount)

        // on click button call doctor
        holder.doctorCallButton.setOnClickListener { callDoctor(doctor.phone) }

        // follow button shows "see profile"
        holder.doctorFollowButton.text = this.context.getString(R.string.see_profile)

        // no click actions when doctorId is null
        holder.doctorFollowButton.setOnClickListener(null)
        // Holders are recycled, so both listeners are cleared first; without this, a doctor with a
        // null id would keep the previous doctor's click actions.
        holder.doctorCard.setOnClickListener(null)
        if (doctor.id == null)
            return

        // Passes the id, the whole doctor as Gson JSON, and the position captured at bind time,
        // then records the id in the shared view model after starting the activity.
        holder.doctorFollowButton.setOnClickListener {
            val intent = Intent(this.context, DoctorActivity::class.java)
            intent.putExtra("doctorId", doctor.id)
            intent.putExtra("doctor", Gson().toJson(doctor))
            intent.putExtra("position", position)
            this.context.startActivity(intent)
            doctor.id?.let {
                currentDoctorViewModel.updateDoctorId(it)
            }
        }

        // Tapping anywhere on the card does the same as the profile button.
        holder.doctorCard.setOnClickListener {
            val intent = Intent(this.context, DoctorActivity::class.java)
            intent.putExtra("doctorId", doctor.id)
            intent.putExtra("doctor", Gson().toJson(doctor))
            intent.putExtra("position", position)
            this.context.startActivity(intent)
            doctor.id?.let {
                currentDoctorViewModel.updateDoctorId(it)
            }
        }
    }

    /**
     * Open native app for call doctor
     *
     * @param phone String from doctor
     * */
    private fun callDoctor(phone: String?) {
        val intent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
        intent.data = Uri.parse("tel:${phone}")
        context.startActivity(intent)
    }

    /**
     * Get doctor list size
     *
     * @return Int
     * */
    override fun getItemCount() = doctorList.size


    fun updateList(newDataSet: LinkedHashMap<String, Doctor>) {
        doctorList = newDataSet
        // The given map is kept as it is, not copied, and every row is redrawn.
        notifyDataSetChanged()
    }

    /**
     * Refreshes only rows whose follow state changed: with old ids [a, b] and new ids [b, c],
     * removed is [a] and added is [c], so only the rows for a and c are notified. Nothing is
     * diffed when newUser or its list is null, or when the list is unchanged.
     */
    fun updateUser(newUser: User?) {
        if (newUser != null) {
            val favDoctorsId = newUser.favoriteDoctorsIds
            if (favDoctorsId != null && favDoctorsId != user?.favoriteDoctorsIds) {
                val localFavDocIds = user?.favoriteDoctorsIds
                val removed = localFavDocIds?.minus(favDoctorsId)
                // orEmpty treats a missing previous user as following nobody, so every new id
                // counts as added.
                val added = favDoctorsId.minus(localFavDocIds.orEmpty())

                removed?.forEach {
                    notifyItemChanged(doctorList.keys.indexOf(it))
                }

                added?.forEach {
                    notifyItemChanged(doctorList.keys.indexOf(it))
                }
            }
        }
        // Stored only after the diff, which needs the old favorite ids; a null user is stored too.
        user = newUser
    }

    fun updateItem(newDoctor: Doctor) {
        // Only a doctor the user follows is kept. An existing key keeps its place, and a newly
        // followed one goes at the end. Nothing is redrawn until the next bind.
        if (user?.favoriteDoctorsIds?.contains(newDoctor.id) == true)
            this.doctorList[newDoctor.id!!] = newDoctor
    }

}
