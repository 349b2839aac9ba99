/*
 * Serves as the entry screen and offers three routes. The sign-up button goes through
 * NavigationHelper to SignUpActivity, the login button starts LoginActivity directly, and the
 * Google button passes this activity to SignUpViewModel.signUpGoogle. The result of the Google
 * account flow comes back in onActivityResult, which extracts the account and passes it, with the
 * navigation helper, to signInGoogleCredential. Errors from that credential step arrive through
 * the shared ErrorObservable and are shown in a dialog with the stored error text.
 */
package br.com.brirebex.maissaude.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.observable.ErrorObservable
import br.com.brirebex.maissaude.ui.viewmodel.SignUpViewModel
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException

class MainActivity : AppCompatActivity() {

    private lateinit var loginButton: Button
    private lateinit var signUpButton: Button
    private lateinit var signUpGoogle: SignInButton

    /**
     * Created when the activity is constructed, unlike navigationHelper and userViewModel, which
     * are built in initFields from the activity and from the helper.
     */
    private val signUpViewModel = SignUpViewModel()
    private lateinit var userViewModel: UserViewModel
    private lateinit var navigationHelper: NavigationHelper

    private val TAG = "MainActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initFields()

        signUpButton.setOnClickListener {
            navigationHelper.navigateTo(SignUpActivity::class.java)
        }

        loginButton.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }

        signUpGoogle.setOnClickListener {
            signUpViewModel.signUpGoogle(this)
        }
    }

    private fun initFields(){
        // navigationHelper must exist before UserViewModel, which receives it, and before the
        // sign-up click and onActivityResult use it.
        navigationHelper = NavigationHelper(this)
        userViewModel = UserViewModel(navigationHelper)
        loginButton = findViewById(R.id.loginRedirectButton)
        signUpButton = findViewById(R.id.signUpRedirectButton)
        signUpGoogle = findViewById(R.id.signIpGoogle)

        // The observer is bound to this activity's lifecycle. Only the signInGoogleCredential
        // source opens a dialog, and every other source value is ignored here.
        ErrorObservable.from.observe(this, Observer {
            when(it){
                "signInGoogleCredential" -> {
                    val alertDialogBuilder = AlertDialog.Builder(this)
                    alertDialogBuilder.setMessage(ErrorObservable.errorText.value)
                        .setNeutralButton("OK"){_,_ ->}

                    alertDialogBuilder.show()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code used for the Google sign-in flow
        if (requestCode == 123) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when the sign-in task failed, so control goes to
                // the catch block and signInGoogleCredential is never called.
                val account: GoogleSignInAccount = task.getResult(ApiException::class.java)!!
                Log.d(TAG, "firebaseAuthWithGoogle:" + account.id)
                signUpViewModel.signInGoogleCredential(account, navigationHelper)
            } catch (e: ApiException) {
                val alertDialogBuilder = AlertDialog.Builder(this)
                alertDialogBuilder.setMessage("Erro ao logar com o Google, tente novamente")
                    .setNeutralButton("OK"){_,_->}
                alertDialogBuilder.show()
                Log.w(TAG, "Google sign in failed", e)
            }
        }
    }
}
