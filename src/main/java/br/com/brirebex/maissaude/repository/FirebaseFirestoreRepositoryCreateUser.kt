/*
 * Creates the Firestore users/<id> record for a fresh sign-up with the active flag, email, phone,
 * environment, creation type and id, and hands the id to UserViewModel.createUserCallback once the
 * write succeeds.
 */
package br.com.brirebex.maissaude.repository

import android.util.Log
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirestoreRepository"

suspend fun FirebaseFirestoreRepository.createUserBody(email: String?, phone: String?, createdEnv: String, createdType: String, id: String, userViewModel: UserViewModel): Unit = withContext(Dispatchers.IO) {
  Log.i(TAG, "createUser: criando instancia do usuário no bd")
  // Email or phone is null depending on the sign-up kind; set below replaces any existing document
  // at users/<id> with exactly these six fields.
  val user =
      hashMapOf(
          "active" to true,
          "email" to email,
          "phone" to phone,
          "createdEnv" to createdEnv,
          "createdType" to createdType,
          "id" to id
      )
  // The catch only covers exceptions thrown while starting the write; failures of the write itself
  // arrive in the failure listener.
  try {

      Log.i(TAG, "createUser: $user")
      Log.i(TAG, "createUser: $id")
      // The callback only runs once Firestore confirms the write. A failure is reported through
      // ErrorObservable under the source the calling sign-up screen observes (by createdType).
      firebase.collection("users").document(id).set(user)
          .addOnSuccessListener {
              Log.i(TAG, "createUser: sucesso ao criar instancia")
              userViewModel.createUserCallback(id)
          }
          .addOnFailureListener {
              Log.i(TAG, "createUser: erro ao criar instancia do usuário no bd")
              ErrorObservable.changeError("Erro ao cadastrar usuário")
              // For example, e maps to signUpEmailCredential, p to signInWithPhoneAuthCredential,
              // and g or any other value to signInGoogleCredential.
              ErrorObservable.changeFrom(when (createdType) { "e" -> "signUpEmailCredential"; "p" -> "signInWithPhoneAuthCredential"; else -> "signInGoogleCredential" })
          }
  } catch (e: Exception) {
      Log.i(TAG, "createUser: erro ao criar instancia do usuário no bd")
  }
}
