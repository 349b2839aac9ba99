// Stand-in for the backend's functions (Cloud Functions triggers on Firestore, which run on the
// service, not in the app): the two that keep data the app reads in step with what it writes.
// The stand-in's DocumentReference calls them after each write (set, update, and add, which sets),
// still holding the database's lock, so the next read already sees their work.
package com.google.firebase.firestore

internal object BackendTriggers {

    fun afterWrite(db: FirebaseFirestore, collectionPath: String, id: String) = when (collectionPath) {
        "users" -> favoriteDoctors(db, id)
        "doctorsReviews" -> doctorRating(db, id)
        else -> Unit
    }

    /**
     * favoriteDoctors/<doctorId> = the professional's doctors fields plus users.<uid>: true, for
     * each id in users/<uid>.favoriteDoctorsIds (an id with no doctors document is skipped); <uid>
     * is taken out of the users map of the others. Other users' entries stay.
     */
    private fun favoriteDoctors(db: FirebaseFirestore, uid: String) {
        val ids = (db.withDocuments("users") { it[uid]?.get("favoriteDoctorsIds") } as? List<*>).orEmpty().filterIsInstance<String>()
        db.withDocuments("favoriteDoctors") { favorites ->
            for ((doctorId, favorite) in favorites) {
                val users = favorite["users"] as? Map<*, *> ?: continue
                if (doctorId !in ids && uid in users) favorite["users"] = Values.copyMap(users - uid)
            }
            for (doctorId in ids) {
                val doctor = db.withDocuments("doctors") { it[doctorId] } ?: continue
                val users = (favorites[doctorId]?.get("users") as? Map<*, *>).orEmpty() + (uid to true)
                favorites[doctorId] = Values.copyMap(doctor + ("users" to users))
            }
        }
    }

    /** The review's doctors/<doctorId> (if any): rating = mean of its active reviews, ratingCount = their count. */
    private fun doctorRating(db: FirebaseFirestore, reviewId: String) {
        val doctorId = db.withDocuments("doctorsReviews") { it[reviewId]?.get("doctorId") } as? String ?: return
        val ratings = db.withDocuments("doctorsReviews") { reviews ->
            reviews.values.filter { it["doctorId"] == doctorId && it["active"] == true }.mapNotNull { (it["rating"] as? Number)?.toDouble() }
        }
        db.withDocuments("doctors") { doctors ->
            val doctor = doctors[doctorId] ?: return@withDocuments
            doctor["ratingCount"] = ratings.size.toLong()
            if (ratings.isNotEmpty()) doctor["rating"] = ratings.average()
        }
    }
}
