/*
 * Lets a user sign in with an email and password: the input is checked locally, then handed to the
 * shared LoginViewModel together with a NavigationHelper for the current activity. While the
 * request runs, the button is disabled and blanked and a progress bar is shown. Failures come back
 * through ErrorObservable tagged "loginWithEmailAndPassword"; the observer shows the error text in
 * a dialog and restores the button. Views are bound in onCreateView before onViewCreated attaches
 * listeners, since every view field is lateinit and would throw if read first.
 */
package br.com.brirebex.maissaude.ui.fragment.user.login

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
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.activity.RecoverPasswordActivity
import br.com.brirebex.maissaude.ui.viewmodel.LoginViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth

class LoginEmailCredentialFragment : Fragment() {

    private val LAUNCH_ACTIVITY = 9

    private lateinit var auth: FirebaseAuth

    private lateinit var editTextEmail: EditText
    private lateinit var editTextPassword: EditText
    private lateinit var signInButton: Button
    private lateinit var recoverPassword: TextView
    private lateinit var tilEmail: TextInputLayout
    private lateinit var tilPassword: TextInputLayout
    private lateinit var progressIndicator: ProgressBar
    private lateinit var fragmentActivity: FragmentActivity

    /**
     * A single shared instance from getInstance rather than one per fragment.
     */
    private val loginViewModel = LoginViewModel.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        fragmentActivity = requireActivity()
        val view: View = inflater.inflate(R.layout.tab_login_email_credential, container, false)
        initFields(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signInListener()
        recoverListener()

        // Clears an error tag left by an earlier attempt before observing, so that the observer,
        // which receives the current value as soon as it is attached, does not reopen an old error
        // dialog when this view is created again.
        if (ErrorObservable.from.value == "loginWithEmailAndPassword") {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // never touches views from an older inflation.
        ErrorObservable.from.observe(viewLifecycleOwner, Observer { from ->

            if (from == "loginWithEmailAndPassword") {
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(ErrorObservable.errorText.value)
                    .setNeutralButton("OK") { dialog, which -> }
                builder.show()

                // Undoes the busy state set in listener, so the user can retry after the dialog.
                progressIndicator.visibility = View.INVISIBLE
                signInButton.isActivated = true
                signInButton.isEnabled = true
                signInButton.text = getString(R.string.login)
            }

        })
    }

    private fun recoverListener() {
        recoverPassword.setOnClickListener {
            startActivity(Intent(requireContext(), RecoverPasswordActivity::class.java))
        }
    }

    private fun initFields(view: View) {
        auth = FirebaseAuth.getInstance()
        signInButton = view.findViewById(R.id.login)
        editTextEmail = view.findViewById(R.id.etLoginEmail)
        editTextPassword = view.findViewById(R.id.etLoginPassword)
        tilEmail = view.findViewById(R.id.tilEmailLogin)
        tilPassword = view.findViewById(R.id.tilPasswordLogin)
        recoverPassword = view.findViewById(R.id.recoverPasswordText)
        progressIndicator = view.findViewById(R.id.loginProgressIndicatorEmail)
    }

    private fun signInListener() {
        signInButton.setOnClickListener {
            listener()
        }
        // The Done key on the password field submits like the button; returning false leaves the
        // action unconsumed, so the default handling still runs.
        editTextPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener()
            }
            false
        }
    }

    /**
     * Checks the email first and the password only once the email passes; e.g. an invalid email
     * with a short password marks only the email field, and the password error is left as it was.
     */
    private fun listener() {
        val email = editTextEmail.text.toString()
        val password = editTextPassword.text.toString()

        if (StringVerifiers.isEmailValid(email)) {
            if (StringVerifiers.isPasswordValid(password)) {
                tilEmail.error = null
                tilPassword.error = null
                // Disabling the button blocks a second submission until an error restores it.
                progressIndicator.visibility = View.VISIBLE
                signInButton.isActivated = false
                signInButton.isEnabled = false
                signInButton.text = ""
                loginViewModel.loginEmailCredential(email, password, NavigationHelper(requireActivity()))
            } else {
                tilEmail.error = null
                tilPassword.error = "Senha muito curta"
                editTextPassword.requestFocus()
            }
        } else {
            tilEmail.error = "Insira um email válido"
            editTextEmail.requestFocus()
        }
    }
}
