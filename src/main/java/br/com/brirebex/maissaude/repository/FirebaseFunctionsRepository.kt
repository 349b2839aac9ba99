/*
 * Runs a place search through the Firebase callable function "search-listPlacesCall" inside the IO
 * dispatcher. The request is built from the caller's location and search text plus the current
 * filter values held by the shared ExploreFilterViewModel instance. The reply's "hits" list is
 * turned into Company objects and handed to the shared DoctorViewModel, whose loading flag is
 * cleared on each outcome. Empty results and failures are reported through ErrorObservable as a
 * message plus the origin "getPlaces". The result is handled in a Task completion listener that
 * does not suspend, so getPlaces can return before the places list changes.
 */
package br.com.brirebex.maissaude.repository

import android.location.Location
import android.util.Log
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.ExploreFilterViewModel
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "FirebaseFunctions"

class FirebaseFunctionsRepository {
    private val functions = Firebase.functions

    /**
     * A null location sends null for both "lat" and "lng"; search defaults to an empty string.
     */
    suspend fun getPlaces(location: Location?, search: String? = "", disableRadius: Boolean){
        withContext(Dispatchers.IO){
            val exploreFilterViewModel = ExploreFilterViewModel.getInstance()
            val doctorViewModel = DoctorViewModel.getInstance()
            // Filter values are read once, when the call starts, so later filter changes need
            // another getPlaces call.
            val data = hashMapOf(
                "search" to search,
                "lat" to location?.latitude,
                "lng" to location?.longitude,
                "insurances" to exploreFilterViewModel.insurancesFilter.value,
                "professions" to exploreFilterViewModel.professionsFilter.value,
                "specialties" to exploreFilterViewModel.specialtiesFilter.value,
                "onlyHospitals" to exploreFilterViewModel.onlyHospitalsFilter.value,
                "onlyClinics" to exploreFilterViewModel.onlyClinicsFilter.value,
                "onlyHealthUnits" to exploreFilterViewModel.onlyHealthUnitsFilter.value,
                "disableAroundRadius" to disableRadius,
                "lang" to "pt-BR"
            )
            // If the call fails, reading task.result inside continueWith throws, which fails the
            // continued task and sends the listener to its error branch.
            functions.getHttpsCallable("search-listPlacesCall").call(data)
                .continueWith { task ->
                    task.result?.data as HashMap<*, *>
                }.addOnCompleteListener{task ->
                    if(task.isSuccessful){
                        val foundPlacesArray = ArrayList<Company>()

                        // An empty "hits" list equals a new empty ArrayList, so this branch
                        // replaces any earlier results with an empty list and also raises a
                        // not-found error.
                        if(task.result["hits"] as ArrayList<*> == ArrayList<Company>()){
                            doctorViewModel.updateLoading(false)
                            doctorViewModel.updatePlacesList(foundPlacesArray)
                            ErrorObservable.changeError("Profissional/Clínica não encontrado")
                            ErrorObservable.changeFrom("getPlaces")
                        } else {
                            task.result["hits"].let {
                                for(hit in it as ArrayList<*>){
                                    // Each hit is cast to a String-keyed map and converted in
                                    // order, so three hits give a three-element list.
                                    val map = hit as HashMap<String, *>
                                    foundPlacesArray.add(Company.fromJson(map))
                                }
                                doctorViewModel.updatePlacesList(foundPlacesArray)
                                doctorViewModel.updateLoading(false)
                            }

                        }
                    } else {
                        // On failure the earlier places list is kept and only the loading flag and
                        // error are updated.
                        doctorViewModel.updateLoading(false)
                        ErrorObservable.changeError("Erro ao buscar locais")
                        ErrorObservable.changeFrom("getPlaces")
                        Log.i(TAG, "getPlaces: erro ao requisitar places ${task.exception}")
                    }
                }

        }
    }
}
