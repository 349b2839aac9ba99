/*
 * Fetches the doctors documents for a company's doctor ids in parallel and publishes them to
 * CurrentCompanyViewModel sorted by name. The loading flag is cleared on every path, and failures
 * publish an empty list.
 */
package br.com.brirebex.maissaude.repository

import android.util.Log
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FirebaseFirestoreRepository.getCompanyUsersBody(doctorsIds: List<String>): Unit = withContext(Dispatchers.IO) {
  val currentCompanyViewModel = CurrentCompanyViewModel.getInstance()

  val tasks = ArrayList<Task<DocumentSnapshot>>()
  // Each read starts immediately, one per id; duplicate ids produce duplicate reads and duplicate
  // doctors.
  doctorsIds.forEach { id ->
    val task = firebase.collection("doctors").document(id).get()
    tasks.add(task)
  }

  val doctors = ArrayList<Doctor>()

  try {
    // whenAllSuccess fails as a whole if any single read fails, so one bad id gives an empty list
    // and the generic error. An empty id list completes at once with no doctors.
    Tasks.whenAllSuccess<DocumentSnapshot>(tasks)
        .addOnSuccessListener { list ->
          list.forEach { document ->
            try {
              // A missing document has null data, so the cast throws and that doctor is logged and
              // skipped.
              val doctor = Doctor.fromJson(document.data as HashMap<String, *>)
              doctor.id = document.id
              doctors.add(doctor)
            } catch (e: Exception) {
              Log.e("DECODE", e.localizedMessage ?: "")
            }
          }

          if (doctors.size > 1) doctors.sortBy { it.name }

          currentCompanyViewModel.updateAllDoctors(doctors)
          currentCompanyViewModel.updateLoading(false)
        }
        .addOnFailureListener {
          ErrorObservable.changeFrom("getCompanyUsers")
          ErrorObservable.changeError("Um erro inesperado ocorreu")
          currentCompanyViewModel.updateAllDoctors(arrayListOf())
          currentCompanyViewModel.updateLoading(false)
        }
  } catch (e: Exception) {
    currentCompanyViewModel.updateAllDoctors(arrayListOf())
    currentCompanyViewModel.updateLoading(false)
    ErrorObservable.changeFrom("getCompanyUsers")
    ErrorObservable.changeError("Um erro inesperado ocorreu")
  }
}
