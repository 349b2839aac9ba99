/*
 * Tests account rules below the screens. It checks the string validators, and where
 * UserViewModel.checkUserCallback sends a user based on the login outcome and the profile held in
 * UserObservable. It also checks the error text that each failing login, sign-up or password reset
 * publishes through ErrorObservable or shows in a dialog. Each test starts from resetAccountState,
 * because these observables and the login status are process-wide.
 */
package br.com.brirebex.maissaude.account

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.MainActivity
import br.com.brirebex.maissaude.ui.activity.RecoverPasswordActivity
import br.com.brirebex.maissaude.ui.viewmodel.LoginViewModel
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers
import br.com.brirebex.maissaude.waitUntil
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Before
    fun reset() = resetAccountState()

    @Test
    fun emailPasswordAndPhoneRules() {
        assertTrue(StringVerifiers.isEmailValid("ana.lima@example.com.br"))
        assertFalse(StringVerifiers.isEmailValid(""))
        assertFalse(StringVerifiers.isEmailValid("ana lima@example.com"))
        assertFalse(StringVerifiers.isEmailValid("ana@example"))
        // Six characters is rejected and seven accepted, so the minimum password length is seven.
        assertFalse(StringVerifiers.isPasswordValid("123456"))
        assertTrue(StringVerifiers.isPasswordValid("1234567"))
        // Ten and eleven digits pass while nine and twelve fail, so the accepted lengths lie
        // between 10 and 11.
        assertTrue(StringVerifiers.isPhoneValid("1133334444"))
        assertTrue(StringVerifiers.isPhoneValid("11987654321"))
        assertFalse(StringVerifiers.isPhoneValid("113333444"))
        assertFalse(StringVerifiers.isPhoneValid("119876543210"))
    }

    @Test
    fun checkUserCallbackSendsEachUserToItsScreen() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = UserViewModel(NavigationHelper(screen))
        // With true and no user stored, the callback opens MainActivity.
        viewModel.checkUserCallback(true)
        assertEquals(MainActivity::class.java.name, nextStarted(screen).component!!.className)
        // With false and no user in UserObservable nothing starts; instead the login error and its
        // source are published.
        viewModel.checkUserCallback(false)
        assertNull(shadowOf(screen).nextStartedActivity)
        assertEquals("Erro fazer login", ErrorObservable.errorText.value)
        assertEquals("loginWithEmailAndPassword", ErrorObservable.from.value)

        // This profile has no phone, so the callback sends it to CompleteAccountActivity and keeps
        // the current screen open.
        val user = User(name = "Ana", email = "a@b.com", gender = "Feminino", birthDate = Timestamp(0, 0))
        UserObservable.changeUser(user)
        viewModel.checkUserCallback(false)
        assertEquals(CompleteAccountActivity::class.java.name, nextStarted(screen).component!!.className)
        assertFalse(screen.isFinishing)
        // Once the phone is set, the user goes to InitialActivity and the current screen finishes.
        UserObservable.changeUser(user.copy(phone = "11987654321"))
        viewModel.checkUserCallback(false)
        assertEquals(InitialActivity::class.java.name, nextStarted(screen).component!!.className)
        assertTrue(screen.isFinishing)
    }

    /** The message each auth failure the screens cannot rule out maps to. */
    @Test
    fun authFailuresMapToMessages() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = NavigationHelper(screen)
        // Clears the source first so waitUntil can tell a new error from the last one; the text is
        // read only after the source changes.
        fun errorAfter(action: () -> Unit): String? {
            ErrorObservable.changeFrom("")
            action()
            waitUntil { ErrorObservable.from.value != "" }
            return ErrorObservable.errorText.value
        }
        // An address with no dot after @ reaches the auth call and comes back as the generic login
        // error.
        assertEquals("Erro no login",
            errorAfter { LoginViewModel.getInstance().loginEmailCredential("acc1@nodot", "1234567", navigation) })
        // Creates the account up front and signs out, so the next sign-up with the same address
        // collides.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("acc1.taken@example.com", "1234567")
        FirebaseAuth.getInstance().signOut()
        assertEquals("Email já cadastrado",
            errorAfter { SignUpViewModel().signUpEmailCredential("acc1.taken@example.com", "1234567", navigation) })
        // A three-character password is refused by the auth layer and maps to the generic sign-up
        // message.
        assertEquals("Erro ao cadastrar email",
            errorAfter { SignUpViewModel().signUpEmailCredential("acc1.weak@example.com", "123", navigation) })
        // A malformed phone number maps to the invalid-credentials message, which keeps its
        // trailing space.
        assertEquals("Credenciais Inválidas, verifique o código e celular informados ",
            errorAfter { SignUpViewModel().signUpPhoneCredential("+0123", screen, navigation) })
        // An empty ID token gives a credential the auth layer rejects. The exception text is
        // passed through as is, so only containment is checked.
        val google = errorAfter { SignUpViewModel().signInGoogleCredential(googleAccount("", "a@b.com"), navigation) }
        assertTrue(google!!.contains("The supplied auth credential is malformed or has expired."))

        // resetPassword reports through a dialog on the open recovery screen, and the field error
        // must stay empty.
        val recover = Robolectric.buildActivity(RecoverPasswordActivity::class.java).setup().get()
        assertEquals("Erro inesperado, tente novamente mais tarde",
            dialogAfter { LoginViewModel.getInstance().resetPassword("acc1@nodot") })
        assertNull(recover.findViewById<TextInputLayout>(R.id.tilEmailRecoverPassword).error)
    }
}
