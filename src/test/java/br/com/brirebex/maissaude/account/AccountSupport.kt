package br.com.brirebex.maissaude.account

import android.app.Activity
import android.content.Intent
import android.os.Parcel
import android.view.View
import android.widget.TextView
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.viewmodel.LoginViewModel
import br.com.brirebex.maissaude.waitUntil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** Signed out, no error or user left by an earlier test (these observables are process-wide). */
fun resetAccountState() {
    FirebaseAuth.getInstance().signOut()
    ErrorObservable.changeError("")
    ErrorObservable.changeFrom("")
    UserObservable.changeUser(null)
    LoginViewModel.getInstance().changeStatus(false)
}

/** The next activity [from] starts, waiting for it. */
fun nextStarted(from: Activity): Intent {
    var next: Intent? = null
    waitUntil { shadowOf(from).nextStartedActivity?.also { next = it } != null }
    return next!!
}

/** Runs [action] and answers the message of the dialog it opens. */
fun dialogAfter(action: () -> Unit): String {
    val before = ShadowDialog.getLatestDialog()
    action()
    waitUntil { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
    return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
}

/** The code the SMS stand-in "sent" last to [phone]. */
fun smsCode(phone: String): String =
    ShadowLog.getLogsForTag("FirebaseAuthStandIn").last { it.msg.startsWith("SMS code for $phone:") }
        .msg.substringAfterLast(' ')

fun wrongCode(code: String) = if (code == "000000") "111111" else "000000"

fun shows(activity: Activity, text: String): Boolean =
    ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .isNotEmpty()

/** A users document with every field the app needs for a complete profile. */
fun completeUser(uid: String, email: String, phone: String) = hashMapOf(
    "id" to uid, "active" to true, "name" to "Ana Lima", "email" to email, "phone" to phone,
    "gender" to "Feminino", "birthDate" to Timestamp(631152000, 0), "createdType" to "e"
)

/** The account Google's sign-in screen hands back, with an ID token. */
fun googleAccount(idToken: String, email: String): GoogleSignInAccount {
    val parcel = Parcel.obtain()
    val start = SafeParcelWriter.beginObjectHeader(parcel)
    SafeParcelWriter.writeInt(parcel, 1, 3)
    SafeParcelWriter.writeString(parcel, 2, "g-$idToken", false)
    SafeParcelWriter.writeString(parcel, 3, idToken, false)
    SafeParcelWriter.writeString(parcel, 4, email, false)
    SafeParcelWriter.finishObjectHeader(parcel, start)
    parcel.setDataPosition(0)
    return GoogleSignInAccount.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
}
