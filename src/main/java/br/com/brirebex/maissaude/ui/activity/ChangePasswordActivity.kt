/*
 * Lets the user change their password. Save first compares the two new-password fields, then
 * disables the button, shows the spinner and hands the current and new password to
 * userViewModel.reAuthenticate. Results come back on the view model's success and failure
 * LiveData, which share one observer. That observer acts only when newSource reads
 * "reAuthenticate". It then shows an inline error or a dialog, clears the fields on success and
 * restores the button.
 */
package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel

class ChangePasswordActivity : AppCompatActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var currentPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var repeatNewPassword: EditText
    private lateinit var saveButton: Button
    private lateinit var progressBar: ProgressBar
    private val userViewModel = UserViewModel(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        initFields()
        setupButtonListener()
        showDialog()
    }

    private fun initFields() {
        backButton = findViewById(R.id.changePasswordBackButton)
        currentPassword = findViewById(R.id.etOldPasswordChangePassword)
        newPassword = findViewById(R.id.etNewPasswordChangePassword)
        repeatNewPassword = findViewById(R.id.etRepeatPasswordChangePassword)
        saveButton = findViewById(R.id.buttonChangePassword)
        progressBar = findViewById(R.id.changePasswordProgressBar)
    }

    private fun setupButtonListener() {
        backButton.setOnClickListener { finish() }

        saveButton.setOnClickListener {
            // Only the two new entries are compared here, as exact strings; two empty fields count
            // as equal and still go on to reAuthenticate.
            if (newPassword.text.toString() == repeatNewPassword.text.toString()) {
                // The button stays locked with no text until the observer in showDialog gets a
                // reAuthenticate message and restores it.
                saveButton.isEnabled = false
                saveButton.isActivated = false
                saveButton.text = ""
                progressBar.visibility = View.VISIBLE

                userViewModel.reAuthenticate(
                    currentPassword.text.toString(),
                    newPassword.text.toString()
                )

            } else {
                repeatNewPassword.error = "As senhas não coincidem"
                repeatNewPassword.requestFocus()
            }
        }
    }

    private fun showDialog() {
        val showDialog = Observer<String> { message ->
            val source = userViewModel.newSource.value
            Log.i("ChangePasswordActivity", "showDialog: $source")
            // The source is read when the message arrives, so messages tagged with any other
            // source leave the screen unchanged.
            if (source == "reAuthenticate") {
                // This exact text is treated as a wrong current password and shown on that field
                // instead of in a dialog.
                if (message == "Senha incorreta") {
                    currentPassword.error = message
                    currentPassword.requestFocus()
                } else {
                    val builder = AlertDialog.Builder(this)
                        builder.setTitle(message)
                        builder.setNeutralButton("OK") { _, _ -> {} }
                    builder.show()

                    // This is a substring test, so any message containing "Sucesso" clears all
                    // three fields after the dialog opens.
                    if (message.contains("Sucesso")) {
                        newPassword.setText("")
                        repeatNewPassword.setText("")
                        currentPassword.setText("")
                    }
                }

                // Runs for every reAuthenticate message, success or failure, undoing the locked
                // state set in the save listener.
                saveButton.isEnabled = true
                saveButton.isActivated = true
                saveButton.text = "Salvar"
                progressBar.visibility = View.INVISIBLE

            }
        }

        // Both LiveData feed the same observer, so the handling does not depend on which one
        // fired.
        userViewModel.newSuccessMessage.observe(this, showDialog)
        userViewModel.newFailureMessage.observe(this, showDialog)
    }
}
