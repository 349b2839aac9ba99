/*
 * App-wide LiveData of the current user profile; repositories publish loaded or updated users
 * here, and sign-out resets it to null.
 */
package br.com.brirebex.maissaude.observable

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import br.com.brirebex.maissaude.model.User

object UserObservable {

    private val _changedUser: MutableLiveData<User?> by lazy {
        MutableLiveData<User?>()
    }
    val changedUser: LiveData<User?>
        get() = _changedUser

    fun changeUser(changedUser: User?) {
        _changedUser.value = changedUser
    }
}
