// Stand-in for StorageException of Cloud Storage for Firebase (com.google.firebase:firebase-storage),
// a file store: a plain stand-in, as the registry does not serve that library.
package com.google.firebase.storage

import com.google.firebase.FirebaseException

/** A failed storage call; errorCode is one of the ERROR_ constants. */
class StorageException : FirebaseException {
    val errorCode: Int

    internal constructor(errorCode: Int, message: String) : super(message) {
        this.errorCode = errorCode
    }

    internal constructor(errorCode: Int, message: String, cause: Throwable) : super(message, cause) {
        this.errorCode = errorCode
    }

    companion object {
        const val ERROR_UNKNOWN = -13000
        const val ERROR_OBJECT_NOT_FOUND = -13010
    }
}
