/*
 * Drives account creation by email, phone and Google. Each public method launches a coroutine in
 * viewModelScope and delegates to the auth or Firestore repository, passing along the navigation
 * helper it was given. Email sign-up takes two steps: checkEmailCredential asks Firestore whether
 * the email is already used, and only the OnCheckUser callback moves on to signUpEmailCredential.
 * Phone sign-up is split into signUpPhoneCredential and verifyNumber, which passes the typed pin
 * on. Google sign-in is likewise split into signUpGoogle and signInGoogleCredential.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import android.app.Activity
import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.repository.FirebaseAuthRepository
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import kotlinx.coroutines.launch

class SignUpViewModel : ViewModel() {
    private val firebaseAuthRepository: FirebaseAuthRepository = App.firebaseAuth
    private val firebaseFirestoreRepository: FirebaseFirestoreRepository = App.firebaseFirestore

    companion object {
        private var instance: SignUpViewModel? = null

        /**
         * Returns the same instance on every call after the first, which creates it.
         */
        fun getInstance(): SignUpViewModel {
            if (instance == null) {
                instance = SignUpViewModel()
            }
            return instance!!
        }
    }

    /**
     * Callback given to the Firestore email lookup. isFound true means the email is already taken.
     */
    interface OnCheckUser {
        fun onComplete(isFound: Boolean)
    }

    fun checkEmailCredential(email: String, password: String, navigationHelper: NavigationHelper) {
        viewModelScope.launch {
            firebaseFirestoreRepository.findUserByEmail(email, object : OnCheckUser {
                override fun onComplete(isFound: Boolean) {
                    // Only an unused email goes on to account creation. A taken one publishes an
                    // error on ErrorObservable and tags it with signUpEmailCredential as its
                    // origin.
                    if (!isFound) {
                        // Launches its own coroutine, so sign-up runs separately from the lookup
                        // coroutine that called back.
                        signUpEmailCredential(email, password,  navigationHelper)
                    } else {
                        ErrorObservable.changeError("Email já cadastrado")
                        ErrorObservable.changeFrom("signUpEmailCredential")
                    }
                }

            })
        }
    }

    fun signUpEmailCredential(email: String, password: String, navigationHelper: NavigationHelper) {
        viewModelScope.launch {
            firebaseAuthRepository.signUpEmailCredential(email, password, navigationHelper)
        }
    }


    fun signUpPhoneCredential(
        phone: String,
        activity: Activity,
        navigationHelper: NavigationHelper,
    ) {
        viewModelScope.launch {
            firebaseAuthRepository.signUpWithPhone(phone, activity, navigationHelper)
        }

    }


    fun verifyNumber(pinResults: String, navigationHelper: NavigationHelper) {
        viewModelScope.launch {
            firebaseAuthRepository.verifyPhoneNumber(pinResults, navigationHelper)
        }
    }


    /**
     * Separate from signInGoogleCredential, which takes the chosen GoogleSignInAccount and the
     * navigation helper.
     */
    fun signUpGoogle(context: Context) {
        viewModelScope.launch {
            firebaseAuthRepository.signInGoogle(context)
        }
    }

    fun signInGoogleCredential(
        account: GoogleSignInAccount,
        navigationHelper: NavigationHelper,
    ) {
        viewModelScope.launch {
            firebaseAuthRepository.signInGoogleCredential(account, navigationHelper)
        }
    }

}
