// Stand-in for the Kotlin extension of Cloud Storage for Firebase (firebase-storage-ktx), a file
// store: a plain stand-in. Firebase is the real object of firebase-common.
package com.google.firebase.storage.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage

/** The one in-process store (see FirebaseStorage for its folder). */
val Firebase.storage: FirebaseStorage
    get() = FirebaseStorage.instance
