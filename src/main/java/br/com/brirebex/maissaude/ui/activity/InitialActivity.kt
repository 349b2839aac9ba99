/*
 * Hosts the main screen, where a bottom navigation bar switches between explore, home and profile
 * fragments. It uses a FragmentStateManager keyed by menu item ids, and the manager's getItem is
 * wired back to setOrInitFragment to build new fragments. Back moves the whole task to the
 * background instead of closing the activity. A fresh start selects explore; after recreation, the
 * saved item id is reselected and the manager restores its own state.
 */
package br.com.brirebex.maissaude.ui.activity

import android.os.Bundle

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.const_.Keys
import br.com.brirebex.maissaude.ui.custom.FragmentStateManager
import br.com.brirebex.maissaude.ui.fragment.HomeFragment
import br.com.brirebex.maissaude.ui.fragment.explore.ExploreFragment
import br.com.brirebex.maissaude.ui.fragment.user.ProfileFragment

import com.google.android.material.bottomnavigation.BottomNavigationView

class InitialActivity : AppCompatActivity() {

    private lateinit var bottomNavbar: BottomNavigationView
    private lateinit var fltBody: FragmentContainerView
    private lateinit var fragmentStateManager: FragmentStateManager
    /**
     * Holds the selected menu item id, not an index, and -1 means nothing has been selected yet.
     */
    private var positionFragmentSelected = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial)

        initFields()
        setupBottomNavBar()

        // The task is sent to the background, so pressing back never finishes this screen.
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                moveTaskToBack(true)
            }
        })

        // Runs only on a fresh start; setting selectedItemId fires the listener, which loads the
        // explore fragment.
        savedInstanceState ?: run {
            bottomNavbar.selectedItemId = R.id.exploreItemHomeBottomNavbar
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (::fragmentStateManager.isInitialized) {
            fragmentStateManager.onSaveInstanceState(outState)
        }
        // Saved even while still -1.
        outState.putInt(Keys.SAVE_INSTANCE_NAVIGATION_ID, positionFragmentSelected)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (::fragmentStateManager.isInitialized) {
            fragmentStateManager.onRestoreInstanceState(savedInstanceState)
        }
        // If the key is missing, getInt returns 0, which matches neither known id and so leads to
        // ProfileFragment.
        setOrInitFragment(savedInstanceState.getInt(Keys.SAVE_INSTANCE_NAVIGATION_ID))
    }

    private fun setupBottomNavBar() {
        managerFragments()
        // Returning true tells the bar to accept the selection and show it as checked.
        bottomNavbar.setOnNavigationItemSelectedListener { item ->
            item.isChecked = true
            setOrInitFragment(item.itemId)
            true
        }
    }

    private fun managerFragments() {
        // Must run before the listener is set, because setOrInitFragment calls into
        // fragmentStateManager.
        fragmentStateManager = object : FragmentStateManager(fltBody, supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return setOrInitFragment(position, init = true)
            }
        }
    }

    /**
     * With init false, the manager's getItem is queried first; if the id is already selected, that
     * item is returned unchanged, otherwise the id is recorded and changeFragment(position)
     * supplies the fragment. With init true, as called from the manager's getItem, a new fragment
     * is built directly.
     */
    fun setOrInitFragment(position: Int, init: Boolean = false): Fragment {
        if (init == false) {
            val item = fragmentStateManager.getItem(position)
            if (item != null) {
                if (positionFragmentSelected == position) {
                    return item
                } else {
                    positionFragmentSelected = position
                    return fragmentStateManager.changeFragment(position)
                }
            }
        }
        // Any id other than explore or home, including 0 and -1, yields ProfileFragment.
        when (position) {
            R.id.exploreItemHomeBottomNavbar -> return ExploreFragment()
            R.id.homeItemHomeBottomNavbar -> return HomeFragment()
            else -> return ProfileFragment()
        }
    }

    private fun initFields() {
        fltBody = findViewById(R.id.homeFrameLayout)
        bottomNavbar = findViewById(R.id.homeBottomNavigationBar)
    }
}
