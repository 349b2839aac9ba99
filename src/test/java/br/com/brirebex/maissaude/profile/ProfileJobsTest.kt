/*
 * Drives the profile screens end to end under Robolectric against Firebase Auth and Firestore:
 * completing an account with a camera photo that is cropped and uploaded, changing the password,
 * and the profile tab's buttons and sign-out. Each test first signs up a fresh user through
 * signUp, which goes through UserViewModel and then waits for UserObservable to publish that user,
 * so the screens opened afterwards find a current user. State shared between tests lives in the
 * Firestore and Auth singletons and in UserObservable, and reset clears all three around every
 * test. Asynchronous results are awaited with waitUntil instead of fixed delays.
 */
package br.com.brirebex.maissaude.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.AboutAppActivity
import br.com.brirebex.maissaude.ui.activity.ChangePasswordActivity
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.activity.InitialActivity
import br.com.brirebex.maissaude.ui.activity.MainActivity
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import br.com.brirebex.maissaude.waitUntil
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    /**
     * Both are getters, so every use calls getInstance again instead of keeping an instance in a
     * field.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val auth get() = FirebaseAuth.getInstance()

    /**
     * Runs before and after each test, so no test inherits a signed-in user, cached Firestore data
     * or a published user from another. The e-mails carry System.nanoTime so that repeated
     * sign-ups use different addresses.
     */
    @Before
    @After
    fun reset() {
        db.clearPersistence()
        auth.signOut()
        UserObservable.changeUser(null)
    }

    /** Signs up by e-mail; the app writes the users document and loads the user (J2's path). */
    private fun signUp(email: String, name: String? = null): String {
        // The task's result is read at once, so the task is taken as already complete. The
        // password is the one the password test later submits as the current password.
        val uid = auth.createUserWithEmailAndPassword(email, "secret12").result.user!!.uid
        UserViewModel(null).createUser(email, null, "android", "e", uid)
        // Blocks until UserObservable publishes a user with this uid, so the name assignment below
        // and any screen opened later see that user.
        waitUntil { UserObservable.changedUser.value?.id == uid }
        // Sets the name on the published user object in memory only; nothing here writes it to the
        // users document.
        UserObservable.changedUser.value!!.name = name
        return uid
    }

    /**
     * Gives the title of the latest dialog. It gives null when no dialog has been shown or when
     * the latest one is not an appcompat AlertDialog, which the password test relies on to prove
     * that no dialog appeared.
     */
    private fun dialogTitle() = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()

    @Test
    fun completeAccountWithCameraPhotoCroppedAndUploaded() {
        val uid = signUp("j8-${System.nanoTime()}@x.com")
        // Grants CAMERA to the application before the screen opens, and the camera button below is
        // then expected to start an activity for result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(CompleteAccountActivity::class.java).setup().get()
        val screen = shadowOf(activity)
        activity.findViewById<TextView>(R.id.tvChangeProfilePic).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.buttonImageCamera).performClick()
        // The camera writes its picture into the file the app handed it.
        val camera = screen.nextStartedActivityForResult
        // single() throws unless the pictures directory holds exactly one file, the one the app
        // created for the camera. The test writes a 40x20 PNG into it, as a camera would.
        val photo = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        photo.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result Intent is empty, so the picture reaches the app only through the file.
        screen.receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // The app then starts the cropper for result. The test runs CropImageActivity itself with
        // that intent, presses its crop button found by tag, and hands the cropper's result code
        // and data back to the screen.
        val crop = screen.nextStartedActivityForResult
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop.intent).setup().get()
        cropper.window.decorView.findViewWithTag<Button>(CropImageActivity.TAG_CROP).performClick()
        screen.receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        // Fields are filled with bare digits. The phone "11987654321" is expected back as
        // "+5511987654321" in the stored document.
        activity.findViewById<EditText>(R.id.etFullNameProfile).setText("Maria Souza")
        activity.findViewById<EditText>(R.id.etCPFProfile).setText("12345678909")
        activity.findViewById<EditText>(R.id.etBirthDateProfile).setText("01021990")
        activity.findViewById<EditText>(R.id.etPhoneProfile).setText("11987654321")
        activity.findViewById<Button>(R.id.buttonUpdateProfile).performClick()
        // Saving runs asynchronously, so the test waits for any dialog title before comparing it.
        waitUntil { dialogTitle() != null }
        assertEquals("Usuário salvo com sucesso", dialogTitle())
        val doc = db.collection("users").document(uid).get().result.data!!
        assertEquals("Maria Souza", doc["name"])
        assertEquals("12345678909", doc["governmentDocumentId"])
        assertEquals("+5511987654321", doc["phone"])
        // The stored image URL must equal the one on the in-memory user and point to a non-empty
        // local file. Uri.parse(...).path takes the path part of the file URI.
        val url = doc["profileImageUrl"] as String
        assertEquals(url, UserObservable.changedUser.value?.profileImageUrl)
        assertTrue(File(Uri.parse(url).path!!).length() > 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the success dialog finishes the screen, which then starts InitialActivity.
        waitUntil { activity.isFinishing }
        assertEquals(InitialActivity::class.java.name, screen.nextStartedActivity?.component?.className)
    }

    @Test
    fun changePasswordRefusesMismatchAndWrongCurrentThenChangesIt() {
        val email = "j9-${System.nanoTime()}@x.com"
        signUp(email)
        val activity = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().get()
        val current = activity.findViewById<EditText>(R.id.etOldPasswordChangePassword)
        val repeat = activity.findViewById<EditText>(R.id.etRepeatPasswordChangePassword)
        val save = activity.findViewById<Button>(R.id.buttonChangePassword)
        // Fills all three fields and saves. It then waits until the save button is enabled again,
        // and the test treats that as the end of the attempt.
        fun submit(old: String, new: String, again: String) {
            current.setText(old)
            activity.findViewById<EditText>(R.id.etNewPasswordChangePassword).setText(new)
            repeat.setText(again)
            save.performClick()
            waitUntil { save.isEnabled }
        }
        // The new passwords differ, so the error goes on the repeat field.
        submit("secret12", "novaSenha1", "novaSenha2")
        assertEquals("As senhas não coincidem", repeat.error)
        // The current password is wrong while the new ones match. The error goes on the current
        // field, and no dialog appears.
        submit("errada123", "novaSenha1", "novaSenha1")
        assertEquals("Senha incorreta", current.error?.toString())
        assertNull(dialogTitle())
        // With a correct current password, the success dialog shows and the current-password field
        // is emptied.
        submit("secret12", "novaSenha1", "novaSenha1")
        assertEquals("Sucesso ao atualizar senha!", dialogTitle())
        assertEquals("", current.text.toString())
        // Signing out and back in with the new password shows that the change reached Auth, not
        // just the screen.
        auth.signOut()
        assertTrue(auth.signInWithEmailAndPassword(email, "novaSenha1").isSuccessful)
    }

    @Test
    fun profileTabShowsUserAndOpensAccountScreensThenSignsOut() {
        signUp("j10-${System.nanoTime()}@x.com", name = "Ana Lima")
        // A file URI is set for the avatar. It is checked only through the avatar view having a
        // controller.
        UserObservable.changedUser.value!!.profileImageUrl = "file:///tmp/ana.png"
        val home = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        // Selecting the profile item shows the profile fragment. Its views appear asynchronously,
        // hence the wait for the name view.
        home.findViewById<BottomNavigationView>(R.id.homeBottomNavigationBar).selectedItemId =
            R.id.profileItemHomeBottomNavbar
        waitUntil { home.findViewById<TextView>(R.id.nameTextViewProfile) != null }
        assertEquals("Ana Lima", home.findViewById<TextView>(R.id.nameTextViewProfile).text.toString())
        assertTrue(home.findViewById<SimpleDraweeView>(R.id.sdvProfileCircularAvatar).hasController())
        val screen = shadowOf(home)
        // Clicks a profile button and returns the intent it started. nextStartedActivity removes
        // that intent from the queue, so each call sees only its own intent.
        fun open(button: Int): Intent {
            home.findViewById<TextView>(button).performClick()
            return screen.nextStartedActivity
        }

        val personal = open(R.id.buttonPersonalDataProfile)
        // The intent from the personal-data button opens CompleteAccountActivity with the "Dados
        // Pessoais" title and the user's name prefilled.
        val account = Robolectric.buildActivity(CompleteAccountActivity::class.java, personal).setup().get()
        assertEquals("Dados Pessoais", account.findViewById<TextView>(R.id.titleTextViewAccount).text.toString())
        assertEquals("Ana Lima", account.findViewById<EditText>(R.id.etFullNameProfile).text.toString())
        assertEquals(ChangePasswordActivity::class.java.name, open(R.id.buttonChangePasswordProfile).component?.className)
        // Terms of use opens an https VIEW intent rather than an activity of the app.
        val terms = open(R.id.buttonTermsOfUseProfile)
        assertEquals(Intent.ACTION_VIEW, terms.action)
        assertEquals("https", terms.data?.scheme)
        val about = Robolectric.buildActivity(AboutAppActivity::class.java, open(R.id.buttonAboutAppProfile)).setup().get()
        assertEquals("Versão 1.0", about.findViewById<TextView>(R.id.tvAppVersion).text.toString())

        // Logout finishes the tab activity, starts MainActivity, signs out of Auth and clears the
        // published user.
        home.findViewById<TextView>(R.id.tvLogoutProfile).performClick()
        waitUntil { home.isFinishing }
        assertEquals(MainActivity::class.java.name, screen.nextStartedActivity?.component?.className)
        assertNull(auth.currentUser)
        assertNull(UserObservable.changedUser.value)
    }
}
