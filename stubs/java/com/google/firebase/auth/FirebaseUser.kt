// Stand-in for FirebaseUser of Firebase Authentication (com.google.firebase:firebase-auth), a
// sign-in service: a plain stand-in. Only the members the app calls, on an account kept in memory
// by FirebaseAuth.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

/** A signed-in account: its generated uid, and the e-mail or phone number it was made with. */
class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    private val account: FirebaseAuth.Account
) {
    val uid: String
        get() = account.uid

    val email: String?
        get() = account.email

    val phoneNumber: String?
        get() = account.phoneNumber

    /**
     * Succeeds when credential proves this account (for e-mail: its password); a wrong password
     * fails with FirebaseAuthInvalidCredentialsException.
     */
    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.reauthenticate(account, credential)

    /** Fails with FirebaseAuthException (ERROR_WEAK_PASSWORD) below 6 characters. */
    fun updatePassword(password: String): Task<Void> = auth.updatePassword(account, password)

    override fun toString() = "FirebaseUser($uid)"
}
