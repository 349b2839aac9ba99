// Stand-in for AuthResult of Firebase Authentication (com.google.firebase:firebase-auth), a sign-in
// service: a plain stand-in. Only the member the app reads.
package com.google.firebase.auth

/** What a successful sign-in answers: the account now signed in. */
interface AuthResult {
    val user: FirebaseUser?
}

internal class SignedInResult(override val user: FirebaseUser?) : AuthResult
