/*
 * Holds the latest error message and the name of the operation that raised it as two app-wide
 * LiveData values, so screens can react only to errors from their own source.
 */
package br.com.brirebex.maissaude.observable

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object ErrorObservable {

    private val _errorText: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val errorText: LiveData<String>
        get() = _errorText

    fun changeError(error: String) {
        _errorText.value = error
    }

    private val _from: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    val from: LiveData<String>
        get() = _from

    fun changeFrom(from: String) {
        _from.value = from
    }
}
