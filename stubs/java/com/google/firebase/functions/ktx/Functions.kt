// Stand-in for the Functions Kotlin extensions (com.google.firebase:firebase-functions-ktx, not
// served by the registry): Firebase.functions answers the in-process callable functions.
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

/** The process-wide functions, the same as FirebaseFunctions.getInstance(). */
val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()
