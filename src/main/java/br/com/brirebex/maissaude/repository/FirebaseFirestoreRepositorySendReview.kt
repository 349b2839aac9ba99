/*
 * Adds a review for a doctor to doctorsReviews, carrying the current user's name, photo and id,
 * the rating, the type and a timestamp, then asks CurrentDoctorViewModel to request reviews again.
 */
package br.com.brirebex.maissaude.repository

import android.util.Log
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import com.google.firebase.Timestamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirestoreRepository"

suspend fun FirebaseFirestoreRepository.sendReviewBody(review: String, doctor: Doctor, type: String, rating: Int): Unit = withContext(Dispatchers.IO) {
  // Read once when the function is called; with no loaded user, the name, profileImageUrl and
  // userId fields are written as null.
  val user = UserObservable.changedUser.value
  // dateOfReview comes from the device clock through Timestamp.now(), not from server time, and
  // active true makes the review match getDoctorReviews' filter.
  val reviewData =
      hashMapOf(
          "active" to true,
          "comment" to review,
          "dateOfReview" to Timestamp.now(),
          "doctorId" to doctor.id,
          "type" to type,
          "name" to user?.name,
          "profileImageUrl" to user?.profileImageUrl,
          "rating" to rating,
          "userId" to user?.id,
      )

  // add stores the review under a new automatically generated document id.
  firebase.collection("doctorsReviews")
      .add(reviewData)
      .addOnSuccessListener { documentReference ->
        Log.d(TAG, "DocumentSnapshot written with ID: ${documentReference.id}")
        val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
        // The reviews are requested again only after Firestore confirms the write.
        currentDoctorViewModel.requestReviews()
      }
      .addOnFailureListener { e ->
        ErrorObservable.changeFrom("sendReview")
        ErrorObservable.changeError("Falha ao salvar avaliação.")
        Log.w(TAG, "Error adding document", e)
      }
}
