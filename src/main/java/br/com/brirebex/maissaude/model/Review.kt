package br.com.brirebex.maissaude.model

import com.google.firebase.Timestamp

/**
 * One "doctorsReviews" document, with the fields sendReview stores. rating is a whole number of
 * stars, 1 to 5.
 */
data class Review(
    var active: Boolean? = false,
    var comment: String? = null,
    var dateOfReview: Timestamp? = null,
    var doctorId: String? = null,
    var type: String? = null,
    var name: String? = null,
    var profileImageUrl: String? = null,
    var rating: Int? = null,
    var userId: String? = null
)
