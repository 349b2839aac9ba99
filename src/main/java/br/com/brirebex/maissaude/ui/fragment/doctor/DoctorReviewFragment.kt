/*
 * Shows a doctor's reviews as a per-star summary (counts and percentage bars), a filterable list,
 * and a dialog for submitting one review per user. On each start it asks CurrentDoctorViewModel to
 * load reviews. The reviews observer rebuilds the summary, sets hasReviewed when the current
 * user's id appears, and re-posts the current filter. The filter observer then narrows the latest
 * review list and publishes it as filteredDoctorReviews, whose observer feeds the list adapter.
 * Errors tagged as coming from loading or sending reviews show a dialog that closes the activity,
 * and most state changes tell the optional page callback that page 1 is selected.
 */
package br.com.brirebex.maissaude.ui.fragment.doctor

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RatingBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.enum_.ReviewFilter
import br.com.brirebex.maissaude.model.Review
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.adapter.ReviewFilterListAdapter
import br.com.brirebex.maissaude.ui.adapter.ReviewListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText

/**
 * The callback is optional; every call made through it passes page index 1.
 */
class DoctorReviewFragment(private val callback : ViewPager2.OnPageChangeCallback? = null) : Fragment() {

	private lateinit var emptyReviewText : TextView
	private lateinit var ratingBarFiveStarsDoctorActivity : RatingBar
	private lateinit var ratingBarFourStarsDoctorActivity : RatingBar
	private lateinit var ratingBarThreeStarsDoctorActivity : RatingBar
	private lateinit var ratingBarTwoStarsDoctorActivity : RatingBar
	private lateinit var ratingBarOneStarsDoctorActivity : RatingBar
	private lateinit var progressIndicatorFiveStars : LinearProgressIndicator
	private lateinit var progressIndicatorFourStars : LinearProgressIndicator
	private lateinit var progressIndicatorThreeStars : LinearProgressIndicator
	private lateinit var progressIndicatorTwoStars : LinearProgressIndicator
	private lateinit var progressIndicatorOneStars : LinearProgressIndicator
	private lateinit var tvRatingCountFiveStars : TextView
	private lateinit var tvRatingCountFourStars : TextView
	private lateinit var tvRatingCountThreeStars : TextView
	private lateinit var tvRatingCountTwoStars : TextView
	private lateinit var tvRatingCountOneStars : TextView
	private val reviewListAdapter : ReviewListAdapter =
		ReviewListAdapter()
	private val reviewFilterListAdapter =
		ReviewFilterListAdapter()
	private val doctorViewModel = DoctorViewModel.getInstance()
	private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
	private lateinit var giveReviewButton : Button
	private lateinit var reviewFilterList : RecyclerView
	private lateinit var reviewList : RecyclerView
	/**
	 * Set in onCreateView and compared with each review's userId to decide whether this user has
	 * already reviewed the doctor.
	 */
	private lateinit var userId : String
	/**
	 * Reset to false and recomputed on every review list emission; it controls what the
	 * give-review button does.
	 */
	private var hasReviewed : Boolean = false
	/**
	 * These counts are zeroed and recounted on each emission, so they always describe the most
	 * recent list only.
	 */
	private var ratingCountFiveStars : Int = 0
	private var ratingCountFourStars : Int = 0
	private var ratingCountThreeStars : Int = 0
	private var ratingCountTwoStars : Int = 0
	private var ratingCountOneStars : Int = 0
	/**
	 * Nullable so that requestLayout in onResume and onHiddenChanged does nothing when the id is
	 * not found.
	 */
	private var root: ConstraintLayout? = null

	override fun onCreateView(
		inflater : LayoutInflater,
		container : ViewGroup?,
		savedInstanceState : Bundle?
	) : View {
		// The !! throws if no user or user id is loaded, so a user must be set before this
		// fragment creates its view.
		userId =
			UserObservable.changedUser.value?.id!!
		val view =
			inflater.inflate(R.layout.fragment_doctor_review, container, false)
		initFields(
			view
		)
		return view
	}

	override fun onViewCreated(
		view : View,
		savedInstanceState : Bundle?
	) {
		super.onViewCreated(
			view,
			savedInstanceState
		)
		setupDialog()
		setupRecyclerViews()
		setupReviewButton(
			view
		)
	}

	/**
	 * When the fragment is shown again, the root is laid out again and the page-1 notification is
	 * sent again.
	 */
	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)
		if (!hidden) {
			root?.requestLayout()
			callback?.onPageSelected(1)
		}
	}

	/**
	 * Reviews are requested and observers registered on every start, so each time the fragment
	 * becomes visible the data is reloaded; the previous start's observers are removed first.
	 */
	override fun onStart() {
		super.onStart()
		requestReviews()
		filterObserver()
	}

	/**
	 * If the user has already reviewed, only an informational dialog appears; otherwise a rating
	 * dialog is built fresh on each click.
	 */
	private fun setupReviewButton(view : View) {
		giveReviewButton.setOnClickListener {
			if (hasReviewed) {
				AlertDialog.Builder(requireContext()).setMessage("Só é permitido uma avaliação por profissional")
					.setNeutralButton("OK") { _, _ -> }.show()
			} else {
				val dialogBuilder = AlertDialog.Builder(
					requireContext(), R.style.CustomAlertDialog
				)
				val container = view.findViewById<ScrollView>(R.id.scrollViewDoctorActivity)
				// The scroll view is passed only so the dialog layout can resolve its layout
				// params; attachToRoot is false, so nothing is added to it.
				val dialogView = LayoutInflater.from(requireContext())
					.inflate(R.layout.dialog_review_rating, container, false)
				dialogBuilder.setView(dialogView)

				val alertDialog = dialogBuilder.create()

				val ratingBar : RatingBar = dialogView.findViewById(R.id.ratingBarReviewDialog)
				val reviewTextInput : TextInputEditText = dialogView.findViewById(R.id.textInputReviewCommentDialog)
				val sendButton : Button = dialogView.findViewById(R.id.buttonSendReviewDialog)
				val cancelButton : MaterialButton = dialogView.findViewById(R.id.buttonCancelReviewDialog)

				// Validation runs in order: an empty comment is reported first, then a zero
				// rating, and both messages appear on the text field.
				sendButton.setOnClickListener {
					when {
						reviewTextInput.text.toString().isEmpty() -> {
							reviewTextInput.error = "Campo obrigatório"
							reviewTextInput.requestFocus()
						}
						// rating is a Float and toInt truncates, so any value below 1 (for example
						// 0.5) counts as no rating.
						ratingBar.rating.toInt() == 0 -> {
							reviewTextInput.error = "Dê uma avaliação de 1 à 5"
							reviewTextInput.requestFocus()
						}
						else -> {
							// The dialog closes right after the request is issued; a failure comes
							// back later through ErrorObservable with the "sendReview" tag.
							currentDoctorViewModel.sendReview(
								reviewTextInput.text.toString(), ratingBar.rating.toInt()
							)
							alertDialog.dismiss()
							callback?.onPageSelected(1)
						}
					}
				}

				cancelButton.setOnClickListener {
					alertDialog.dismiss()
					callback?.onPageSelected(1)
				}

				alertDialog.show()
			}
		}
	}

	/**
	 * onStart runs on every start, so the observers from the previous start are removed first;
	 * otherwise each start would add another copy and handle each value more than once.
	 */
	private fun filterObserver() {
		currentDoctorViewModel.doctorReviewsFilter.removeObservers(viewLifecycleOwner)
		currentDoctorViewModel.filteredDoctorReviews.removeObservers(viewLifecycleOwner)
		currentDoctorViewModel.doctorReviewsFilter.observe(viewLifecycleOwner) { filter ->
			val reviews = currentDoctorViewModel.doctorReviews.value
			// NEGATIVE keeps ratings 1 and 2 and NEUTRAL keeps 3. The else branch (any other
			// filter value) gives an empty list, so nothing is shown.
			val allowedRatings = when (filter) {
				ReviewFilter.ALL -> {
					listOf(1, 2, 3, 4, 5)
				}
				ReviewFilter.POSITIVE -> {
					listOf(4, 5)
				}
				ReviewFilter.NEGATIVE -> {
					listOf(1, 2)
				}
				ReviewFilter.NEUTRAL -> {
					listOf(3)
				}
				else -> {
					emptyList()
				}
			}
			val filteredList = mutableListOf<Review>()

			// Requires doctorReviews to hold a list before a filter value arrives, or the !!
			// throws. Example: POSITIVE on ratings [5, 3, 4, 1] keeps [5, 4].
			reviews!!.forEach { review ->
				if (allowedRatings.contains(review.rating)) {
					filteredList.add(review)
				}
			}

			// The result goes back through the view model instead of straight to the adapter; the
			// observer below moves it into the list.
			currentDoctorViewModel.updateFilteredDoctorReviews(filteredList)
			callback?.onPageSelected(
				1
			)
		}

		currentDoctorViewModel.filteredDoctorReviews.observe(viewLifecycleOwner) { filteredReviews ->
			reviewListAdapter.updateList(filteredReviews)
			callback?.onPageSelected(
				1
			)
		}
	}

	/**
	 * The filter options scroll horizontally and the reviews vertically.
	 */
	private fun setupRecyclerViews() {
		reviewFilterList.adapter = reviewFilterListAdapter
		reviewList.adapter = reviewListAdapter

		reviewFilterList.layoutManager = LinearLayoutManager(view?.context, RecyclerView.HORIZONTAL, false)
		reviewList.layoutManager = LinearLayoutManager(view?.context, RecyclerView.VERTICAL, false)
	}

	/**
	 * The load is requested before the observer is re-registered; the previous observer is removed
	 * so only one is active per start.
	 */
	private fun requestReviews() {
		currentDoctorViewModel.requestReviews()
		currentDoctorViewModel.doctorReviews.removeObservers(viewLifecycleOwner)
		currentDoctorViewModel.doctorReviews.observe(
			viewLifecycleOwner, reviewObserver()
		)
	}

	/**
	 * Runs once per new review list and rebuilds all summary state from that list alone.
	 */
	private fun reviewObserver() = Observer<List<Review>> {
		hasReviewed = false
		if (it.isEmpty()) {
			// An empty list collapses the review list to zero height and shows the empty-state
			// text instead; a non-empty list gets its height back.
			reviewList.layoutParams.height = 0
			emptyReviewText.visibility = View.VISIBLE
		} else {
			reviewList.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
			emptyReviewText.visibility = View.GONE
		}

		val listSize = it.size

		ratingCountFiveStars = 0
		ratingCountFourStars = 0
		ratingCountThreeStars = 0
		ratingCountTwoStars = 0
		ratingCountOneStars = 0

		// A rating outside 1..5 fits no bucket but still counts in listSize, so the five
		// percentages can add up to less than 100.
		it.forEach { review ->
			if (review.userId == userId) {
				hasReviewed = true
			}
			if (review.rating == 5) {
				ratingCountFiveStars++
			} else if (review.rating == 4) {
				ratingCountFourStars++
			} else if (review.rating == 3) {
				ratingCountThreeStars++
			} else if (review.rating == 2) {
				ratingCountTwoStars++
			} else if (review.rating == 1) {
				ratingCountOneStars++
			}
		}

		tvRatingCountFiveStars.text =
			getString(R.string.ratingCount, ratingCountFiveStars.toString())
		tvRatingCountFourStars.text =
			getString(R.string.ratingCount, ratingCountFourStars.toString())
		tvRatingCountThreeStars.text =
			getString(R.string.ratingCount, ratingCountThreeStars.toString())
		tvRatingCountTwoStars.text =
			getString(R.string.ratingCount, ratingCountTwoStars.toString())
		tvRatingCountOneStars.text =
			getString(R.string.ratingCount, ratingCountOneStars.toString())
		// Integer division truncates: with 3 reviews, two of them five-star, the five-star bar
		// gets 2 * 100 / 3 = 66. The guard avoids dividing by zero for an empty list.
		if (listSize != 0) {
			progressIndicatorFiveStars.progress = ratingCountFiveStars * 100 / listSize
			progressIndicatorFourStars.progress = ratingCountFourStars * 100 / listSize
			progressIndicatorThreeStars.progress = ratingCountThreeStars * 100 / listSize
			progressIndicatorTwoStars.progress = ratingCountTwoStars * 100 / listSize
			progressIndicatorOneStars.progress = ratingCountOneStars * 100 / listSize
		} else {
			progressIndicatorFiveStars.progress = 0
			progressIndicatorFourStars.progress = 0
			progressIndicatorThreeStars.progress = 0
			progressIndicatorTwoStars.progress = 0
			progressIndicatorOneStars.progress = 0
		}

		// Re-posting the current filter (ALL if none is set yet) makes the filter observer filter
		// the new list again. doctorReviews already holds that list here, so the filtered view
		// matches it.
		val doctorReviewsFilterValue =
			currentDoctorViewModel.doctorReviewsFilter.value ?: ReviewFilter.ALL

		currentDoctorViewModel.updateDoctorReviewsFilter(
			doctorReviewsFilterValue
		)
		callback?.onPageSelected(1)
	}

	/**
	 * Registered once per view in onViewCreated. Only the "getDoctorReviews" and "sendReview" tags
	 * react, and pressing OK finishes the host activity.
	 */
	private fun setupDialog() {
		val observer = Observer<String> { from ->
			when (from) {
				"getDoctorReviews", "sendReview" -> {
					val alertDialogBuilder = AlertDialog.Builder(
						requireContext()
					)
					// The message is read from ErrorObservable.errorText when the tag arrives, so
					// that text must be set before the tag is posted.
					alertDialogBuilder.setMessage(
						ErrorObservable.errorText.value
					).setNeutralButton(
						"OK"
					) { _, _ ->
						requireActivity().finish()
					}
					alertDialogBuilder.show()
				}
			}
		}

		ErrorObservable.from.observe(
			viewLifecycleOwner, observer
		)
	}

	/**
	 * Every lateinit view field is assigned here. This must run before setupRecyclerViews,
	 * setupReviewButton or any observer touches them, which is why it runs inside onCreateView.
	 */
	private fun initFields(view : View) {
		emptyReviewText = view.findViewById(R.id.emptyReviewText)
		ratingBarFiveStarsDoctorActivity =
			view.findViewById(R.id.ratingBarFiveStarsDoctorActivity)
		ratingBarFourStarsDoctorActivity =
			view.findViewById(R.id.ratingBarFourStarsDoctorActivity)
		ratingBarThreeStarsDoctorActivity =
			view.findViewById(R.id.ratingBarThreeStarsDoctorActivity)
		ratingBarTwoStarsDoctorActivity =
			view.findViewById(R.id.ratingBarTwoStarsDoctorActivity)
		ratingBarOneStarsDoctorActivity =
			view.findViewById(R.id.ratingBarOneStarsDoctorActivity)
		progressIndicatorFiveStars = view.findViewById(R.id.progressIndicatorFiveStars)
		progressIndicatorFourStars = view.findViewById(R.id.progressIndicatorFourStars)
		progressIndicatorThreeStars = view.findViewById(R.id.progressIndicatorThreeStars)
		progressIndicatorTwoStars = view.findViewById(R.id.progressIndicatorTwoStars)
		progressIndicatorOneStars = view.findViewById(R.id.progressIndicatorOneStars)
		tvRatingCountFiveStars = view.findViewById(R.id.tvRatingCountFiveStars)
		tvRatingCountFourStars = view.findViewById(R.id.tvRatingCountFourStars)
		tvRatingCountThreeStars = view.findViewById(R.id.tvRatingCountThreeStars)
		tvRatingCountTwoStars = view.findViewById(R.id.tvRatingCountTwoStars)
		tvRatingCountOneStars = view.findViewById(R.id.tvRatingCountOneStars)
		giveReviewButton = view.findViewById(R.id.tvReviewDoctorButton)
		reviewFilterList = view.findViewById(R.id.reviewFilterList)
		reviewList = view.findViewById(R.id.reviewList)
		root = view.findViewById(R.id.fragment_doctor_information_root)
		callback?.onPageSelected(1)
	}

	/**
	 * Lays out the root again each time the fragment resumes.
	 */
	override fun onResume() {
		super.onResume()
		root?.requestLayout()
	}

}
