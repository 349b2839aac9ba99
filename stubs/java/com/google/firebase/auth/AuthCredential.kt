// Stand-in for the credentials of Firebase Authentication (com.google.firebase:firebase-auth), a
// sign-in service: a plain stand-in. AuthCredential and the providers the app asks for one:
// e-mail and password, Google ID token, and (in PhoneAuthProvider.kt) phone number with SMS code.
package com.google.firebase.auth

/** Something FirebaseAuth.signInWithCredential or FirebaseUser.reauthenticate checks. */
abstract class AuthCredential internal constructor()

internal class EmailAuthCredential(val email: String, val password: String) : AuthCredential() {
    override fun toString() = "EmailAuthCredential($email)"
}

internal class GoogleAuthCredential(val idToken: String?) : AuthCredential() {
    override fun toString() = "GoogleAuthCredential"
}

/** A credential from the code "sent" by PhoneAuthProvider.verifyPhoneNumber. */
class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    internal val smsCode: String
) : AuthCredential() {
    override fun toString() = "PhoneAuthCredential($verificationId)"
}

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential =
        EmailAuthCredential(email, password)
}

object GoogleAuthProvider {
    /**
     * The account is keyed by the ID token itself: the same token signs in the same account. The
     * token is not read, so the account has no e-mail. The access token is not used.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        GoogleAuthCredential(idToken)
}
