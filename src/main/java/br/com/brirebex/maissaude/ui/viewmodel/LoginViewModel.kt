/*
 * Connects the login screen to the shared auth repository. Each action starts a coroutine in
 * viewModelScope and hands its inputs to the repository, which does the sign-in or password reset
 * and any navigation. The emailSent flag is set only from outside, through changeStatus.
 */
package br.com.brirebex.maissaude.ui.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import br.com.brirebex.maissaude.App
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.repository.FirebaseAuthRepository

import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private val firebaseAuthRepository: FirebaseAuthRepository = App.firebaseAuth
    /**
     * Created on first access and holds no value until changeStatus is called, so observers
     * receive nothing before then.
     */
    private val _emailSent by lazy { MutableLiveData<Boolean>() }
    val emailSent: LiveData<Boolean> get() = _emailSent

    fun loginEmailCredential(
        email: String,
        password: String,
        navigationHelper: NavigationHelper,
    ) {
        viewModelScope.launch {
            firebaseAuthRepository.loginWithEmailAndPassword(email, password, navigationHelper)
        }
    }

    fun resetPassword(email: String) {
        viewModelScope.launch {
            firebaseAuthRepository.resetPassword(email)
        }
    }

    fun changeStatus(newStatus: Boolean){
        _emailSent.value = newStatus
    }

    companion object {

        private var instance: LoginViewModel? = null
        /**
         * Returns the same instance on every call after the first, which creates it.
         */
        fun getInstance(): LoginViewModel {
            if (instance == null) {
                instance = LoginViewModel()
            }
            return instance!!
        }
    }
}
