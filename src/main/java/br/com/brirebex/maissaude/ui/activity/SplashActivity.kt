package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel

private const val TAG = "SplashActivity"

class SplashActivity : AppCompatActivity() {
    private lateinit var navigationHelper: NavigationHelper
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Handler() binds to the current thread's Looper, here the main thread, so after 3000 ms
        // the user check runs on the UI thread.
        handler.postDelayed({
            navigationHelper = NavigationHelper(this)
            Log.i(TAG, "onCreate: chamou a viewmodel")
            UserViewModel(navigationHelper).checkUser(this)

        }, 3000)
    }

    override fun onPause() {
        super.onPause()
        // The splash screen is not kept in the back stack
        finish()
    }

    override fun onDestroy() {
        // The check posted in onCreate does not run once the splash is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
