// Stand-in for the Firestore Kotlin extensions (com.google.firebase:firebase-firestore-ktx, not
// served by the registry): Firebase.firestore answers the in-process database of the stand-in.
package com.google.firebase.firestore.ktx

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

/** The process-wide database, the same as FirebaseFirestore.getInstance(). */
val Firebase.firestore: FirebaseFirestore
    get() = FirebaseFirestore.getInstance()
