// Stand-in for PhoneAuthProvider of Firebase Authentication (com.google.firebase:firebase-auth), a
// sign-in service: a plain stand-in. No SMS leaves the device: verifyPhoneNumber writes a fresh
// 6-digit code to the log (tag "FirebaseAuthStandIn", "SMS code for <phone>: <code>") and then
// calls onCodeSent on the main thread.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class PhoneAuthProvider private constructor() {

    /** Answers verifyPhoneNumber. onCodeSent comes on the main thread, as do failures. */
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(e: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    /** Handed to onCodeSent; the stand-in keeps nothing in it. */
    class ForceResendingToken internal constructor()

    companion object {
        /**
         * "Sends" a code to options' phone number (which must be in E.164 form, "+" and digits),
         * valid until the options' timeout. A malformed number calls onVerificationFailed with
         * FirebaseAuthInvalidCredentialsException.
         */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            options.auth.sendSmsCode(options)
        }

        /** The credential that signs in only if code is the one sent under verificationId. */
        @JvmStatic
        fun getCredential(verificationId: String, code: String): PhoneAuthCredential =
            PhoneAuthCredential(verificationId, code)
    }
}
