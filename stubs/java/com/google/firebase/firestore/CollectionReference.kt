// Stand-in for CollectionReference of Firebase Firestore (not served by the registry): one
// collection of the in-process database, to query, to name a document of, or to add to.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class CollectionReference internal constructor(firestore: FirebaseFirestore, collectionPath: String) :
    Query(firestore, collectionPath) {

    fun document(documentPath: String): DocumentReference {
        require(documentPath.isNotEmpty() && !documentPath.contains('/')) {
            "Invalid document id ($documentPath): the stand-in takes one path segment"
        }
        return DocumentReference(firestore, collectionPath, documentPath)
    }

    /** Writes [data] (a map of fields) as a new document with a generated id. */
    fun add(data: Any): Task<DocumentReference> = completedTask {
        val reference = DocumentReference(firestore, collectionPath, FirebaseFirestore.newId())
        reference.write(data)
        reference
    }
}
