// Stand-in for FirebaseAuth of Firebase Authentication (com.google.firebase:firebase-auth), a
// sign-in service: a plain stand-in, as the registry does not serve that library. Accounts live in
// this process's memory only (one instance, getInstance()); e-mail and password, phone number with
// an SMS code written to the log, and Google ID token. Every call completes its Task before it
// returns; the real Task runs listeners added without an executor on the main thread. Failures
// carry Firebase's English messages, which the app compares.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom

class FirebaseAuth private constructor() {

    /** One account: found by e-mail, phone number or Google ID token, whichever made it. */
    internal class Account(
        val uid: String,
        val email: String?,
        val phoneNumber: String?,
        @Volatile var password: String?
    )

    private class SmsVerification(val phoneNumber: String, val code: String, val expiresAt: Long)

    private val lock = Any()
    private val byEmail = HashMap<String, Account>()
    private val byPhone = HashMap<String, Account>()
    private val byGoogleToken = HashMap<String, Account>()
    private val verifications = HashMap<String, SmsVerification>()

    @Volatile
    private var signedIn: Account? = null

    @Volatile
    private var languageCode: String? = null

    /** The account signed in, or null after signOut or before any sign-in. */
    val currentUser: FirebaseUser?
        get() = signedIn?.let { FirebaseUser(this, it) }

    /** Language of the (logged) messages "sent" to users. */
    fun setLanguageCode(languageCode: String) {
        this.languageCode = languageCode
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        answer {
            val key = emailKey(email)
            synchronized(lock) {
                if (byEmail.containsKey(key)) {
                    throw FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", EMAIL_IN_USE)
                }
                checkPasswordStrength(password)
                Account(newId(UID_LENGTH), key, null, password).also { byEmail[key] = it }
            }
        }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    /** Signs in with an e-mail, phone or Google credential; phone and Google make new accounts. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        answer { accountFor(credential, create = true) }

    /** Fails with FirebaseAuthInvalidUserException when no account has this e-mail. */
    fun sendPasswordResetEmail(email: String): Task<Void> {
        return try {
            val key = emailKey(email)
            synchronized(lock) { byEmail[key] } ?: throw userNotFound()
            // No e-mail is sent and the password stays as it was, unlike Firebase, which e-mails
            // the account a reset link; here the request is only written to the log.
            Log.i(TAG, "Password reset e-mail for $key (language $languageCode)")
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    fun signOut() {
        signedIn = null
    }

    internal fun reauthenticate(account: Account, credential: AuthCredential): Task<Void> {
        return try {
            if (accountFor(credential, create = false) !== account) {
                throw FirebaseAuthInvalidUserException(
                    "ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user."
                )
            }
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    internal fun updatePassword(account: Account, password: String): Task<Void> {
        return try {
            checkPasswordStrength(password)
            // There is no check on how recently the user signed in, unlike Firebase, which fails
            // with FirebaseAuthRecentLoginRequiredException when that sign-in is too old.
            synchronized(lock) { account.password = password }
            Tasks.forResult<Void>(null)
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    /** PhoneAuthProvider.verifyPhoneNumber: logs a fresh code and posts onCodeSent. */
    internal fun sendSmsCode(options: PhoneAuthOptions) {
        val main = Handler(Looper.getMainLooper())
        val phone = options.phoneNumber
        if (!PHONE_FORMAT.matches(phone)) {
            val e = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", INVALID_PHONE)
            main.post { options.callbacks.onVerificationFailed(e) }
            return
        }
        val code = String.format("%06d", random.nextInt(1_000_000))
        val verificationId = newId(VERIFICATION_ID_LENGTH)
        synchronized(lock) {
            verifications[verificationId] =
                SmsVerification(phone, code, System.currentTimeMillis() + options.timeoutMillis)
        }
        Log.i(TAG, "SMS code for $phone: $code")
        // onVerificationCompleted is never called, unlike Firebase, which calls it when the code
        // is retrieved automatically or the number is verified instantly; the activity in the
        // options goes unused.
        main.post {
            options.callbacks.onCodeSent(verificationId, PhoneAuthProvider.ForceResendingToken())
        }
    }

    /** Runs signIn; its account becomes currentUser, its failure fails the Task. */
    private fun answer(signIn: () -> Account): Task<AuthResult> {
        return try {
            val account = signIn()
            signedIn = account
            Tasks.forResult<AuthResult>(SignedInResult(FirebaseUser(this, account)))
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    /** The account credential stands for; throws FirebaseAuthException when it proves nothing. */
    private fun accountFor(credential: AuthCredential, create: Boolean): Account =
        when (credential) {
            is EmailAuthCredential -> {
                val account = synchronized(lock) { byEmail[emailKey(credential.email)] }
                    ?: throw userNotFound()
                if (account.password == null || account.password != credential.password) {
                    throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", WRONG_PASSWORD)
                }
                account
            }
            is GoogleAuthCredential -> {
                val token = credential.idToken
                if (token.isNullOrBlank()) {
                    throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", BAD_CREDENTIAL)
                }
                synchronized(lock) {
                    // Any non-blank token is accepted, unlike Firebase, which has the token
                    // verified before it signs anyone in.
                    byGoogleToken[token]
                        ?: if (create) {
                            Account(newId(UID_LENGTH), null, null, null).also { byGoogleToken[token] = it }
                        } else {
                            throw userNotFound()
                        }
                }
            }
            is PhoneAuthCredential -> synchronized(lock) {
                val sent = verifications[credential.verificationId]
                    ?: throw FirebaseAuthInvalidCredentialsException(
                        "ERROR_INVALID_VERIFICATION_ID",
                        "The verification ID used to create the phone auth credential is invalid."
                    )
                if (sent.code != credential.smsCode) {
                    throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", WRONG_CODE)
                }
                verifications.remove(credential.verificationId)
                // The options' timeout sets when the code expires, unlike Firebase, where it
                // bounds only the wait for automatic SMS retrieval.
                if (System.currentTimeMillis() > sent.expiresAt) {
                    throw FirebaseAuthException(
                        "ERROR_SESSION_EXPIRED",
                        "The sms code has expired. Please re-send the verification code to try again."
                    )
                }
                byPhone[sent.phoneNumber]
                    ?: if (create) {
                        Account(newId(UID_LENGTH), null, sent.phoneNumber, null)
                            .also { byPhone[sent.phoneNumber] = it }
                    } else {
                        throw userNotFound()
                    }
            }
            else -> throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", BAD_CREDENTIAL)
        }

    /** The e-mail as accounts are kept (lower case); throws when it is badly formatted. */
    private fun emailKey(email: String): String {
        if (!EMAIL_FORMAT.matches(email)) {
            throw FirebaseAuthInvalidCredentialsException(
                "ERROR_INVALID_EMAIL",
                "The email address is badly formatted."
            )
        }
        return email.lowercase()
    }

    private fun checkPasswordStrength(password: String) {
        if (password.length < MIN_PASSWORD_LENGTH) {
            throw FirebaseAuthException(
                "ERROR_WEAK_PASSWORD",
                "The given password is invalid. [ Password should be at least 6 characters ]"
            )
        }
    }

    private fun userNotFound() = FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND)

    private fun newId(length: Int): String =
        String(CharArray(length) { ID_CHARACTERS[random.nextInt(ID_CHARACTERS.length)] })

    companion object {
        private const val TAG = "FirebaseAuthStandIn"
        private const val UID_LENGTH = 28
        private const val VERIFICATION_ID_LENGTH = 40
        private const val MIN_PASSWORD_LENGTH = 6
        private const val ID_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        private const val USER_NOT_FOUND =
            "There is no user record corresponding to this identifier. The user may have been deleted."
        private const val WRONG_PASSWORD = "The password is invalid or the user does not have a password."
        private const val EMAIL_IN_USE = "The email address is already in use by another account."
        private const val WRONG_CODE =
            "The sms verification code used to create the phone auth credential is invalid. Please " +
                "resend the verification code sms and be sure to use the verification code provided by the user."
        private const val BAD_CREDENTIAL = "The supplied auth credential is malformed or has expired."
        private const val INVALID_PHONE =
            "The format of the phone number provided is incorrect. Please enter the phone number in a " +
                "format that can be parsed into E.164 format. E.164 phone numbers are written in the " +
                "format [+][country code][subscriber number including area code]."

        private val EMAIL_FORMAT = Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")
        private val PHONE_FORMAT = Regex("\\+[1-9][0-9]{7,14}")
        private val random = SecureRandom()
        private val instance = FirebaseAuth()

        // No FirebaseApp has to be set up first, unlike Firebase, whose getInstance throws
        // IllegalStateException when the default app is not initialized.
        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
