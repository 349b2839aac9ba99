// Stand-in for FirebaseStorage of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// a file store: a plain stand-in, as the registry does not serve that library. Objects are files in
// a local folder: the system property "firebase.storage.dir", else <java.io.tmpdir>/firebase-storage.
package com.google.firebase.storage

import java.io.File

/** The store, reached through Firebase.storage (package com.google.firebase.storage.ktx). */
class FirebaseStorage private constructor() {

    /** The root of the store; child(path) names an object under it. */
    val reference: StorageReference
        get() = StorageReference(this, "")

    /** Where the object at path is kept, read from the setting at each call. */
    internal fun fileFor(path: String): File {
        val dir = System.getProperty(DIR_PROPERTY)
            ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path
        return File(dir, path)
    }

    internal companion object {
        const val DIR_PROPERTY = "firebase.storage.dir"
        val instance = FirebaseStorage()
    }
}
