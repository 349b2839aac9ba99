/*
 * Shows the app's installed version on an about screen, with a back button that closes it; if the
 * package lookup throws, the exception is swallowed and the version text stays as the layout set
 * it.
 */
package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.brirebex.maissaude.R

class AboutAppActivity : AppCompatActivity() {

    private lateinit var backButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_app)

        backButton = findViewById(R.id.aboutAppBackButton)
        backButton.setOnClickListener { finish() }

        try {
            // Flags 0 asks for the base package info only, which is all the version name needs.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val appVersion = findViewById<TextView>(R.id.tvAppVersion)
            // A null versionName is passed as an empty string, so the version string resource is
            // still formatted.
            appVersion.text =
                getString(R.string.version, packageInfo.versionName ?: "")
        } catch (e: Exception) {
    }
}
}
