/*
 * Starts phone-number sign-in: the masked field's raw digits are validated, prefixed with +55 and
 * passed to SignUpViewModel.signUpPhoneCredential with the activity and a NavigationHelper. During
 * the request the button is disabled and a progress bar shown. The busy state is undone through
 * idleButton, either when ErrorObservable reports "onVerificationFailed", where the message is
 * also shown in a dialog, or whenever the fragment resumes. Views and listeners are set up in
 * onCreateView, before onViewCreated attaches the error observer that touches them.
 */
package br.com.brirebex.maissaude.ui.fragment.user.login

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.PhoneObservable
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.santalu.maskara.widget.MaskEditText

class LoginPhoneCredentialFragment : Fragment() {

    private lateinit var auth: FirebaseAuth

    private lateinit var editTextPhone: MaskEditText
    private lateinit var signInButton: Button
    private lateinit var tilPhone: TextInputLayout
    private lateinit var progressIndicator: ProgressBar

    private lateinit var signUpViewModel: SignUpViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.tab_login_phone_credential, container, false)
        initFields(view)
        signInListener()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clears a failure tag left from an earlier attempt, so attaching the observer, which
        // delivers the current value right away, does not show that old error again.
        if (ErrorObservable.from.value == "onVerificationFailed") {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }

        ErrorObservable.from.observe(viewLifecycleOwner, Observer { from ->

            if (from == "onVerificationFailed") {
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(ErrorObservable.errorText.value)
                    .setNeutralButton("OK") { dialog, which -> }
                builder.show()

                idleButton()
            }

        })
    }

    /**
     * Back from the code screen, or with the tab shown again, the button is idle so a number can
     * be sent again.
     */
    override fun onResume() {
        super.onResume()
        idleButton()
    }

    /**
     * Shared reset of the busy state, called both on resume and on a verification failure.
     */
    private fun idleButton() {
        progressIndicator.visibility = View.INVISIBLE
        signInButton.isEnabled = true
        signInButton.isActivated = true
        signInButton.text = getString(R.string.login)
    }

    private fun initFields(view: View) {
        auth = FirebaseAuth.getInstance()
        signInButton = view.findViewById(R.id.loginPhone)
        editTextPhone = view.findViewById(R.id.etLoginPhone)
        tilPhone = view.findViewById(R.id.tilPhoneLogin)
        // A new SignUpViewModel is built with its constructor each time the view is created, not
        // taken from a shared instance.
        signUpViewModel = SignUpViewModel()
        progressIndicator = view.findViewById(R.id.loginProgressIndicatorPhone)
    }

    private fun signInListener() {
        signInButton.setOnClickListener {
            listener()
        }
        // Done on the keyboard submits like the button; returning false leaves the action
        // unconsumed.
        editTextPhone.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                listener()
            }
            false
        }
    }

    private fun listener() {
        // unMasked drops the mask's formatting characters, so validation and the number sent use
        // only the typed digits.
        val telephone = editTextPhone.unMasked
        if (StringVerifiers.isPhoneValid(telephone)) {
            tilPhone.error = null
            progressIndicator.visibility = View.VISIBLE
            signInButton.isEnabled = false
            signInButton.isActivated = false
            signInButton.text = ""
            // Status is reset to false before each new request is started.
            PhoneObservable.changeStatus(false)
            // Adds the +55 country code to the digits, e.g. 11987654321 becomes +5511987654321.
            val number = "+55$telephone"

            signUpViewModel.signUpPhoneCredential(number, requireActivity(), NavigationHelper(requireActivity()))
        } else {
            tilPhone.error = "Telefone Inválido"
            editTextPhone.requestFocus()
        }
    }
}
