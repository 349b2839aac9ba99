/*
 * Coordinates the signed-in user's profile. It checks login state at start-up, loads, creates and
 * updates the user's Firestore record, uploads a profile picture, follows and unfollows doctors,
 * and handles sign-out and password changes. Repository calls are given this view model, and its
 * callback methods and change* setters behind the three message LiveData are what they can reach
 * back through. The current user lives in UserObservable, which checkUserCallback reads to choose
 * the next screen. Navigation goes through the optional NavigationHelper.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.repository.FirebaseAuthRepository
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository
import br.com.brirebex.maissaude.repository.FirebaseStorageRepository
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.MainActivity

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser

import kotlinx.coroutines.launch

private const val TAG = "UserViewModel"

/**
 * A null helper turns every navigateTo call here into a no-op, so the instance can still load and
 * save data.
 */
class UserViewModel(private val navigationHelper: NavigationHelper?) : ViewModel() {

    private val firebaseAuthRepository: FirebaseAuthRepository = App.firebaseAuth
    private val firebaseFirestoreRepository: FirebaseFirestoreRepository = App.firebaseFirestore

    /**
     * Each of the three message LiveData is created on first access and changed only through its
     * change* setter.
     */
    private val _newSuccessMessage by lazy { MutableLiveData<String>() }
    val newSuccessMessage: LiveData<String>
        get() = _newSuccessMessage

    private val _newFailureMessage by lazy { MutableLiveData<String>() }
    val newFailureMessage: LiveData<String>
        get() = _newFailureMessage

    private val _newSource by lazy { MutableLiveData<String>() }
    val newSource: LiveData<String>
        get() = _newSource

    // Checa se o usuário está logado ou não
    fun checkUser(context: Context) {
        viewModelScope.launch {
            // Only a true result leads to the Firestore lookup. False goes straight to
            // MainActivity with the navigateTo flag set.
            val isLogged = firebaseAuthRepository.checkUser(context)
            Log.i(TAG, "checkUser: retornou $isLogged")

            if (isLogged) {
                Log.i(TAG, "checkUser: logado com sucesso")

                val uid = App.auth.currentUser!!.uid

                // isFromSplash is true here because this is the start-up path.
                getFindUser(uid, true)

            } else {
                navigationHelper?.navigateTo(MainActivity::class.java, true)
            }
        }

    }

    /**
     * Picks the next screen from the user held in UserObservable. With no user, the splash path
     * opens MainActivity, and any other path publishes a login error tagged
     * loginWithEmailAndPassword. A complete user goes to InitialActivity with the flag set, and an
     * incomplete one goes to CompleteAccountActivity.
     */
    fun checkUserCallback(isFromSplash: Boolean) {

        val user = getUser()

        if (user == null) {
            if (isFromSplash) {
                navigationHelper?.navigateTo(MainActivity::class.java)
            } else {
                ErrorObservable.changeError("Erro fazer login")
                ErrorObservable.changeFrom("loginWithEmailAndPassword")
            }
        } else {
            if (isUserComplete(user)) {
                navigationHelper?.navigateTo(InitialActivity::class.java, true)
            } else {
                navigationHelper?.navigateTo(CompleteAccountActivity::class.java)
            }
        }
    }

    /**
     * isFromSplash is true when called from checkUser and false when called from
     * createUserCallback.
     */
    fun getFindUser(id: String, isFromSplash: Boolean) {
        viewModelScope.launch {
            firebaseFirestoreRepository.findUser(id, this@UserViewModel, isFromSplash)
        }
    }

    fun signOut() {
        viewModelScope.launch {
            firebaseAuthRepository.signOut()
            // Runs only after the signOut call returns inside the same coroutine.
            navigationHelper?.navigateTo(MainActivity::class.java, true)
        }
    }

    private fun getUser(): User? {
        return UserObservable.changedUser.value
    }

    /**
     * cpf and profile image are not required. For example, a user with name, email, gender and
     * birth date but a null phone counts as incomplete.
     */
    private fun isUserComplete(user: User): Boolean =
        user.name != null && user.email != null && user.gender != null && user.birthDate != null && user.phone != null

    fun updateUserCredentials(
        photoUri: Uri?,
        id: String,
        fullName: String?,
        gender: String?,
        cpf: String?,
        birthDate: Timestamp?,
        email: String?,
        phone: String?,
        createdEnv: String?,
        createdType: String?,
        profileImageUrl: String?,
        redirect: Class<*>? = null
    ) {
        viewModelScope.launch {
            // With a photo, the upload path carries every field, so the picture and profile data
            // travel together. Without one, the fields go straight to Firestore.
            if (photoUri != null) {
                uploadUserPicture(
                    photoUri,
                    id,
                    fullName,
                    gender,
                    cpf,
                    birthDate,
                    email,
                    phone,
                    createdEnv,
                    createdType,
                    profileImageUrl,
                )
            } else {
                saveUserCredentials(
                    id,
                    fullName,
                    gender,
                    cpf,
                    birthDate,
                    email,
                    phone,
                    createdEnv,
                    createdType,
                    profileImageUrl,
                )
            }
        }
    }

    fun saveUserCredentials(
        id: String,
        fullName: String?,
        gender: String?,
        cpf: String?,
        birthDate: Timestamp?,
        email: String?,
        phone: String?,
        createdEnv: String?,
        createdType: String?,
        profileImageUrl: String?,
    ) {
        viewModelScope.launch {
            // The argument order differs from this method's parameters: createdEnv, createdType
            // and profileImageUrl come before email and phone.
            firebaseFirestoreRepository.updateUserCredentials(
                id,
                fullName,
                gender,
                cpf,
                birthDate,
                createdEnv,
                createdType,
                profileImageUrl,
                email,
                phone,
                this@UserViewModel
            )
        }
    }

    fun changeSuccessMessage(newSuccessMessage: String?) {
        _newSuccessMessage.value = newSuccessMessage
    }

    fun changeFailureMessage(newFailureMessage: String?) {
        _newFailureMessage.value = newFailureMessage
    }

    fun changeSource(newSource: String?) {
        _newSource.value = newSource
    }

    fun createUser(email: String?, phone: String?, createdEnv: String, createdType: String, id: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.createUser(
                email,
                phone,
                createdEnv,
                createdType,
                id,
                this@UserViewModel
            )
        }
    }

    fun uploadUserPicture(
        photoUri: Uri,
        id: String,
        fullName: String?,
        gender: String?,
        cpf: String?,
        birthDate: Timestamp?,
        email: String?,
        phone: String?,
        createdEnv: String?,
        createdType: String?,
        profileImageUrl: String?,
    ) {
        viewModelScope.launch {
            // A new storage repository is built for each upload, unlike the shared Firestore and
            // auth repositories taken from App.
            FirebaseStorageRepository().uploadPicture(
                photoUri,
                this@UserViewModel,
                id,
                fullName,
                gender,
                cpf,
                birthDate,
                email,
                phone,
                createdEnv,
                createdType,
                profileImageUrl
            )
        }
    }

    /**
     * Reloads the new user with isFromSplash false, the case where checkUserCallback reports a
     * login error on a missing user instead of opening MainActivity.
     */
    fun createUserCallback(id: String) {
        getFindUser(id, false)
    }

    /**
     * Updates Firestore first, then mirrors the change on the cached user in place. The id is
     * added only when the list exists and lacks it, so following twice adds no duplicate and a
     * null list stays null. The same object is then passed to UserObservable.changeUser, or null
     * when no user is cached.
     */
    fun followDoctor(doctorId: String, userId: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.followDoctor(doctorId, userId)
            val newUser = UserObservable.changedUser.value?.let {
                if (it.favoriteDoctorsIds?.contains(doctorId) == false) {
                    it.favoriteDoctorsIds?.add(doctorId)
                }
                it
            }

            UserObservable.changeUser(newUser)
        }
    }

    /**
     * Mirror of followDoctor. The id is removed only when the list holds it, so a list of a and b
     * with doctorId b leaves just a.
     */
    fun unFollowDoctor(doctorId: String, userId: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.unFollowDoctor(doctorId, userId)
            val newUser = UserObservable.changedUser.value?.let {
                if (it.favoriteDoctorsIds?.contains(doctorId) == true) {
                    it.favoriteDoctorsIds?.remove(doctorId)
                }
                it
            }

            UserObservable.changeUser(newUser)
        }
    }

    fun getFindGoogleUser(user: FirebaseUser?, isFromSplash: Boolean) {
        viewModelScope.launch {
            // The Google user must be non-null; the lookup receives the flag and this view model.
            firebaseFirestoreRepository.findGoogleUser(user!!, this@UserViewModel, isFromSplash)
        }
    }

    fun reAuthenticate(oldPassword: String, newPassword: String) {
        viewModelScope.launch {
            // Both passwords go to the repository together with this view model, which offers the
            // message setters for reporting the outcome.
            firebaseAuthRepository.reAuthenticate(oldPassword, newPassword, this@UserViewModel)
        }
    }

    fun changePassword(newPassword: String) {
        viewModelScope.launch {
            // Unlike reAuthenticate, this passes no old password.
            firebaseAuthRepository.changePassword(newPassword, this@UserViewModel)
        }
    }

}
