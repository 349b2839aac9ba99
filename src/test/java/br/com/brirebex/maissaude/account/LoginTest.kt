/*
 * Covers LoginActivity, reached from MainActivity's login button. It tests field validation and
 * auth errors for email and password, phone login through the SMS code screen (including a number
 * with no account), and password recovery. Accounts and users documents are created directly
 * through FirebaseAuth and Firestore, then the test signs out so each screen starts signed out.
 * The login screen's ActivityController is kept so it can be paused and restarted around the code
 * screen, in the order the platform uses when one activity covers another.
 */
package br.com.brirebex.maissaude.account

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.LoginActivity
import br.com.brirebex.maissaude.ui.activity.MainActivity
import br.com.brirebex.maissaude.ui.activity.RecoverPasswordActivity
import br.com.brirebex.maissaude.ui.activity.VerifyNumberActivity
import br.com.brirebex.maissaude.waitUntil
import com.dpizarro.pinview.library.PinView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.santalu.maskara.widget.MaskEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val auth = FirebaseAuth.getInstance()
    private val users = FirebaseFirestore.getInstance().collection("users")

    @Before
    fun reset() = resetAccountState()

    /**
     * Set by openLogin; tests that switch to the code screen pause and restart this controller.
     */
    private lateinit var login: ActivityController<LoginActivity>

    private fun openLogin(): LoginActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Going through MainActivity's button checks that it starts LoginActivity, and the test
        // reuses the intent it builds.
        main.findViewById<Button>(R.id.loginRedirectButton).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().also { login = it }.get()
    }

    @Test
    fun loginWithEmailOpensHomeOfCompleteUser() {
        // Creating the account signs it in, so the users document is written under its uid before
        // signing out.
        val uid = auth.createUserWithEmailAndPassword("acc1.login@example.com", "secret12").result.user!!.uid
        users.document(uid).set(completeUser(uid, "acc1.login@example.com", "11911110004"))
        auth.signOut()
        val screen = openLogin()
        val email = screen.findViewById<EditText>(R.id.etLoginEmail)
        val password = screen.findViewById<EditText>(R.id.etLoginPassword)
        val button = screen.findViewById<Button>(R.id.login)
        // Local checks run first: a partial address fails email validation and a six-character
        // password is too short. Both show as field errors without a dialog.
        email.setText("acc1.login@"); button.performClick()
        assertEquals("Insira um email válido", screen.findViewById<TextInputLayout>(R.id.tilEmailLogin).error)
        email.setText("acc1.login@example.com"); password.setText("secret"); button.performClick()
        assertEquals("Senha muito curta", screen.findViewById<TextInputLayout>(R.id.tilPasswordLogin).error)

        // An unknown email and a wrong password come back from auth with distinct dialog messages,
        // and the button is enabled again afterwards.
        email.setText("acc1.nobody@example.com"); password.setText("secret12")
        assertEquals("Nenhum usuário cadastrado com este email", dialogAfter { button.performClick() })
        email.setText("acc1.login@example.com"); password.setText("wrong123")
        assertEquals("Senha inválida", dialogAfter { button.performClick() })
        assertTrue(button.isEnabled)

        // With the right password, the complete profile leads to InitialActivity and the login
        // screen finishes.
        password.setText("secret12"); button.performClick()
        assertEquals(InitialActivity::class.java.name, nextStarted(screen).component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun loginWithPhoneThroughSmsCodeOpensHome() {
        val phone = "+5511911110005"
        var verificationId = ""
        // Signs up the phone account directly. The verification id arrives in onCodeSent, and
        // smsCode reads the code logged for the number.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth).setPhoneNumber(phone)
            .setCallbacks(object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
                override fun onVerificationFailed(e: FirebaseException) {}
                override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) { verificationId = id }
            }).build())
        waitUntil { verificationId != "" }
        val uid = auth.signInWithCredential(PhoneAuthProvider.getCredential(verificationId, smsCode(phone)))
            .result.user!!.uid
        // The stored phone keeps the +55 prefix that the screen adds to the typed digits.
        users.document(uid).set(completeUser(uid, "acc1.phone@example.com", phone))
        auth.signOut()

        val screen = openLogin()
        // Tab 1 holds the phone form, and its field exists only once the tab's view is shown,
        // hence the wait.
        screen.findViewById<TabLayout>(R.id.LoginTabLayout).getTabAt(1)!!.select()
        waitUntil { screen.findViewById<MaskEditText>(R.id.etLoginPhone)?.isShown == true }
        val field = screen.findViewById<MaskEditText>(R.id.etLoginPhone)
        val button = screen.findViewById<Button>(R.id.loginPhone)
        // Seven digits fail the local phone check.
        field.setText("1191111"); button.performClick()
        assertEquals("Telefone Inválido", screen.findViewById<TextInputLayout>(R.id.tilPhoneLogin).error)

        // A number never signed up: the code screen says so and stops its spinner; back on the
        // login screen the message is not shown again and the button is idle.
        field.setText("11911110006"); button.performClick()
        // The login screen is paused and stopped, as it would be when the code screen covers it.
        login.pause().stop()
        val unknown = Robolectric.buildActivity(VerifyNumberActivity::class.java, nextStarted(screen)).setup()
        // The right code for a number with no users document shows the generic login error.
        assertEquals("Erro fazer login", dialogAfter { unknown.get().findViewById<PinView>(R.id.pinView).setText(smsCode("+5511911110006")) })
        assertEquals(View.INVISIBLE, unknown.get().findViewById<View>(R.id.verifyNumberProgressIndicator).visibility)
        val shown = ShadowDialog.getLatestDialog()
        // Returns to the login screen in the platform's order: the code screen pauses, login
        // restarts and resumes, then the code screen stops and is destroyed.
        unknown.pause(); login.restart().resume(); unknown.stop().destroy()
        waitUntil { button.isEnabled }
        // The latest dialog is still the earlier one, so returning did not open it again, and the
        // button shows its idle label.
        assertEquals(shown to "Entrar", ShadowDialog.getLatestDialog() to button.text.toString())

        field.setText("11911110005"); button.performClick()
        val verifyIntent = nextStarted(screen)
        assertEquals(VerifyNumberActivity::class.java.name, verifyIntent.component!!.className)
        val verify = Robolectric.buildActivity(VerifyNumberActivity::class.java, verifyIntent).setup()
        verify.get().findViewById<PinView>(R.id.pinView).setText(smsCode(phone))
        assertEquals(InitialActivity::class.java.name, nextStarted(verify.get()).component!!.className)
        verify.pause().stop().destroy() // its error observer would outlive the test
        // Phone login signed in to the account made above rather than creating another.
        assertEquals(uid, auth.currentUser!!.uid)
    }

    @Test
    fun recoverPasswordSendsEmailOnlyToKnownAccount() {
        auth.createUserWithEmailAndPassword("acc1.recover@example.com", "secret12")
        auth.signOut()
        val login = openLogin()
        login.findViewById<TextView>(R.id.recoverPasswordText).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(RecoverPasswordActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(RecoverPasswordActivity::class.java, intent).setup().get()
        val email = screen.findViewById<EditText>(R.id.edEmailRecoverPassword)
        val til = screen.findViewById<TextInputLayout>(R.id.tilEmailRecoverPassword)
        val send = screen.findViewById<Button>(R.id.buttonSendResetPasswordEmail)
        // Text with no @ fails the local check. An unknown address fails only after the lookup,
        // hence the wait, and leaves the button usable.
        email.setText("acc1.recover"); send.performClick()
        assertEquals("Email Inválido", til.error)
        email.setText("acc1.unknown@example.com"); send.performClick()
        waitUntil { til.error == "Email não cadastrado" }
        assertTrue(send.isEnabled)

        // A known address shows the success text on screen and clears the field error.
        email.setText("acc1.recover@example.com"); send.performClick()
        waitUntil { shows(screen, "Email Enviado com sucesso") }
        assertEquals(null, til.error)
    }
}
