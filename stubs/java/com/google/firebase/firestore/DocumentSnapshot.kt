// Stand-in for DocumentSnapshot and QueryDocumentSnapshot of Firebase Firestore (not served by the
// registry): a copy of one document of the in-process database as it was when read.
package com.google.firebase.firestore

/** A document read by id; [data] is null and [toObject] answers null when there is no such document. */
open class DocumentSnapshot internal constructor(
    val id: String,
    private val fields: HashMap<String, Any?>?,
) {
    fun exists(): Boolean = fields != null

    /** The fields as a new HashMap (nested maps HashMaps, lists ArrayLists), or null for a missing document. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>?
        get() = fields?.let { Values.copyMap(it) as HashMap<String, Any> }

    /** The document mapped onto [valueType] (see the stand-in's ObjectMapper), or null for a missing one. */
    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { ObjectMapper.toObject(it, valueType) }

    override fun toString(): String = "DocumentSnapshot(id=$id, data=$fields)"
}

/** A document a query found: it always exists, so [toObject] never answers null. */
class QueryDocumentSnapshot internal constructor(id: String, fields: HashMap<String, Any?>) :
    DocumentSnapshot(id, fields) {

    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}
