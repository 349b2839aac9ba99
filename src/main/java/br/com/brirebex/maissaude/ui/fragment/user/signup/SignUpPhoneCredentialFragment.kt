/*
 * Collects a phone number for sign-up. The mask's unmasked text is validated, prefixed with the
 * +55 country code and passed with the activity to SignUpViewModel.signUpPhoneCredential. The view
 * model comes from SignUpViewModel.getInstance rather than being constructed here. Listeners are
 * attached in onViewCreated, after onCreateView has bound the views. The busy state (progress
 * shown, button disabled and blank) lasts until idleButton runs, which happens when
 * ErrorObservable reports "onVerificationFailed" or whenever the fragment resumes.
 */
package br.com.brirebex.maissaude.ui.fragment.user.signup

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.observable.PhoneObservable
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers
import com.google.android.material.textfield.TextInputLayout
import com.santalu.maskara.widget.MaskEditText

class SignUpPhoneCredentialFragment : Fragment(){
    private lateinit var signUpButton: Button
    private lateinit var editTextPhone: MaskEditText
    private lateinit var tilPhone: TextInputLayout
    private lateinit var progressIndicator: ProgressBar

    private lateinit var signUpViewModel: SignUpViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val signUpView = inflater.inflate(R.layout.tab_signup_phone_credential, container, false)

        this.initFields(signUpView)

        return signUpView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A leftover "onVerificationFailed" is cleared first, because a new observer is handed the
        // current value at once and would otherwise show an old error.
        if (ErrorObservable.from.value == "onVerificationFailed"){
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }
        ErrorObservable.from.observe(viewLifecycleOwner) { value ->
            if (value == "onVerificationFailed") {
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(ErrorObservable.errorText.value)
                    .setNeutralButton("OK") { _, _ ->

                    }
                val dialog: AlertDialog = builder.create()
                dialog.show()

                idleButton()
            }
        }
        signUpButton.setOnClickListener{
            this.listener()
        }

        editTextPhone.setOnEditorActionListener(TextView.OnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // Done is ignored while the button is disabled, i.e. while verification is running.
                    if (signUpButton.isEnabled) this.listener()
                }
            }
            // Returning false leaves the Done event unconsumed, so the keyboard's default action
            // still applies.
            false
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
     * The failure observer and onResume both call this. It undoes every change listener makes to
     * the button and progress bar.
     */
    private fun idleButton() {
        progressIndicator.visibility = View.INVISIBLE
        signUpButton.isEnabled = true
        signUpButton.isActivated = true
        signUpButton.text = getString(R.string.continues)
    }

    private fun listener(){
        // unMasked is the entered text with the mask's formatting removed. That text is both what
        // isPhoneValid checks and what follows +55.
        val phone = editTextPhone.unMasked

        if(StringVerifiers.isPhoneValid(phone)){
            tilPhone.error = null
            progressIndicator.visibility = ProgressBar.VISIBLE
            signUpButton.isEnabled = false
            signUpButton.isActivated = false
            signUpButton.text = ""

            PhoneObservable.changeStatus(true)

            // Example: an unmasked value of 11987654321 becomes +5511987654321.
            val phoneNumber = "+55$phone"
            this.signUpViewModel.signUpPhoneCredential(phoneNumber,requireActivity(), NavigationHelper(requireActivity()))
        } else {
            // tilPhone.error is cleared only when a number is valid, so this message stays until
            // one is entered.
            tilPhone.error = "Insira um número válido"
            editTextPhone.requestFocus()
        }
    }

    private fun initFields(signUpView: View){
        signUpButton = signUpView.findViewById(R.id.signUpPhoneCredential)
        editTextPhone = signUpView.findViewById(R.id.etSignUpPhone)
        tilPhone = signUpView.findViewById(R.id.tilPhoneSignUp)
        progressIndicator = signUpView.findViewById(R.id.signUpProgressIndicatorPhone)

        signUpViewModel = SignUpViewModel.getInstance()
    }
}
