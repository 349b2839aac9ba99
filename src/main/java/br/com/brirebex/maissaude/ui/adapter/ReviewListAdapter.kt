/*
 * Shows a list of reviews in a RecyclerView, one item_review_comment row each. The caller hands
 * over a whole new list through updateList, which replaces the stored list and redraws every row.
 * Each view holder reads two date patterns from string resources when it is created and keeps a
 * parser and a formatter built from them. Binding fills in the avatar, date, name, rating and
 * comment, then decides after layout whether to offer a read-more button.
 */
package br.com.brirebex.maissaude.ui.adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Review
import com.facebook.drawee.view.SimpleDraweeView
import java.text.SimpleDateFormat
import java.util.Locale

class ReviewListAdapter : RecyclerView.Adapter<ReviewListAdapter.ReviewListAdapterViewHolder>() {

    private val TAG = "ReviewListAdapter"

    /**
     * Starts empty, so the list shows no rows until updateList is called.
     */
    private var reviewsList = emptyList<Review>()
    @SuppressLint("NotifyDataSetChanged")
    fun updateList(newData: List<Review>) {
        reviewsList = newData
        notifyDataSetChanged()
    }

    class ReviewListAdapterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both patterns are read once per holder from the resources of the inflated view and are
         * used with the device's default locale.
         */
        private val completeDateFormat: String = view.resources.getString(R.string.completeDateFormatter)
        private val originalDateFormat: String = view.resources.getString(R.string.originalDateFormatter)
        val originalFormat = SimpleDateFormat(originalDateFormat, Locale.getDefault())
        val goalFormat = SimpleDateFormat(completeDateFormat, Locale.getDefault())

        val userCircleAvatar: SimpleDraweeView = view.findViewById(R.id.reviewCommentUserCircleAvatar)
        val commentDate: TextView = view.findViewById(R.id.tvReviewCommentDate)
        val userName: TextView = view.findViewById(R.id.tvReviewCommentUserName)
        val rating: TextView = view.findViewById(R.id.tvReviewCommentRating)
        val ratingBar: RatingBar = view.findViewById(R.id.ratingBarReviewComment)
        val comment: TextView = view.findViewById(R.id.tvReviewCommentText)
        val readMore: TextView = view.findViewById(R.id.tvReviewCommentReadMoreButton)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewListAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_review_comment, parent, false)
        return ReviewListAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: ReviewListAdapterViewHolder, position: Int) {
        val review: Review = reviewsList[position]
        holder.userCircleAvatar.setImageURI(review.profileImageUrl)
        // The date is first converted by toDate(), then its toString text is parsed with the
        // original pattern. If parsing throws, the exception is logged and date keeps the
        // converted value, or stays null when there was no dateOfReview.
        var date = review.dateOfReview?.toDate()
        try {
            date = holder.originalFormat.parse(date.toString())
        } catch (e: Exception) {
            Log.i(TAG, "onBindViewHolder: $e")
        }
        // A review without dateOfReview shows no date.
        val formattedDate: String = date?.let { holder.goalFormat.format(it) } ?: ""

        holder.commentDate.text = formattedDate
        holder.userName.text = review.name
        holder.rating.text = review.rating.toString()
        // A missing rating shows zero stars.
        holder.ratingBar.rating = review.rating?.toFloat() ?: 0f
        holder.comment.text = review.comment
        // A reused holder may carry an expanded comment or a shown button from its last review.
        holder.comment.maxLines = 4
        holder.readMore.visibility = View.GONE
        // Posting waits until the TextView has been laid out, so lineCount reflects the text at
        // its real width. Four or more lines show the button. Tapping it lifts the line cap and
        // hides the button with INVISIBLE, which keeps its space in the row.
        holder.comment.post {
            if (holder.comment.lineCount >= 4) {
                holder.readMore.visibility = View.VISIBLE
                holder.readMore.setOnClickListener {
                    holder.comment.maxLines = Int.MAX_VALUE
                    holder.readMore.visibility = View.INVISIBLE
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return reviewsList.size
    }
}
