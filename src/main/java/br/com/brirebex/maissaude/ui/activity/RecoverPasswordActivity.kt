/*
 * Lets the user request a password-reset email. A valid address, sent by the button or by the
 * keyboard's done action, disables the button, shows a progress spinner and calls
 * LoginViewModel.resetPassword. The result comes back on two channels: ErrorObservable with source
 * resetPassword for failures, and loginViewModel.emailSent for success. Either channel restores
 * the button. An unknown-user error becomes an inline field error, and any other error becomes a
 * generic dialog.
 */
package br.com.brirebex.maissaude.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.viewmodel.LoginViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

class RecoverPasswordActivity: AppCompatActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var emailEditText: EditText
    private lateinit var tilEmail: TextInputLayout
    private lateinit var sendEmailButton: Button
    private lateinit var progressIndicator: ProgressBar

    private val loginViewModel = LoginViewModel.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recover_password)
        initFields()
        sendEmailListener()

        // An error or a success left from an earlier visit is cleared before subscribing, so
        // neither shows again with nothing sent.
        if (ErrorObservable.from.value == "resetPassword") {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }
        // changeStatus(false) is called before the emailSent observer is attached, and that
        // observer acts only on true.
        loginViewModel.changeStatus(false)

        ErrorObservable.from.observe(this, Observer {
            when(it){
                "resetPassword" -> {
                    progressIndicator.visibility = View.INVISIBLE
                    // The button is re-enabled and its label restored, which undoes what
                    // sendEmailClick did before the request.
                    sendEmailButton.isActivated = true
                    sendEmailButton.isEnabled = true
                    sendEmailButton.text = "Enviar"

                    // Only this exact error text maps to the not-registered field message and
                    // refocuses the field; any other error text opens the generic dialog instead.
                    if (ErrorObservable.errorText.value == "There is no user record corresponding to this identifier. The user may have been deleted.") {
                        tilEmail.error = "Email não cadastrado"
                        emailEditText.requestFocus()
                    }
                    else{
                        val alertDialogBuilder = AlertDialog.Builder(this)
                        alertDialogBuilder.setMessage("Erro inesperado, tente novamente mais tarde")
                            .setNeutralButton("OK"){_,_ ->}

                        alertDialogBuilder.show()
                    }
                }
            }
        })

        loginViewModel.emailSent.observe(this, Observer { newStatus ->
            if (newStatus){
                progressIndicator.visibility = View.INVISIBLE
                sendEmailButton.isActivated = true
                sendEmailButton.isEnabled = true
                sendEmailButton.text = "Enviar"
                Snackbar.make(sendEmailButton, "Email Enviado com sucesso", Snackbar.LENGTH_LONG).show()
            }
        })
    }

    private fun sendEmailListener() {
        sendEmailButton.setOnClickListener {
            sendEmailClick()
        }

        emailEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE){
                sendEmailClick()
                true
            }
            else false
        }
    }

    private fun sendEmailClick() {
        val email = emailEditText.text.toString()

        // Invalid input never reaches the view model: the field shows an error and takes focus
        // again. Valid input clears any earlier error, and the button is disabled and blanked
        // while the spinner shows, so it cannot be tapped again until a result restores it.
        if (StringVerifiers.isEmailValid(email)){
            hideKeyboard(this)
            tilEmail.error = null
            sendEmailButton.isActivated = false
            sendEmailButton.isEnabled = false
            sendEmailButton.text = ""
            progressIndicator.visibility = View.VISIBLE
            loginViewModel.resetPassword(email)
        }
        else{
            tilEmail.error = "Email Inválido"
            emailEditText.requestFocus()
        }
    }

    private fun initFields(){
        backButton = findViewById(R.id.backButtonRecoverPassword)
        emailEditText = findViewById(R.id.edEmailRecoverPassword)
        tilEmail = findViewById(R.id.tilEmailRecoverPassword)
        sendEmailButton = findViewById(R.id.buttonSendResetPasswordEmail)
        progressIndicator = findViewById(R.id.sendPasswordProgressIndicator)

        backButton.setOnClickListener { finish() }
    }

    fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view: View? = activity.getCurrentFocus()
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
    }
}
