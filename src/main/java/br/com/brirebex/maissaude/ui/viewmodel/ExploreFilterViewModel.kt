/*
 * Holds the explore filter screen's state: the insurance and specialty lists plus the chosen
 * filters, each in a private MutableLiveData exposed as read-only LiveData with a matching update
 * method. The init block seeds every holder with an empty list or false, so observers never start
 * from null. Callers push new values through the update methods, and screens that reach this class
 * through getInstance all see the same state.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.model.Insurance
import br.com.brirebex.maissaude.model.Specialty
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository
import br.com.brirebex.maissaude.repository.FirebaseFunctionsRepository
import kotlinx.coroutines.launch

class ExploreFilterViewModel : ViewModel() {
    private val firebaseFunctionsRepository = FirebaseFunctionsRepository()
    private val firebaseFirestoreRepository = App.firebaseFirestore

    private val _insurances by lazy { MutableLiveData<List<Insurance>>() }
    private val _specialties by lazy { MutableLiveData<List<Specialty>>() }
    private val _insurancesFilter by lazy { MutableLiveData<List<String>>() }
    private val _professionsFilter by lazy { MutableLiveData<List<String>>() }
    private val _specialtiesFilter by lazy { MutableLiveData<List<String>>() }
    private val _onlyHospitalsFilter by lazy { MutableLiveData<Boolean>() }
    private val _onlyClinicsFilter by lazy { MutableLiveData<Boolean>() }
    private val _onlyHealthUnitsFilter by lazy { MutableLiveData<Boolean>() }

    /**
     * Runs the repository call in viewModelScope, so it is cancelled when this ViewModel is
     * cleared; nothing here writes its result to insurances, which changes only through
     * updateInsurances.
     */
    fun getInsurances() {
        viewModelScope.launch {
            firebaseFirestoreRepository.getInsurances()
        }
    }

    fun getSpecialties() {
        viewModelScope.launch {
            firebaseFirestoreRepository.getSpecialties()
        }
    }

    val insurances: LiveData<List<Insurance>>
        get() = _insurances

    /**
     * Assigning value is LiveData.setValue, so it must be called on the main thread; it replaces
     * the whole list and notifies observers even when the new list equals the old one.
     */
    fun updateInsurances(newData: List<Insurance>) {
        _insurances.value = newData
    }

    val specialties: LiveData<List<Specialty>>
        get() = _specialties

    fun updateSpecialties(newData: List<Specialty>) {
        _specialties.value = newData
    }

    val insurancesFilter: LiveData<List<String>>
        get() = _insurancesFilter

    fun updateInsurancesFilter(newData: List<String>) {
        _insurancesFilter.value = newData
    }

    val professionsFilter: LiveData<List<String>>
        get() = _professionsFilter

    fun updateProfessionsFilter(newData: List<String>) {
        _professionsFilter.value = newData
    }

    val specialtiesFilter: LiveData<List<String>>
        get() = _specialtiesFilter

    fun updateSpecialtiesFilter(newData: List<String>) {
        _specialtiesFilter.value = newData
    }

    val onlyHospitalsFilter: LiveData<Boolean>
        get() = _onlyHospitalsFilter

    fun updateOnlyHospitalsFilter(newData: Boolean) {
        _onlyHospitalsFilter.value = newData
    }

    val onlyClinicsFilter: LiveData<Boolean>
        get() = _onlyClinicsFilter

    fun updateOnlyClinicsFilter(newData: Boolean) {
        _onlyClinicsFilter.value = newData
    }

    val onlyHealthUnitsFilter: LiveData<Boolean>
        get() = _onlyHealthUnitsFilter

    fun updateOnlyHealthUnitsFilter(newData: Boolean) {
        _onlyHealthUnitsFilter.value = newData
    }

    /**
     * Reading each lazy holder here creates it at construction, and the seeded values give
     * observers an empty list or false on their first update.
     */
    init {
        _insurances.value = emptyList()
        _specialties.value = emptyList()
        _insurancesFilter.value = emptyList()
        _professionsFilter.value = emptyList()
        _specialtiesFilter.value = emptyList()
        _onlyHospitalsFilter.value = false
        _onlyClinicsFilter.value = false
        _onlyHealthUnitsFilter.value = false
    }

    companion object {
        /**
         * Kept in the companion object, so it outlives any single screen that uses it.
         */
        private var instance: ExploreFilterViewModel? = null

        // Lazily created shared instance
        fun getInstance(): ExploreFilterViewModel {
            // Only the first call builds the instance; every later call returns that same object
            // and its filter values.
            if (instance == null) {
                instance = ExploreFilterViewModel()
            }
            return instance!!
        }
    }
}
