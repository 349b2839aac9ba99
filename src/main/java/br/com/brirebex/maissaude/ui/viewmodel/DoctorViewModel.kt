/*
 * Holds observable screen state for doctor and place listings and starts repository requests that
 * fill it. Each piece of state is a private MutableLiveData exposed as read-only LiveData. It
 * changes only through the public update methods, the init block, or the isFromMap writes in the
 * place searches. The request methods launch coroutines in viewModelScope and assign nothing from
 * the repository calls themselves. The companion object also offers one process-wide shared
 * instance.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.ContentMix
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository
import br.com.brirebex.maissaude.repository.FirebaseFunctionsRepository

import kotlinx.coroutines.launch

class DoctorViewModel : ViewModel() {

    private val firebaseFirestoreRepository: FirebaseFirestoreRepository = App.firebaseFirestore
    private val firebaseFunctionsRepository: FirebaseFunctionsRepository = FirebaseFunctionsRepository()

    companion object {
        private var INSTANCE: DoctorViewModel? = null

        // Creates the instance on the first call and returns that same object on every later call.
        // It is separate from any instance a ViewModelProvider would create, so state written to
        // one is not seen by the other.
        fun getInstance(): DoctorViewModel {
            if (INSTANCE == null) {
                INSTANCE = DoctorViewModel()
            }
            return INSTANCE!!
        }
    }

    //Content Mix
    private val _contentMix: MutableLiveData<ContentMix> by lazy {
        MutableLiveData<ContentMix>()
    }
    val contentMix: LiveData<ContentMix>
        get() = _contentMix
    /**
     * Accepts null, which clears the value that observers see.
     */
    fun updateContentMix(newData: ContentMix?) {
        this._contentMix.value = newData
    }

    //Loading
    private val _loading: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    val loading: LiveData<Boolean>
        get() = _loading

    /**
     * LiveData's value setter must run on the main thread. The launches below use viewModelScope,
     * whose default dispatcher is the main one.
     */
    fun updateLoading(newData: Boolean) {
        this._loading.value = newData
    }

    //FollowedDoctors
    private val _followedDoctorsList: MutableLiveData<LinkedHashMap<String, Doctor>> by lazy {
        MutableLiveData<LinkedHashMap<String, Doctor>>()
    }
    val followedDoctorsList: LiveData<LinkedHashMap<String, Doctor>>
        get() = _followedDoctorsList

    fun updateFollowedDoctorsList(newData: LinkedHashMap<String, Doctor>) {
        this._followedDoctorsList.value = newData
    }

    //Update Location
    private val _location: MutableLiveData<Location> by lazy {
        MutableLiveData<Location>()
    }
    val location: LiveData<Location>
        get() = _location

    fun updateLocation(newData: Location) {
        this._location.value = newData
    }

    //Places
    private val _placesList: MutableLiveData<List<Company>> by lazy {
        MutableLiveData<List<Company>>()
    }
    val placesList: LiveData<List<Company>>
        get() = _placesList

    fun updatePlacesList(newData: List<Company>) {
        this._placesList.value = newData
    }


    //isFromMap
    private val _isFromMap: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    val isFromMap: LiveData<Boolean>
        get() = _isFromMap

    /**
     * Seeds an empty map, an empty list and true so observers get non-null starting values.
     * Touching the lazy properties here also creates them.
     */
    init {
        _followedDoctorsList.value = LinkedHashMap()
        _placesList.value = ArrayList()
        _isFromMap.value = true
    }

    //Method

    fun getFollowedDoctors() {
        viewModelScope.launch {
            firebaseFirestoreRepository.getFollowedDoctors()
        }
    }

    /**
     * Location-based search: marks the result as coming from the map and passes false as the third
     * argument.
     */
    fun getPlaces(location: Location, search: String?) {
        viewModelScope.launch {
            // Turns loading on before the request. Only a later updateLoading call turns it off.
            updateLoading(true)
            _isFromMap.value = true
            firebaseFunctionsRepository.getPlaces(location, search, false)
        }
    }

    /**
     * Text-only search: passes no location and true, and marks the result as not coming from the
     * map.
     */
    fun getPlaces(search: String?) {
        viewModelScope.launch {
            updateLoading(true)
            _isFromMap.value = false
            firebaseFunctionsRepository.getPlaces(null, search, true)
        }
    }

    fun getDoctor(type: String, doctorId: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.getDoctor(type, doctorId)
            // Counts a view in the "doctors" collection, called in the same coroutine after
            // getDoctor returns.
            firebaseFirestoreRepository.incrementView(doctorId, "doctors")
        }
    }

    fun incrementView(id: String, collection: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.incrementView(id, collection)
        }
    }

}
