/*
 * Builds the sign-up screen, where the user chooses between an e-mail form and a phone form shown
 * as swipeable pages under tabs. onCreate inflates the layout, binds the views and creates the
 * pager adapter. It then gives the adapter its two fragments and links it to the pager and the tab
 * strip. Last, it makes the back button close the screen.
 */
package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.ui.adapter.SignUpViewPagerAdapter
import br.com.brirebex.maissaude.ui.fragment.user.signup.SignUpEmailCredentialFragment
import br.com.brirebex.maissaude.ui.fragment.user.signup.SignUpPhoneCredentialFragment
import com.google.android.material.tabs.TabLayout

class SignUpActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var signUpViewPagerAdapter: SignUpViewPagerAdapter
    private lateinit var backButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        // initFields must run first, because every later step reads the lateinit views or the
        // adapter and would throw UninitializedPropertyAccessException if they were not yet
        // assigned.
        initFields()
        setupViewPager()
        setBackButtonListener()
    }

    private fun setBackButtonListener() {
        backButton.setOnClickListener {
            finish()
        }
    }

    private fun initFields() {
        backButton = findViewById(R.id.signUpBackButton)
        tabLayout = findViewById(R.id.SignUpTabLayout)
        viewPager =
            findViewById(R.id.viewPagerToggleSignUp)
        signUpViewPagerAdapter = SignUpViewPagerAdapter(this)
    }

    private fun setupViewPager() {
        viewPager.adapter = signUpViewPagerAdapter
        // Runs after the adapter is set on the pager and before setUpViewPager receives the tab
        // layout, so both fragments are already in the adapter when the tabs and the pager are
        // linked.
        adapterInsertFragments()
        signUpViewPagerAdapter.setUpViewPager(tabLayout, viewPager)
    }

    private fun adapterInsertFragments() {
        // The e-mail form is added first, ahead of the phone form.
        signUpViewPagerAdapter.addFragment(SignUpEmailCredentialFragment(), "E-MAIL")
        signUpViewPagerAdapter.addFragment(SignUpPhoneCredentialFragment(), "CELULAR")
    }
}
