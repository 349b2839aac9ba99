/*
 * Covers SignUpActivity, reached from MainActivity. Email sign-up is tested for local validation,
 * the users document it writes with createdType "e", and the duplicate check against a
 * usersPublicMirror entry. Phone sign-up goes through the SMS code screen: a wrong code, a return
 * to the sign-up screen and a resend, ending with a users document of createdType "p". Both paths
 * open CompleteAccountActivity, and the sign-up controller is kept so it can be paused and
 * restarted around the code screen.
 */
package br.com.brirebex.maissaude.account

import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.activity.MainActivity
import br.com.brirebex.maissaude.ui.activity.SignUpActivity
import br.com.brirebex.maissaude.ui.activity.VerifyNumberActivity
import br.com.brirebex.maissaude.waitUntil
import com.dpizarro.pinview.library.PinView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.santalu.maskara.widget.MaskEditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @Before
    fun reset() = resetAccountState()

    private lateinit var signUp: ActivityController<SignUpActivity>

    private fun openSignUp(): SignUpActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.signUpRedirectButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().also { signUp = it }.get()
    }

    /**
     * Reads the users document of whoever is signed in; result is read at once, without waiting.
     */
    private fun userDoc() = FirebaseFirestore.getInstance().collection("users")
        .document(FirebaseAuth.getInstance().currentUser!!.uid).get().result

    @Test
    fun signUpWithEmailCreatesAccountAndUserThenOpensCompleteAccount() {
        val screen = openSignUp()
        val email = screen.findViewById<EditText>(R.id.etSignUpEmail)
        val password = screen.findViewById<EditText>(R.id.etSignUpPassword)
        val button = screen.findViewById<Button>(R.id.signUpEmailCredential)
        email.setText("ana@example"); button.performClick()
        assertEquals("Insira um email válido", screen.findViewById<TextInputLayout>(R.id.tilEmailSignUp).error)
        // Six characters is not a valid sign-up password; seven is the first length tested that
        // passes.
        email.setText("acc1.signup@example.com"); password.setText("123456"); button.performClick()
        assertEquals("Insira uma senha válida", screen.findViewById<TextInputLayout>(R.id.tilPasswordSignUp).error)

        password.setText("1234567"); button.performClick()
        password.onEditorAction(EditorInfo.IME_ACTION_DONE) // Done while the check runs: no second sign-up
        assertEquals(CompleteAccountActivity::class.java.name, nextStarted(screen).component!!.className)
        // No dialog was shown at any point during the successful sign-up.
        assertEquals(null, ShadowDialog.getLatestDialog())
        val doc = userDoc()
        assertEquals("acc1.signup@example.com", doc.data!!["email"])
        assertEquals("e", doc.data!!["createdType"])

        val uid = FirebaseAuth.getInstance().currentUser!!.uid // the backend mirrors the new user:
        // With the mirror entry in place, the second sign-up is refused, leaves nobody signed in,
        // and puts the button back to its idle label.
        FirebaseFirestore.getInstance().collection("usersPublicMirror").document(uid).set(hashMapOf("email" to "acc1.signup@example.com"))
        FirebaseAuth.getInstance().signOut()
        val again = openSignUp()
        again.findViewById<EditText>(R.id.etSignUpEmail).setText("acc1.signup@example.com")
        again.findViewById<EditText>(R.id.etSignUpPassword).setText("7654321")
        val againButton = again.findViewById<Button>(R.id.signUpEmailCredential)
        assertEquals("Email já cadastrado", dialogAfter { againButton.performClick() })
        assertEquals("Entrar", againButton.text.toString())
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun signUpWithPhoneChecksSmsCodeThenOpensCompleteAccount() {
        val screen = openSignUp()
        screen.findViewById<TabLayout>(R.id.SignUpTabLayout).getTabAt(1)!!.select()
        waitUntil { screen.findViewById<MaskEditText>(R.id.etSignUpPhone)?.isShown == true }
        val phone = screen.findViewById<MaskEditText>(R.id.etSignUpPhone)
        val button = screen.findViewById<Button>(R.id.signUpPhoneCredential)
        // Six digits fail the local number check.
        phone.setText("119876"); button.performClick()
        assertEquals("Insira um número válido", screen.findViewById<TextInputLayout>(R.id.tilPhoneSignUp).error)

        phone.setText("11911110003"); button.performClick()
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE) // Done while verifying: no second SMS
        // Exactly one code was sent for the number despite the extra Done.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAuthStandIn").count { it.msg.startsWith("SMS code for +5511911110003") })
        val verifyIntent = nextStarted(screen)
        assertEquals(VerifyNumberActivity::class.java.name, verifyIntent.component!!.className)
        // Pauses and stops the sign-up screen, as the code screen covering it would.
        signUp.pause().stop()
        val first = Robolectric.buildActivity(VerifyNumberActivity::class.java, verifyIntent).setup()
        // wrongCode returns 111111 for 000000 and 000000 for anything else, so it always differs
        // from the sent code.
        val wrong = wrongCode(smsCode("+5511911110003"))
        assertEquals("Codigo de verificação inválido", dialogAfter { first.get().findViewById<PinView>(R.id.pinView).setText(wrong) })
        // Back to correct the number: the button is idle, and the next code screen opens clean.
        first.pause(); signUp.restart().resume(); first.stop().destroy()
        // After returning, the button is enabled with its idle label, so a second verification can
        // start.
        assertEquals(true to "Continuar", button.isEnabled to button.text.toString())
        button.performClick()
        // Captures the dialog from the wrong code, so the check below proves the new code screen
        // opened no dialog of its own.
        val shown = ShadowDialog.getLatestDialog()
        val verify = Robolectric.buildActivity(VerifyNumberActivity::class.java, nextStarted(screen)).setup()
        val pin = verify.get().findViewById<PinView>(R.id.pinView)
        // The code is read after the resend, and smsCode takes the newest one logged for the
        // number.
        val code = smsCode("+5511911110003")
        assertEquals(shown, ShadowDialog.getLatestDialog())

        pin.setText(code)
        // The verify button submits the entered code.
        verify.get().findViewById<Button>(R.id.buttonVerifyPhoneNumber).performClick()
        assertEquals(CompleteAccountActivity::class.java.name, nextStarted(verify.get()).component!!.className)
        verify.pause().stop().destroy() // its error observer would outlive the test
        val doc = userDoc()
        // The stored phone carries the +55 prefix added to the typed digits.
        assertEquals("+5511911110003", doc.data!!["phone"])
        assertEquals("p", doc.data!!["createdType"])
    }
}
