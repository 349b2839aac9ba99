// Stand-in for QuerySnapshot of Firebase Firestore (not served by the registry): the documents a
// query found, in the query's order.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(private val found: List<QueryDocumentSnapshot>) :
    Iterable<QueryDocumentSnapshot> {

    val documents: List<DocumentSnapshot>
        get() = ArrayList(found)

    val isEmpty: Boolean
        get() = found.isEmpty()

    fun size(): Int = found.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = found.iterator()

    override fun toString(): String = "QuerySnapshot(${found.map { it.id }})"
}
