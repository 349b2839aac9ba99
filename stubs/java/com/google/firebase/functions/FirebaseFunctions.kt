// Stand-in for Firebase Functions (com.google.firebase:firebase-functions, not served by the
// registry): the app's callable cloud functions, answered in-process. Only the members the app
// calls; the one function it calls, "search-listPlacesCall", is computed in PlacesSearch.kt from
// the Firestore stand-in's documents.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseException

class FirebaseFunctions private constructor() {

    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val shared by lazy { FirebaseFunctions() }

        /** The functions known by name, each answering the data a call sends. */
        private val callables: Map<String, (Any?) -> Any?> = mapOf(
            PlacesSearch.NAME to PlacesSearch::listPlaces,
        )

        @JvmStatic
        fun getInstance(): FirebaseFunctions = shared

        internal fun run(name: String, data: Any?): Any? {
            val callable = callables[name] ?: throw FirebaseFunctionsException("NOT_FOUND: no callable function named $name")
            return callable(data)
        }
    }
}

/** A callable function by name. */
class HttpsCallableReference internal constructor(private val name: String) {

    /**
     * Runs the function with [data] and answers a Task completed before this returns (its
     * listeners then run on the main thread). An unknown name, or a function that throws, fails it.
     */
    fun call(data: Any?): Task<HttpsCallableResult> {
        val source = TaskCompletionSource<HttpsCallableResult>()
        try {
            source.setResult(HttpsCallableResult(FirebaseFunctions.run(name, data)))
        } catch (e: Exception) {
            source.setException(if (e is FirebaseFunctionsException) e else FirebaseFunctionsException("INTERNAL: ${e.message ?: e}", e))
        }
        return source.task
    }
}

/** What a function answered. */
class HttpsCallableResult internal constructor(val data: Any?)

/** The failure of a call. */
class FirebaseFunctionsException : FirebaseException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
