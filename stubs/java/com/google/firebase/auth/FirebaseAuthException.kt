// Stand-in for the exceptions of Firebase Authentication (com.google.firebase:firebase-auth), a
// sign-in service: a plain stand-in, as the registry does not serve that library. Only the classes
// the app names, plus the base class; each carries an error code and Firebase's English message.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

/** A failed sign-in service call: errorCode is the "ERROR_..." code, message the English text. */
open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** A malformed or wrong credential: bad e-mail format, wrong password, wrong SMS code. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** No account answers to the identifier given, or it is not the signed-in one. */
open class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** The identifier (e-mail) already belongs to another account. */
open class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)
