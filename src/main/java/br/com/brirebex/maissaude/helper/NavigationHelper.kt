/*
 * Starts an activity for the given class from the held activity. It then finishes the calling
 * activity if either the per-call flag or the constructor flag is true.
 */
package br.com.brirebex.maissaude.helper

import android.app.Activity
import android.content.Intent

class NavigationHelper(private val activity: Activity, private val isFinishActivity: Boolean = false) {
    fun navigateTo(clazz: Class<*>, isFinish: Boolean = false) {
        val intent = Intent(activity, clazz)
        activity.startActivity(intent)

        if (isFinish || isFinishActivity) {
            activity.finish()
        }
    }
}
