/*
 * App-wide LiveData flag read during phone sign-in to decide between creating a new user record
 * and loading an existing one.
 */
package br.com.brirebex.maissaude.observable

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object PhoneObservable {

    private val _phoneSignUp: MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    val phoneSignUp: LiveData<Boolean>
        get() = _phoneSignUp

    fun changeStatus(phoneSignUp: Boolean) {
        _phoneSignUp.value = phoneSignUp
    }
}
