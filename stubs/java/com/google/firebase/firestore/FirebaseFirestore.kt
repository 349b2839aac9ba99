// Stand-in for Firebase Firestore (com.google.firebase:firebase-firestore, not served by the
// registry): an in-process document database that keeps documents by collection path and id in
// memory, for as long as the process lives. Only the members the app calls.
package com.google.firebase.firestore

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.util.Random

/**
 * The database. There is one per process ([getInstance], or `Firebase.firestore`), shared by every
 * thread: each read or write holds the instance's lock, so calls from several Dispatchers.IO
 * threads see whole documents only.
 *
 * Every call completes its Task before returning; the real Task then runs listeners added without
 * an executor on the main thread. A call that fails fails its Task with a
 * [FirebaseFirestoreException].
 *
 * Starting data: if the system property [SEED_PROPERTY] names a JSON file, its documents are
 * loaded at first use, written as {"collection": {"docId": {fields...}}}. In that file a
 * Timestamp is written {"_seconds": N} (optionally with "_nanoseconds"), whole numbers are read as
 * Long and the others as Double. Without the property the database starts empty.
 */
class FirebaseFirestore private constructor() {

    private val lock = Any()

    /** Collection path ("users", or "a/b/c" for a nested one) -> document id -> fields. */
    private val collections = HashMap<String, LinkedHashMap<String, HashMap<String, Any?>>>()

    private var seedLoaded = false

    fun collection(collectionPath: String): CollectionReference {
        val segments = collectionPath.split('/')
        require(collectionPath.isNotEmpty() && segments.none { it.isEmpty() } && segments.size % 2 == 1) {
            "Invalid collection reference. Collection references must have an odd number of segments, but $collectionPath has ${segments.size}"
        }
        return CollectionReference(this, collectionPath)
    }

    /**
     * Empties the whole database, starting data included (it is not loaded again). This is how a
     * test starts from nothing: FirebaseFirestore.getInstance().clearPersistence(). On the real
     * service the call drops the device's local copy; here the local copy is all there is.
     */
    fun clearPersistence(): Task<Void> = voidTask {
        synchronized(lock) {
            collections.clear()
            seedLoaded = true
        }
    }

    // ---- storage, used by the references and queries of this package ----

    internal fun <T> withDocuments(collectionPath: String, block: (LinkedHashMap<String, HashMap<String, Any?>>) -> T): T =
        synchronized(lock) {
            loadSeedIfNeeded()
            block(collections.getOrPut(collectionPath) { LinkedHashMap() })
        }

    private fun loadSeedIfNeeded() {
        if (seedLoaded) return
        seedLoaded = true
        val path = System.getProperty(SEED_PROPERTY)
        if (path.isNullOrBlank()) return
        val root = File(path).reader(Charsets.UTF_8).use { JsonParser.parseReader(it) }.asJsonObject
        var count = 0
        for ((collectionPath, documents) in root.entrySet()) {
            val target = collections.getOrPut(collectionPath) { LinkedHashMap() }
            for ((id, fields) in documents.asJsonObject.entrySet()) {
                @Suppress("UNCHECKED_CAST")
                target[id] = fromJson(fields) as HashMap<String, Any?>
                count++
            }
        }
        Log.i(TAG, "Loaded $count documents from $path")
    }

    private fun fromJson(element: JsonElement): Any? = when {
        element.isJsonNull -> null
        element.isJsonArray -> ArrayList<Any?>().apply { element.asJsonArray.forEach { add(fromJson(it)) } }
        element.isJsonObject -> {
            val obj = element.asJsonObject
            val keys = obj.keySet()
            if (keys.contains("_seconds") && (keys - setOf("_seconds", "_nanoseconds")).isEmpty()) {
                Timestamp(obj["_seconds"].asLong, obj["_nanoseconds"]?.asInt ?: 0)
            } else {
                HashMap<String, Any?>().apply { obj.entrySet().forEach { (k, v) -> put(k, fromJson(v)) } }
            }
        }
        else -> {
            val primitive = element.asJsonPrimitive
            when {
                primitive.isBoolean -> primitive.asBoolean
                primitive.isNumber -> {
                    val text = primitive.asString
                    if (text.any { it == '.' || it == 'e' || it == 'E' }) primitive.asDouble else primitive.asLong
                }
                else -> primitive.asString
            }
        }
    }

    companion object {
        /** System property naming the JSON file of starting documents. */
        const val SEED_PROPERTY = "firestore.seed"

        private const val TAG = "FirestoreStandIn"
        private const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private val random = Random()

        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        /** A new document id: 20 random letters and digits, as the service makes them. */
        internal fun newId(): String = synchronized(random) {
            String(CharArray(20) { ID_CHARS[random.nextInt(ID_CHARS.length)] })
        }
    }
}

/** A Task already completed with what [block] answers, or failed with what it throws. */
internal fun <T> completedTask(block: () -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    try {
        source.setResult(block())
    } catch (e: Exception) {
        source.setException(if (e is FirebaseFirestoreException) e else FirebaseFirestoreException(e.message ?: e.toString(), e))
    }
    return source.task
}

internal fun voidTask(block: () -> Unit): Task<Void> {
    val source = TaskCompletionSource<Void>()
    try {
        block()
        source.setResult(null)
    } catch (e: Exception) {
        source.setException(if (e is FirebaseFirestoreException) e else FirebaseFirestoreException(e.message ?: e.toString(), e))
    }
    return source.task
}
