/*
 * Wraps FirebaseAuth for email, phone and Google sign-in, email sign-up, sign-out, password change
 * and password reset. Each suspend method only starts a request and attaches Task listeners inside
 * withContext(Dispatchers.IO), then returns before the request finishes. Results leave through
 * UserViewModel, LoginViewModel or the shared ErrorObservable rather than return values; checkUser
 * is the one method that returns a result. Phone sign-in takes two steps: signUpWithPhone stores
 * the NavigationHelper, and the onCodeSent callback stores the verification id that
 * verifyPhoneNumber later needs, so both must run on the same instance in that order. Successful
 * sign-ins pass the Firebase uid or user to UserViewModel, which loads or creates the Firestore
 * profile.
 */
package br.com.brirebex.maissaude.repository

import android.app.Activity
import android.content.Context
import android.util.Log
import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.PhoneObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.VerifyNumberActivity
import br.com.brirebex.maissaude.ui.viewmodel.LoginViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirebaseAuthRepository"

class FirebaseAuthRepository {

    /**
     * Read from App.auth when the repository is constructed; every call in this class goes through
     * this instance.
     */
    val firebaseAuth: FirebaseAuth = App.auth

    /**
     * Set by signUpWithPhone and read by onCodeSent; because it is lateinit, onCodeSent firing on
     * an instance where signUpWithPhone never ran would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var navigationHelper: NavigationHelper

    /**
     * Filled by onCodeSent and read by verifyPhoneNumber, so a code can only be checked after an
     * SMS was sent through this same instance.
     */
    private lateinit var storedVerificationId: String

    /**
     * Token from onCodeSent that Firebase accepts when forcing a new SMS for the same number.
     */
    private lateinit var resendToken: ForceResendingToken


    init {
        // Firebase sends its SMS codes and auth emails, such as password reset, in Brazilian
        // Portuguese from here on.
        firebaseAuth.setLanguageCode("pt-br")
    }


    /**
     * Bound to every phone verification started by signUpWithPhone. Failures go to ErrorObservable
     * under the source onVerificationFailed, and a sent code opens the code-entry screen.
     */
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Automatic or instant verification is only logged; sign-in still depends on the code the
        // user types, which reaches verifyPhoneNumber.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            Log.d(TAG, "onVerificationCompleted:$credential")
        }

        override fun onVerificationFailed(e: FirebaseException) {
            Log.w(TAG, "onVerificationFailed", e)

            // A malformed number or credential gives an invalid-credentials message, a quota error
            // gives a wait message, and anything else gives a generic message; each branch tags
            // the source onVerificationFailed.
            if (e is FirebaseAuthInvalidCredentialsException) {
                ErrorObservable.changeError("Credenciais Inválidas, verifique o código e celular informados ")
                ErrorObservable.changeFrom("onVerificationFailed")
            } else if (e is FirebaseTooManyRequestsException) {
                ErrorObservable.changeError("Muitas requisições foram feitas por este telefone, aguarde")
                ErrorObservable.changeFrom("onVerificationFailed")
            } else {
                ErrorObservable.changeError("Erro inesperado")
                ErrorObservable.changeFrom("onVerificationFailed")
            }
        }

        override fun onCodeSent(
            verificationId: String,
            token: ForceResendingToken
        ) {
            Log.d(TAG, "onCodeSent:$verificationId")
            // The id is stored before navigating because the code typed on the next screen is
            // checked against it in verifyPhoneNumber.
            storedVerificationId = verificationId
            resendToken = token
            navigationHelper.navigateTo(VerifyNumberActivity::class.java)
        }
    }

    //Email Login-------------------------------------------------------------------------------------------------------------

    /**
     * Requisição login email and password.
     *
     * @param email    the email
     * @param password the password
     * @param navigationHelper the navigation helper
     */
    suspend fun loginWithEmailAndPassword(email: String, password: String, navigationHelper: NavigationHelper) {
        // withContext only covers starting the request; the coroutine resumes at once and the
        // result is handled later in the listener, which Play services runs on the main thread,
        // where LiveData setValue is allowed.
        withContext(Dispatchers.IO) {
            firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener { currentUserTask ->
                Log.i(TAG, "login: ${currentUserTask.isSuccessful}")
                // After a successful sign-in currentUser is set, which the !! relies on; the
                // Firestore profile is then looked up by that uid.
                if (currentUserTask.isSuccessful) {
                    val userViewModel = UserViewModel(navigationHelper)
                    userViewModel.getFindUser(firebaseAuth.currentUser!!.uid, false)
                } else {
                    // Failures are matched on Firebase's exact English message text; any other
                    // text, or a null exception, falls through to the generic login error.
                    if (currentUserTask.exception?.message ==
                        "There is no user record corresponding to this identifier. The user may have been deleted.") {
                        ErrorObservable.changeError("Nenhum usuário cadastrado com este email")

                    } else if (currentUserTask.exception?.message ==
                        "The password is invalid or the user does not have a password.") {
                        ErrorObservable.changeError("Senha inválida")
                    } else {
                        ErrorObservable.changeError("Erro no login")
                    }
                    // All three branches share this source tag, set after the message.
                    ErrorObservable.changeFrom("loginWithEmailAndPassword")
                    Log.i(TAG, "loginWithEmailAndPassword: ${currentUserTask.exception?.message}")
                }
            }
        }
    }


    /**
     * Requisição de cadastro com número de celular
     *
     * @param phone the phone
     * @param activity the current activity
     * @param navigationHelper the current navigation helper
     */
    fun signUpWithPhone(phone: String, activity: Activity, navigationHelper: NavigationHelper) {
        // Kept for onCodeSent, which navigates only once the SMS has actually been sent.
        this.navigationHelper = navigationHelper
        // Firebase waits up to 120 seconds to retrieve the SMS automatically, and the activity
        // binds the callbacks to its lifecycle.
        val options = PhoneAuthOptions.newBuilder(firebaseAuth)
            .setPhoneNumber(phone)       // Phone number to verify
            .setTimeout(120L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(activity)                 // Activity (for callback binding)
            .setCallbacks(callbacks)          // OnVerificationStateChangedCallbacks
            .build()
        // Returns at once; progress and results arrive only through callbacks.
        PhoneAuthProvider.verifyPhoneNumber(options)
    }


    /**
     * Task de validação do número
     *
     * @param code  the sent code
     */
    suspend fun verifyPhoneNumber(code: String, navigationHelper: NavigationHelper) {
            // Pairs the typed code with the id saved by onCodeSent; with no earlier onCodeSent on
            // this instance the lateinit read throws before any network call.
            val credential = PhoneAuthProvider.getCredential(storedVerificationId, code)
            signInWithPhoneAuthCredential(
                credential,
                navigationHelper
            )
    }

    /**
     * Método que compara o código obtido na validação do número
     *
     * @param credential the credential
     */
    private suspend fun signInWithPhoneAuthCredential(
        credential: PhoneAuthCredential,
        navigationHelper: NavigationHelper
    ) {
        withContext(Dispatchers.IO) {
            // Read once before sign-in: true means a new phone sign-up, false means login. It must
            // already be set, because the listener unwraps it with !!.
            val phoneSignUp = PhoneObservable.phoneSignUp.value
            // Created up front so the listener can use it for either branch.
            val userViewModel = UserViewModel(navigationHelper)

            firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener { task: Task<AuthResult> ->
                    if (task.isSuccessful) {
                        val user = task.result?.user
                        if (phoneSignUp!!) {
                            // New profile: no email, the verified phone number, environment
                            // android, creation type p, keyed by the Firebase uid.
                            userViewModel.createUser(null, user?.phoneNumber, "android", "p", user!!.uid)
                        } else {
                            userViewModel.getFindUser(user?.uid!!, false)
                        }
                    } else {
                        // Sign in failed, display a message and update the UI
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        // Only an invalid or expired code is reported to the UI; other failures
                        // are logged and leave the screen as it is.
                        if (task.exception is FirebaseAuthInvalidCredentialsException) {
                            ErrorObservable.changeError("Codigo de verificação inválido")
                            ErrorObservable.changeFrom("signInWithPhoneAuthCredential")
                            Log.i(TAG, "signInWithPhoneAuthCredential: invalid verification token")
                        }
                    }
                }
        }
    }


    //Email Register-------------------------------------------------------------------------------------------------------------

    /**
     * Requisição de cadastro com email
     *
     * @param email    the email
     * @param password the password
     * @param navigationHelper the navigation helper
     */
    suspend fun signUpEmailCredential(email: String, password: String, navigationHelper: NavigationHelper) {
        // Same listener pattern as loginWithEmailAndPassword: the coroutine returns before the
        // account exists.
        withContext(Dispatchers.IO) {
            firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener { createUserTask ->
                if (createUserTask.isSuccessful) {
                    val userViewModel = UserViewModel(navigationHelper)
                    // On success the Firestore profile is created with the email, no phone,
                    // environment android and creation type e, keyed by the new uid.
                    userViewModel.createUser(email, null, "android", "e", firebaseAuth.currentUser!!.uid)
                } else {
                    // An email already in use is recognised by Firebase's exact English message;
                    // every other failure gets a generic sign-up error, both tagged
                    // signUpEmailCredential.
                    if (createUserTask.exception?.message == "The email address is already in use by another account.") {
                        ErrorObservable.changeError("Email já cadastrado")
                    } else {
                        ErrorObservable.changeError("Erro ao cadastrar email")
                    }
                    ErrorObservable.changeFrom("signUpEmailCredential")
                    Log.i(TAG, "signUpEmailCredential: ${createUserTask.exception?.message}")
                }
            }
        }
    }

    //Google-Login---------------------------------------------------------------------------------------------------------------
    fun signInGoogle(context: Context) {
        // An ID token is requested for the web client id from resources, together with the email
        // scope, so signInGoogleCredential can later build a Firebase credential from
        // account.idToken.
        val defaultWebClientId2 = context.getString(R.string.default_web_client_id_2)
        val googleSignInClient = GoogleSignIn.getClient(context, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(defaultWebClientId2).requestEmail().build())
        // The context must be an Activity, since the cast below fails otherwise; the picker's
        // result returns to that activity's onActivityResult under request code 123.
        val signInIntent = googleSignInClient.signInIntent
        (context as Activity).startActivityForResult(signInIntent, 123)
    }

    /**
     * Requisição sair da conta current.
     */
    fun signOut() {
        // The Firebase session is cleared first and then the shared user is set to null, so
        // UserObservable observers see no signed-in user.
        firebaseAuth.signOut()
        UserObservable.changeUser(null)
    }

    /**
     * Requisição verifica se usuário está conectado.
     */
    suspend fun checkUser(context: Context): Boolean {
        // Counts as signed in when either a Firebase user or a last signed-in Google account
        // exists; the result is false only when both are null.
        return withContext(Dispatchers.IO) {
            val user = App.auth.currentUser
            val account = GoogleSignIn.getLastSignedInAccount(context)
            if (user == null && account == null) {
                Log.i(TAG, "Sem usuario")

                return@withContext false
            }

            Log.i(TAG, "Usuario logado")
            return@withContext true
        }
    }

    /**
     * Requisição de cadastro com login Google
     *
     * @param account the Google account
     * @param navigationHelper the navigation helper
     */

    suspend fun signInGoogleCredential(account: GoogleSignInAccount, navigationHelper: NavigationHelper) {
        withContext(Dispatchers.IO) {
            // The credential is built from the Google ID token alone, with no access token; on
            // success the signed-in FirebaseUser goes to UserViewModel.getFindGoogleUser.
            val credential = GoogleAuthProvider.getCredential(account.idToken, null)

            firebaseAuth.signInWithCredential(credential).addOnCompleteListener { authResultTask ->
                if (authResultTask.isSuccessful) {
                    val currentUser = firebaseAuth.currentUser
                    val userViewModel = UserViewModel(navigationHelper)
                    userViewModel.getFindGoogleUser(currentUser, false)
                } else {
                    Log.w(TAG, "signInWithCredential:failure", authResultTask.exception)
                    // Unlike the other flows, the raw exception text becomes the shown message.
                    ErrorObservable.changeError(authResultTask.exception.toString())
                    ErrorObservable.changeFrom("signInGoogleCredential")
                }
            }
        }
    }

    /**
     * Requisição de reautenticação usuários por e-mail.
     *
     * @param oldPassword the old password
     * @param newPassword the new password
     */
    suspend fun reAuthenticate(oldPassword: String, newPassword: String, userViewModel: UserViewModel) {
        withContext(Dispatchers.IO) {
            // Firebase requires a recent sign-in before updatePassword, so this re-authenticates
            // with the current user's email and the old password, then chains to
            // userViewModel.changePassword on success.
            val email = UserObservable.changedUser.value?.email
            // Needs a loaded user with an email and a signed-in Firebase user; otherwise one of
            // the !! throws inside the coroutine.
            val credential = EmailAuthProvider.getCredential(email!!, oldPassword)
            val reauthenticateTask = firebaseAuth.currentUser!!.reauthenticate(credential)
            reauthenticateTask.addOnSuccessListener {
                userViewModel.changePassword(newPassword)
            }
            reauthenticateTask.addOnFailureListener { e ->
                Log.i(TAG, "reAuthenticate: ${e.message}")
                // A rejected old password is reported through UserViewModel under the source
                // reAuthenticate, not through ErrorObservable.
                userViewModel.changeSource("reAuthenticate")
                userViewModel.changeFailureMessage("Senha incorreta")
            }
        }
    }

    /**
     * Mudar senha do usuário.
     *
     * @param newPassword the new password
     */
    suspend fun changePassword(newPassword: String, userViewModel: UserViewModel) {
        withContext(Dispatchers.IO) {
            // Both outcomes, the success text included, go through the failure-message channel
            // under the source reAuthenticate, so a single observer of that source sees either
            // result.
            val updatePasswordTask = firebaseAuth.currentUser!!.updatePassword(newPassword)
            updatePasswordTask.addOnSuccessListener {
                userViewModel.changeSource("reAuthenticate")
                userViewModel.changeFailureMessage("Sucesso ao atualizar senha!")
            }
            updatePasswordTask.addOnFailureListener {
                userViewModel.changeSource("reAuthenticate")
                userViewModel.changeFailureMessage("Falha ao atualizar senha")
            }
        }
    }

    /**
    * reseta senha
    *
    * @param email the user email
    */
    suspend fun resetPassword(email: String) {
        withContext(Dispatchers.IO) {
            // On success LoginViewModel's status is set to true; on failure Firebase's message is
            // shown through ErrorObservable with the source resetPassword.
            firebaseAuth.sendPasswordResetEmail(email)
                .addOnSuccessListener {
                    LoginViewModel.getInstance().changeStatus(true)
                }
                .addOnFailureListener { e ->
                    ErrorObservable.changeError(e.message.toString())
                    ErrorObservable.changeFrom("resetPassword")
                }
        }
    }

    /**
     * Inside the class this TAG takes precedence over the file-level one of the same name; both
     * hold the same text.
     */
    companion object {
        private const val TAG = "FirebaseAuthRepository"
    }
}
