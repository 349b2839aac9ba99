/*
 * Drives the Google button on MainActivity end to end. A first sign-in creates a users document
 * with createdType "g" and leads to CompleteAccountActivity. After that document is completed,
 * signing in again with the same token leads to InitialActivity under the same uid. A cancelled
 * result shows an error dialog instead.
 */
package br.com.brirebex.maissaude.account

import android.app.Activity
import android.content.Intent
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.MainActivity
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
    @Before
    fun reset() = resetAccountState()

    /** Presses the Google button; Google's screen answers an account with [idToken], or cancels (null). */
    private fun signIn(idToken: String?): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<SignInButton>(R.id.signIpGoogle).getChildAt(0).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        // The request is kept so that receiveResult can answer that same request code.
        assertEquals(123, request.requestCode)
        // Drains the sign-in intent from the queue, so nextStarted later sees only the screen
        // opened after sign-in.
        shadowOf(main).nextStartedActivity // Google's sign-in screen
        val data = idToken?.let {
            Intent().putExtra("googleSignInAccount", googleAccount(it, "acc1.google@example.com"))
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        }
        // Without an account, the result is sent as cancelled and carries no data.
        shadowOf(main).receiveResult(request.intent, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        return main
    }

    @Test
    fun googleSignInCreatesOrFindsTheUser() {
        val users = FirebaseFirestore.getInstance().collection("users")
        val newcomer = signIn("acc1-google-token-1")
        assertEquals(CompleteAccountActivity::class.java.name, nextStarted(newcomer).component!!.className)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("g", users.document(uid).get().result.data!!["createdType"])

        // Completing the profile by hand makes the second sign-in find an existing, complete user.
        users.document(uid).set(completeUser(uid, "acc1.google@example.com", "11911110006"))
        FirebaseAuth.getInstance().signOut()
        val known = signIn("acc1-google-token-1")
        assertEquals(InitialActivity::class.java.name, nextStarted(known).component!!.className)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser!!.uid)

        FirebaseAuth.getInstance().signOut()
        assertEquals("Erro ao logar com o Google, tente novamente", dialogAfter { signIn(null) })
    }
}
