// Stand-in for PhoneAuthOptions of Firebase Authentication (com.google.firebase:firebase-auth), a
// sign-in service: a plain stand-in. Only the builder calls the app makes.
package com.google.firebase.auth

import android.app.Activity
import java.util.concurrent.TimeUnit

/** What PhoneAuthProvider.verifyPhoneNumber needs: the number, its timeout and the callbacks. */
class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val timeoutMillis: Long,
    internal val activity: Activity?,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks
) {

    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var timeoutMillis = TimeUnit.SECONDS.toMillis(60)
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String): Builder = apply { this.phoneNumber = phoneNumber }

        fun setTimeout(timeout: Long, unit: TimeUnit): Builder =
            apply { timeoutMillis = unit.toMillis(timeout) }

        fun setActivity(activity: Activity): Builder = apply { this.activity = activity }

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks): Builder =
            apply { this.callbacks = callbacks }

        /** Throws IllegalStateException when the phone number or the callbacks are missing. */
        fun build(): PhoneAuthOptions = PhoneAuthOptions(
            auth,
            checkNotNull(phoneNumber) { "You must specify a phone number" },
            timeoutMillis,
            activity,
            checkNotNull(callbacks) { "You must specify callbacks on your PhoneAuthOptions" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}
