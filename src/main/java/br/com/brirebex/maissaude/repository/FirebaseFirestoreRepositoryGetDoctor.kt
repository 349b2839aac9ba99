/*
 * Loads one doctor profile, from doctors when type is "doctor" and from companiesUsers for any
 * other value, and publishes it to CurrentDoctorViewModel with the document id as its id.
 */
package br.com.brirebex.maissaude.repository

import android.util.Log
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirestoreRepository"

suspend fun FirebaseFirestoreRepository.getDoctorBody(type: String, doctorId: String): Unit = withContext(Dispatchers.IO) {
  val documentReference =
      if (type == "doctor") {
        firebase.collection("doctors").document(doctorId)
      } else {
        firebase.collection("companiesUsers").document(doctorId)
      }
  documentReference
      .get()
      .addOnSuccessListener { document ->
        val doctor = document.toObject(Doctor::class.java)
        // The safe call leaves a missing document as null instead of failing here.
        doctor?.id = document.id
        Log.i(TAG, "getDoctor: $doctor")
        val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
        // A missing document gives null, which the doctor's observers take as no doctor.
        currentDoctorViewModel.updateCurrentDoctor(doctor)
      }
}
