/*
 * Shows doctors as cards with an avatar, credentials, first specialty, rating, a call button and a
 * follow toggle. The doctors are keyed by id and kept in insertion order. Tapping a card turns the
 * doctor into JSON for DoctorActivity and stores its id in the shared CurrentDoctorViewModel. The
 * user id is captured once, at construction. Follow state is read fresh from UserObservable on
 * every check. Follow actions go through UserViewModel, and the row is redrawn right after.
 * updateList and updateUser redraw every row.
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
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.DoctorActivity
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel

import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson

class DoctorListAdapter(private val userViewModel: UserViewModel) :
    RecyclerView.Adapter<DoctorListAdapter.CompanyUserListViewHolder>() {
    private lateinit var context: Context
    private val TAG = "DoctorListAdapter"
    /**
     * A LinkedHashMap keeps insertion order, so adapter position n is the n-th doctor inserted.
     * Overwriting an id that is already present keeps that doctor's slot.
     */
    private var doctorList: LinkedHashMap<String, Doctor> = LinkedHashMap()
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
    /**
     * Captured from UserObservable once, at construction. If no user was loaded then, it stays
     * null, and the follow button is disabled on every row.
     */
    private var userId: String? = null
    private var followed: List<String>? = null

    init {
        UserObservable.changedUser.value?.let { user ->
            userId = user.id
            followed = user.favoriteDoctorsIds
        }
    }

    class CompanyUserListViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val visibilityCardDoctor: CardView = view.findViewById(R.id.visibilityCardDoctor)
        val doctorCard: ConstraintLayout = view.findViewById(R.id.cardDoctor)
        val doctorImage: SimpleDraweeView = view.findViewById(R.id.sdvDoctorCircularAvatarCard)
        val doctorName: TextView = view.findViewById(R.id.tvDoctorNameCard)
        val doctorCredentials: TextView = view.findViewById(R.id.tvCrmDoctorCard)
        val doctorRqe: TextView = view.findViewById(R.id.tvRqeDoctorCard)
        val doctorSpeciality: TextView = view.findViewById(R.id.tvSpecialityDoctorCard)
        val doctorRating: TextView = view.findViewById(R.id.tvRatingDoctorCard)
        val doctorRatingBar: RatingBar = view.findViewById(R.id.ratingBarDoctorCard)
        val ratingCount: TextView = view.findViewById(R.id.tvRatingCountDoctorCard)
        val doctorCallButton: Button = view.findViewById(R.id.buttonCallDoctorCard)
        val doctorFollowButton: Button = view.findViewById(R.id.buttonFollowDoctorCard)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorListAdapter.CompanyUserListViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.card_doctor_list, parent, false)
        return CompanyUserListViewHolder(view)
    }

    override fun onBindViewHolder(holder: DoctorListAdapter.CompanyUserListViewHolder, position: Int) {
        // The values are walked in order to reach the index, so each bind takes time linear in the
        // position. An index past the end leaves the row unchanged.
        val doctor: Doctor = doctorList.values.elementAtOrNull(position) ?: return

        holder.visibilityCardDoctor.visibility = View.VISIBLE
        holder.doctorImage.setImageURI(doctor.profileImageUrl)
        holder.doctorName.text = doctor.name
        holder.doctorCredentials.text = doctor.documentDoctor
        holder.doctorRqe.text = doctor.rqe
        holder.doctorSpeciality.text = doctor.specialties?.getOrNull(0)?.name
        holder.doctorRating.text = doctor.rating.toString()
        // A null rating shows zero stars, as on the doctor screen.
        holder.doctorRatingBar.rating = (doctor.rating ?: 0.0).toFloat()
        holder.ratingCount.text = context.getString(R.string.rating_count, doctor.ratingCount)


        holder.doctorCallButton.setOnClickListener { callDoctor(doctor.phone) }

        holder.doctorCard.setOnClickListener {
            val intent = Intent(context, DoctorActivity::class.java)
            val doctorJson = Gson().toJson(doctor)
            intent.putExtra("doctor", doctorJson)
            intent.putExtra("position", position)
            // The tap also sends the row's position and sets the shared current doctor id, using
            // an empty id when the doctor has none.
            currentDoctorViewModel.updateDoctorId(doctor.id ?: "")

            context.startActivity(intent)
        }

        // The follow button needs both ids. Without either, it keeps the plain label and no
        // listener, so a recycled row drops the previous doctor's.
        holder.doctorFollowButton.text = context.getString(R.string.follow)
        holder.doctorFollowButton.setOnClickListener(null)
        val doctorId = doctor.id ?: return
        val userId = userId ?: return



        // The label is decided by the current user at bind time, not by the followed list captured
        // in init.
        holder.doctorFollowButton.text = if (followsDoctor(doctorId)) {
            context.getString(R.string.unfollow)
        } else {
            context.getString(R.string.follow)
        }

        holder.doctorFollowButton.setOnClickListener {
            if (followsDoctor(doctorId)) {
                userViewModel.unFollowDoctor(doctorId, userId)
            } else {
                userViewModel.followDoctor(doctorId, userId)
            }
            // Redraws this row at once, and its label then matches what UserObservable holds at
            // that moment.
            notifyItemChanged(position)

        }
    }


    private fun followsDoctor(doctorId: String): Boolean {
        // No user, or no favourites list, counts as not following.
        return UserObservable.changedUser.value?.favoriteDoctorsIds?.contains(doctorId) == true
    }

    private fun callDoctor(phone: String?) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        // ACTION_DIAL opens the dialer with the number filled in instead of placing the call, so
        // no call permission is needed here.
        callIntent.setData(Uri.parse("tel:$phone"))
        context.startActivity(callIntent)
    }


    override fun getItemCount(): Int {
        return doctorList.size
    }

    fun updateList(newDataSet: LinkedHashMap<String, Doctor>) {
        doctorList = newDataSet
        notifyDataSetChanged()
    }

    /**
     * The argument is not read. The full redraw makes each row re-read follow state from
     * UserObservable.
     */
    fun updateUser(newUser: User?) {
        notifyDataSetChanged()
    }


    fun updateItem(newDoctor: Doctor) {
        // An id that already exists keeps its position; a new id is added at the end. Nothing here
        // notifies the adapter, so rows already drawn stay as they are until the next redraw.
        doctorList[newDoctor.id ?: ""] = newDoctor

    }
}
