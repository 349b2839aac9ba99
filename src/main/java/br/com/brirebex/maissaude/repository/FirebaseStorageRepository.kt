/*
 * Uploads a profile photo to Firebase Storage in the IO dispatcher and then saves the user's
 * record again with the new download URL. The storage path comes from the user currently held in
 * UserObservable. A task chained onto the upload fetches the download URL. The completion listener
 * writes that URL into the observable user and passes it, with the other credential fields
 * unchanged, to UserViewModel.saveUserCredentials. Upload or URL failures are only logged.
 */
package br.com.brirebex.maissaude.repository

import android.net.Uri
import android.util.Log
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import com.google.firebase.Timestamp
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirebaseStorageRepo"

class FirebaseStorageRepository {
    private val storage = Firebase.storage

    suspend fun uploadPicture(photoUri: Uri, userViewModel: UserViewModel, id: String, fullName: String?, gender: String?, cpf: String?, birthDate: Timestamp?, email: String?, phone: String?, createdEnv: String?, createdType: String?, profileImageUrl: String?) {
        withContext(Dispatchers.IO){
            val user = UserObservable.changedUser.value

            val storageRef = storage.reference

            // For a user id "abc" the object is users/abc_profileImage.png, so each new upload
            // overwrites the same object.
            val imageRef = storageRef.child("users/${user?.id}_profileImage.png")

            val uploadTask = imageRef.putFile(photoUri)

            // Rethrowing the upload's exception fails the chained task, so the listener receives
            // the upload error and no download URL is requested.
            val urlTask = uploadTask.continueWithTask {task ->
                if(!task.isSuccessful){
                    task.exception?.let {
                        throw it
                    }
                }

                imageRef.downloadUrl
            }

            urlTask.addOnCompleteListener {
                if(it.isSuccessful){
                    Log.i(TAG, "uploadPicture: ${it.result}")
                    user?.profileImageUrl = it.result.toString()

                    // The observable user is updated before the stored record is saved.
                    UserObservable.changeUser(user!!)

                    /**
                     * updating firestore doc with the same credentials but with image URL added
                     */

                        userViewModel.saveUserCredentials(
                            id,
                            fullName,
                            gender,
                            cpf,
                            birthDate,
                            email,
                            phone,
                            createdEnv,
                            createdType,
                            it.result.toString()
                        )

                } else {
                    // On failure neither the observable user nor the saved record is changed.
                    Log.i(TAG, "uploadPicture: erro ao subir a foto ${it.exception}")
                }
            }
        }
    }
}
