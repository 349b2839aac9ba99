// Stand-in for DocumentReference of Firebase Firestore (not served by the registry): one document
// of the in-process database, by collection and id: get, set and update (each write then runs
// the backend's triggers, BackendTriggers).
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collectionPath: String,
    val id: String,
) {
    /** The document as it is now; a snapshot that does not exist when there is none. */
    fun get(): Task<DocumentSnapshot> = completedTask {
        val data = firestore.withDocuments(collectionPath) { documents -> documents[id]?.let { Values.copyMap(it) } }
        DocumentSnapshot(id, data)
    }

    /** Replaces the whole document with [data], a map of fields (FieldValue markers resolved against nothing). */
    fun set(data: Any): Task<Void> = voidTask { write(data) }

    /**
     * Changes the named fields of an existing document, given as field, value, field, value...
     * A field may be a dotted path ("a.b" is field b of map a); a value may be a FieldValue.
     * Fails when the document does not exist.
     */
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> = voidTask {
        require(moreFieldsAndValues.size % 2 == 0) { "Missing value in call to update(). There must be an even number of arguments that alternate between field names and values" }
        val changes = ArrayList<Pair<String, Any?>>()
        changes.add(field to value)
        for (i in moreFieldsAndValues.indices step 2) {
            val name = moreFieldsAndValues[i] as? String
                ?: throw IllegalArgumentException("Expected field name at argument position ${i + 3} of update(), but got ${moreFieldsAndValues[i]}")
            changes.add(name to moreFieldsAndValues[i + 1])
        }
        change(changes)
    }

    /** The same, with the changes as a map from (dotted) field path to value. */
    fun update(data: Map<String, Any?>): Task<Void> = voidTask { change(data.toList()) }

    internal fun write(data: Any) {
        val fields = data as? Map<*, *> ?: throw IllegalArgumentException("The stand-in stores maps of fields only, not ${data.javaClass.name}")
        @Suppress("UNCHECKED_CAST")
        val document = Values.resolve(null, fields) as HashMap<String, Any?>
        firestore.withDocuments(collectionPath) { documents ->
            documents[id] = document
            BackendTriggers.afterWrite(firestore, collectionPath, id)
        }
    }

    private fun change(changes: List<Pair<String, Any?>>) {
        firestore.withDocuments(collectionPath) { documents ->
            val current = documents[id] ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $collectionPath/$id")
            // The changes are made on a copy, so a failing one leaves the document as it was.
            val updated = Values.copyMap(current)
            for ((path, value) in changes) Values.set(updated, path, value)
            documents[id] = updated
            BackendTriggers.afterWrite(firestore, collectionPath, id)
        }
    }

    override fun toString(): String = "DocumentReference($collectionPath/$id)"
}
