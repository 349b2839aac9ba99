// Stand-in for FirebaseFirestoreException of Firebase Firestore (not served by the registry): the
// failure a Firestore Task carries. The app reads only its message.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

class FirebaseFirestoreException : FirebaseException {
    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, cause: Throwable) : super(detailMessage, cause)
}
