/*
 * Hides the soft keyboard: the fragment and activity entry points each pick a view and pass its
 * window token to the input method manager.
 */
package br.com.brirebex.maissaude.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

object KeyboardHide {
    fun hideKeyboard(fragment: Fragment) {
        // Does nothing when the fragment has no view or no activity.
        fragment.view?.let { fragment.activity?.hideKeyboard(it) }
    }

    fun Activity.hideKeyboard() {
        hideKeyboard(currentFocus ?: View(this))
    }

    fun Context.hideKeyboard(view: View) {
        val inputManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
