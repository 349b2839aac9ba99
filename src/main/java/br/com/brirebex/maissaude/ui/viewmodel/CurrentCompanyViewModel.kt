/*
 * Holds one shared view-model for the current company, exposing loading state, the company, its
 * doctors and a content mix as read-only LiveData. The fetch methods start repository calls in
 * viewModelScope and use no returned value. The observable values change only through the public
 * update methods, which write straight to the private MutableLiveData fields. Callers get the
 * object from getInstance.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.ContentMix
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.repository.FirebaseFirestoreRepository

import kotlinx.coroutines.launch

class CurrentCompanyViewModel private constructor() : ViewModel() {

    companion object {
        /**
         * Cached instance, created on the first getInstance call and returned on every later one,
         * so all callers share the same LiveData.
         */
        private var instance: CurrentCompanyViewModel? = null

        fun getInstance(): CurrentCompanyViewModel {
            if (instance == null) {
                instance = CurrentCompanyViewModel()
            }
            return instance!!
        }
    }

    private val firebaseFirestoreRepository: FirebaseFirestoreRepository = App.firebaseFirestore

    /**
     * Each backing field is built lazily on first access and holds no value, so observers receive
     * nothing until an update method runs.
     */
    private val _loading: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }
    private val _company: MutableLiveData<Company> by lazy { MutableLiveData<Company>() }
    /**
     * LinkedHashMap keeps insertion order, so doctors are iterated in the order they were added.
     */
    private val _doctorList: MutableLiveData<LinkedHashMap<String, Doctor>> by lazy { MutableLiveData<LinkedHashMap<String, Doctor>>() }
    private val _allDoctors: MutableLiveData<List<Doctor>> by lazy { MutableLiveData<List<Doctor>>() }
    private val _contentMix: MutableLiveData<ContentMix> by lazy { MutableLiveData<ContentMix>() }

    fun getPlaylist(companyId: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.getCompanyPlaylist(companyId)
        }
    }

    /**
     * viewModelScope runs on the main dispatcher, so setting loading through value inside launch
     * is allowed.
     */
    fun getCurrentCompany(companyId: String) {
        viewModelScope.launch {
            updateLoading(true)
            firebaseFirestoreRepository.getCompany(companyId)
        }
    }

    /**
     * The view counter under "companies" is incremented before loading is set and the listed
     * doctors are fetched.
     */
    fun getCompanyUsers(companyId: String, doctorsIds: List<String>) {
        viewModelScope.launch {
            firebaseFirestoreRepository.incrementView(companyId, "companies")
            updateLoading(true)
            firebaseFirestoreRepository.getCompanyUsers(doctorsIds)
        }
    }

    val loading: LiveData<Boolean>
        get() = _loading
    /**
     * This uses value, not postValue, so it must be called on the main thread.
     */
    fun updateLoading(newData: Boolean) {
        _loading.value = newData
    }

    val company: LiveData<Company>
        get() = _company
    /**
     * Null is accepted and stored, which clears the current company for observers.
     */
    fun updateCurrentCompany(newData: Company?) {
        _company.value = newData
    }

    val doctorList: LiveData<LinkedHashMap<String, Doctor>>
        get() = _doctorList
    fun updateDoctorList(newData: LinkedHashMap<String, Doctor>?) {
        _doctorList.value = newData
    }

    val allDoctors: LiveData<List<Doctor>>
        get() = _allDoctors
    fun updateAllDoctors(newData: List<Doctor>?) {
        _allDoctors.value = newData
    }

    val contentMix: LiveData<ContentMix>
        get() = _contentMix
    fun updateContentMix(newData: ContentMix?) {
        _contentMix.value = newData
    }
}
