/*
 * Shows a login screen with a back button and a tab strip over a ViewPager2 whose pages are an
 * e-mail credential fragment and a phone credential fragment. onCreate inflates the layout and
 * calls initFields, which looks up the views and builds the adapter. setupViewPager then attaches
 * the adapter, adds both pages and links the tabs to the pager, and setBackButtonListener makes
 * the back button finish the activity. loginCallback reports a login outcome: success opens
 * InitialActivity, and failure shows the exception in a Toast.
 */
package br.com.brirebex.maissaude.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.widget.ViewPager2

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.adapter.LoginViewPagerAdapter
import br.com.brirebex.maissaude.ui.fragment.user.login.LoginEmailCredentialFragment
import br.com.brirebex.maissaude.ui.fragment.user.login.LoginPhoneCredentialFragment

import com.google.android.material.tabs.TabLayout

/**
 * The optional constructor context, not the activity itself, is what loginCallback uses to start
 * the next screen and to build its Toast.
 */
class LoginActivity(val context: Context? = null): FragmentActivity() {

    private lateinit var backButton: ImageButton
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var loginViewPagerAdapter: LoginViewPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // initFields must run before setupViewPager and setBackButtonListener, since both read the
        // lateinit fields it assigns and would otherwise throw
        // UninitializedPropertyAccessException.
        initFields()
        setupViewPager()
        setBackButtonListener()
    }

    private fun initFields() {
        backButton = findViewById(R.id.loginBackButton)
        tabLayout = findViewById(R.id.LoginTabLayout)
        viewPager = findViewById(R.id.viewPagerToggleLogin)
        loginViewPagerAdapter = LoginViewPagerAdapter(this)
    }

    private fun setBackButtonListener() {
        backButton.setOnClickListener {
            finish()
        }
    }

    private fun setupViewPager() {
        viewPager.adapter = loginViewPagerAdapter
        // The adapter is set on the pager first; the pages are added next, and setUpViewPager runs
        // only after both pages are in the adapter.
        adapterInsertFragments()
        loginViewPagerAdapter.setUpViewPager(tabLayout, viewPager)
    }

    private fun adapterInsertFragments() {
        // Pages are added in this order, e-mail first and phone second, each paired with its tab
        // title.
        loginViewPagerAdapter.addFragment(LoginEmailCredentialFragment(), "E-MAIL")
        loginViewPagerAdapter.addFragment(LoginPhoneCredentialFragment(), "CELULAR")
    }

    fun loginCallback(response: Boolean, exception: Exception?){
        // Because of the safe call, InitialActivity is started only when context is non-null; a
        // failure shows the exception's string form briefly.
        if (response) {
            context?.startActivity(Intent(this.context, InitialActivity::class.java))
        } else {
            Toast.makeText(context, "" + exception, Toast.LENGTH_SHORT).show()
        }
    }
}
