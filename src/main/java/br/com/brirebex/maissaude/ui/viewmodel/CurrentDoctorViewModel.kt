/*
 * Keeps the state of the doctor being viewed as LiveData: the doctor, its list position, playlist,
 * company, id, reviews, a filtered review list and the review filter. Fetch and counter methods
 * launch Firestore repository calls in viewModelScope and do not read their results here. The
 * LiveData fields change only through the update methods, the initial position and the local
 * rating refresh in sendReview. requestReviews needs updateDoctorId to have run first, because it
 * reads doctorId with a non-null assertion.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.enum_.ReviewFilter
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.model.Review
import kotlinx.coroutines.launch

class CurrentDoctorViewModel : ViewModel() {
    companion object {
        /**
         * A single shared instance built directly rather than through ViewModelProvider, so every
         * caller of getInstance sees the same LiveData.
         */
        private var instance: CurrentDoctorViewModel? = null

        fun getInstance(): CurrentDoctorViewModel {
            if (instance == null) {
                instance = CurrentDoctorViewModel()
            }
            return instance!!
        }
    }

    private val firebaseFirestoreRepository = App.firebaseFirestore

    private val _doctor: MutableLiveData<Doctor> by lazy {
        MutableLiveData()
    }

    private val _doctorPosition: MutableLiveData<Int> by lazy {
        MutableLiveData()
    }

    /**
     * Property initializers and init blocks run in textual order, so this block must stay below
     * the _doctorPosition declaration. Placed earlier, its delegate would not exist yet. The
     * position therefore starts at 0 rather than null.
     */
    init {
        _doctorPosition.value = 0
    }

    private val _doctorPlaylist: MutableLiveData<Any> by lazy {
        MutableLiveData()
    }

    private val _doctorCompany: MutableLiveData<Company> by lazy {
        MutableLiveData()
    }

    private val _doctorId: MutableLiveData<String> by lazy {
        MutableLiveData()
    }

    private val _doctorReviews: MutableLiveData<List<Review>> by lazy {
        MutableLiveData()
    }

    private val _filteredDoctorReviews: MutableLiveData<List<Review>> by lazy {
        MutableLiveData()
    }

    private val _doctorReviewsFilter: MutableLiveData<ReviewFilter> by lazy {
        MutableLiveData()
    }

    // Functions
    fun requestReviews() {
        // If no id was set, the assertion throws inside the coroutine rather than at the call
        // site.
        viewModelScope.launch {
            firebaseFirestoreRepository.getDoctorReviews(
                doctorId.value!!
            )
        }
    }

    fun sendReview(
        review: String,
        rating: Int
    ) {
        // viewModelScope runs on the main dispatcher, which the LiveData value setter used by
        // updateCurrentDoctor requires.
        viewModelScope.launch {
            val reviewType = if (doctor.value != null) "doctor"
            else "companyUser"

            // The review is sent and the rating refreshed only while a doctor is set. With none,
            // the call does nothing.
            doctor.value?.let { firebaseFirestoreRepository.sendReview(review, rating, it, reviewType) }

            doctor.value?.let {
                // The new rating is the mean over all reviews, as the backend computes it. For
                // example, 4.0 over 3 reviews and 2 give 3.5 over 4, and a first review of 5 gives 5.0.
                val count = it.ratingCount ?: 0L
                it.rating = (((it.rating ?: 0.0) * count + rating) / (count + 1))
                it.ratingCount = count + 1

                // Mutating the Doctor alone notifies no observer, so the same object is set again
                // to publish the new rating.
                updateCurrentDoctor(it)
            }
        }
    }

    fun getPlaylist(doctorId: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.getDoctorPlaylist(doctorId)
        }
    }

    fun getCompany(companyId: String) {
        viewModelScope.launch {
            // The company fetch comes before its view increment in the same coroutine.
            firebaseFirestoreRepository.getCompany(companyId)
            firebaseFirestoreRepository.incrementView(
                id = companyId,
                collection = "companies"
            )
        }
    }

    fun incrementDoctorView(id: String) {
        viewModelScope.launch {
            firebaseFirestoreRepository.incrementView(
                id = id,
                collection = "doctors"
            )
        }
    }

    /**
     * The public getters expose each MutableLiveData as read-only LiveData, so outside code must
     * go through the update methods.
     */
    val doctor: LiveData<Doctor>
        get() {
            return _doctor
        }

    /**
     * Passing null clears the current doctor, after which sendReview no longer sends anything.
     */
    fun updateCurrentDoctor(newData: Doctor?) {
        _doctor.value = newData
    }

    val doctorPosition: LiveData<Int>
        get() {
            return _doctorPosition
        }

    fun updateCurrentDoctorPosition(newData: Int) {
        _doctorPosition.value = newData
    }

    val doctorPlaylist: LiveData<Any>
        get() {
            return _doctorPlaylist
        }

    fun updateDoctorPlaylist(newData: Any) {
        _doctorPlaylist.value = newData
    }

    val doctorCompany: LiveData<Company>
        get() {
            return _doctorCompany
        }

    fun updateDoctorCompany(newData: Company) {
        _doctorCompany.value = newData
    }

    val doctorId: LiveData<String>
        get() {
            return _doctorId
        }

    fun updateDoctorId(newData: String) {
        _doctorId.value = newData
    }
    val doctorReviews: LiveData<List<Review>>
        get() {
            return _doctorReviews
        }

    fun updateDoctorReviews(newData: List<Review>) {
        _doctorReviews.value = newData
    }

    /**
     * The filtered list is stored apart from doctorReviews and is only replaced here, never
     * derived from the filter in this class.
     */
    val filteredDoctorReviews: LiveData<List<Review>>
        get() {
            return _filteredDoctorReviews
        }

    fun updateFilteredDoctorReviews(newData: List<Review>) {
        _filteredDoctorReviews.value = newData
    }

    val doctorReviewsFilter: LiveData<ReviewFilter>
        get() {
            return _doctorReviewsFilter
        }

    fun updateDoctorReviewsFilter(newData: ReviewFilter) {
        _doctorReviewsFilter.value = newData
    }
}
