package br.com.brirebex.maissaude.ui.activity

import android.app.AlertDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import com.dpizarro.pinview.library.PinView

class VerifyNumberActivity : AppCompatActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var progressIndicator: ProgressBar
    private lateinit var verifyButton: Button
    private lateinit var pinView: PinView
    private lateinit var signUpViewModel: SignUpViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_number)
        initFields()

        // Only errors of the phone-verification steps and of the login that follows them open a
        // dialog here; a failure left from an earlier screen is cleared before subscribing. Other
        // sources are ignored. The progress indicator is hidden again so the user can retry.
        val sources = listOf("onVerificationFailed", "signInWithPhoneAuthCredential", "loginWithEmailAndPassword")
        if (ErrorObservable.from.value in sources) {
            ErrorObservable.changeFrom("")
            ErrorObservable.changeError("")
        }
        ErrorObservable.from.observe(this) {
            if (it in sources) {
                val builder = AlertDialog.Builder(this)
                // The text is read at the moment from changes, so errorText must be set before
                // from.
                builder.setMessage(ErrorObservable.errorText.value)
                    .setNeutralButton("OK") { dialog, which -> }
                builder.show()
                progressIndicator.visibility = View.INVISIBLE
                // Shown here, so the login tab behind this screen does not show it again.
                ErrorObservable.changeFrom("")
            }
        }
    }

    private fun initFields() {
        backButton = findViewById(R.id.verifyNumberBackButton)
        verifyButton = findViewById(R.id.buttonVerifyPhoneNumber)
        progressIndicator = findViewById(R.id.verifyNumberProgressIndicator)
        pinView = findViewById(R.id.pinView)
        signUpViewModel = SignUpViewModel.getInstance()

        // Completing the pin submits automatically, and the button below submits the same way.
        // Both paths show the progress indicator and call verifyNumber with a new
        // NavigationHelper.
        pinView.setOnCompleteListener { _: Boolean, pin: String ->
            progressIndicator.visibility = View.VISIBLE
            Log.i("VerifyNumberActivity", "initFields: $pin")
            signUpViewModel.verifyNumber(pin, NavigationHelper(this))
        }

        verifyButton.setOnClickListener {
            progressIndicator.visibility = View.VISIBLE
            Log.i("VerifyNumberActivity", "initFields: ${pinView.pinResults}")
            val pinResult = pinView.pinResults
            signUpViewModel.verifyNumber(pinResult, NavigationHelper(this))
        }


        backButton.setOnClickListener {
            finish()
        }
    }
}
