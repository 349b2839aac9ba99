/*
 * Collects an email and password for sign-up, checks their format locally, and passes a valid pair
 * with a NavigationHelper for the host activity to SignUpViewModel.checkEmailCredential. Views are
 * bound in onCreateView before the click and keyboard Done listeners are attached, since both
 * listeners read those fields. While a check runs, the button is disabled and blank and a progress
 * bar shows. In this file that busy state is undone when ErrorObservable.from reports
 * "signUpEmailCredential", which opens a dialog with ErrorObservable.errorText and restores the
 * button.
 */
package br.com.brirebex.maissaude.ui.fragment.user.signup

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth

class SignUpEmailCredentialFragment : Fragment(){
    private lateinit var signUpButton: Button
    private lateinit var editTextEmail: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var tilEmail: TextInputLayout
    private lateinit var tilPassword: TextInputLayout
    private lateinit var progressIndicator: ProgressBar

    private lateinit var auth: FirebaseAuth
    private lateinit var signUpViewModel : SignUpViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val signUpView = inflater.inflate(R.layout.tab_signup_email_credential, container, false)

        // initFields must run before signUpListener, because the listeners are set on the lateinit
        // button and password field that initFields assigns.
        this.initFields(signUpView)
        this.signUpListener()

        return signUpView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A stale "signUpEmailCredential" from an earlier attempt is cleared before subscribing,
        // so its dialog does not reopen on a new view.
        if (ErrorObservable.from.value == "signUpEmailCredential") {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }
        // Observing with viewLifecycleOwner ties the subscription to this view, so the dialog and
        // button reset stop when the view is destroyed. Only the value naming this screen is acted
        // on, since the phone tab uses the same observable with its own value.
        ErrorObservable.from.observe(viewLifecycleOwner) { value ->
            if (value == "signUpEmailCredential") {
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(ErrorObservable.errorText.value)
                    .setNeutralButton("OK") { dialog, which ->

                    }
                val dialog: AlertDialog = builder.create()
                dialog.show()

                // This undoes the busy state set in listener so the user can try again, with the
                // label set back to R.string.login.
                progressIndicator.visibility = View.INVISIBLE
                signUpButton.isEnabled = true
                signUpButton.isFocusable = true
                signUpButton.text = getString(R.string.login)
            }
        }
    }

    private fun signUpListener(){
        signUpButton.setOnClickListener{
            this.listener()
        }

        editTextPassword.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done is ignored while the button is disabled, i.e. while a check is running.
                    if (signUpButton.isEnabled) this.listener()
                }
            }
            // Returning false leaves the Done action unconsumed, so the keyboard's default
            // handling still runs.
            false
        })
    }

    /**
     * Validation stops at the first failure. A bad email marks only the email field; a bad
     * password also clears any earlier email error. For example, an invalid email with any
     * password shows just the email error, because the password is never checked.
     */
    private fun listener(){
        val email = editTextEmail.text.toString()
        val password = editTextPassword.text.toString()

        if(!StringVerifiers.isEmailValid(email)){
            tilEmail.error = "Insira um email válido"
            editTextEmail.requestFocus()
        } else if(!StringVerifiers.isPasswordValid(password)){
            tilEmail.error = null
            tilPassword.error = "Insira uma senha válida"
            editTextPassword.requestFocus()
        } else {
            tilEmail.error = null
            tilPassword.error = null

            // Disabling the button before the call blocks a second tap, and also the Done key
            // path, until the error observer enables it again.
            progressIndicator.visibility = ProgressBar.VISIBLE
            signUpButton.isEnabled = false
            signUpButton.isFocusable = false
            signUpButton.text = ""
            this.signUpViewModel.checkEmailCredential(email, password, NavigationHelper(requireActivity()))
        }
    }

    private fun initFields(signUpView: View){
        auth = FirebaseAuth.getInstance()

        signUpButton = signUpView.findViewById(R.id.signUpEmailCredential)
        editTextEmail = signUpView.findViewById(R.id.etSignUpEmail)
        editTextPassword = signUpView.findViewById(R.id.etSignUpPassword)
        tilEmail = signUpView.findViewById(R.id.tilEmailSignUp)
        tilPassword = signUpView.findViewById(R.id.tilPasswordSignUp)
        progressIndicator = signUpView.findViewById(R.id.signUpProgressIndicatorEmail)

        signUpViewModel = SignUpViewModel()
    }

    fun callback(){
        val intent = Intent(context, CompleteAccountActivity::class.java)
        startActivity(intent)
    }
}
