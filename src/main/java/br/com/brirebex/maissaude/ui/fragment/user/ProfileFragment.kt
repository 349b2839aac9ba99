/*
 * Shows the signed-in user's avatar and name from UserObservable and wires buttons to sign-out,
 * account editing, password change, an external terms page and an about screen. onViewCreated runs
 * initFields before setupButtonListeners, because the listeners dereference the view fields and
 * the view model that initFields assigns. The user field mirrors the latest non-absent value
 * pushed by UserObservable while the view lives.
 */
package br.com.brirebex.maissaude.ui.fragment.user

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.activity.AboutAppActivity
import br.com.brirebex.maissaude.ui.activity.ChangePasswordActivity
import br.com.brirebex.maissaude.ui.activity.CompleteAccountActivity
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import com.facebook.drawee.view.SimpleDraweeView

private const val TAG = "ProfileFragment"

class ProfileFragment : Fragment() {
    /**
     * Rebuilt in initFields on every view creation, bound to a NavigationHelper for the host
     * activity; used here only for signOut.
     */
    private lateinit var userViewModel: UserViewModel
    /**
     * Null until UserObservable emits for this view, and set to null again if it emits null.
     */
    private var user: User? = null

    private var tvFullName: TextView? = null
    private var circularPicture: SimpleDraweeView? = null
    private var logoutButton: TextView? = null
    private var buttonPersonalData: Button? = null
    private var buttonChangePassword: Button? = null
    private var buttonTermsOfUse: Button? = null
    private var buttonAboutApp: Button? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frame_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields()
        setupButtonListeners()
    }

    private fun initFields() {
        userViewModel = UserViewModel(NavigationHelper(requireActivity()))
        circularPicture = view?.findViewById(R.id.sdvProfileCircularAvatar)
        tvFullName = view?.findViewById(R.id.nameTextViewProfile)
        // Unlike the other lookups, a missing logout view throws here instead of leaving the field
        // null.
        logoutButton = view?.findViewById<TextView>(R.id.tvLogoutProfile)!!
        buttonPersonalData = view?.findViewById(R.id.buttonPersonalDataProfile)
        buttonChangePassword = view?.findViewById(R.id.buttonChangePasswordProfile)
        buttonTermsOfUse = view?.findViewById(R.id.buttonTermsOfUseProfile)
        buttonAboutApp = view?.findViewById(R.id.buttonAboutAppProfile)

        // Tied to the view's lifecycle, so the observer added by each onViewCreated is removed
        // when that view is destroyed.
        UserObservable.changedUser.observe(viewLifecycleOwner, { changedUser ->
            this.user = changedUser
            // A null user leaves the last picture and name on screen; otherwise both are read back
            // from the user field just assigned.
            changedUser?.let {
                circularPicture?.setImageURI(user?.profileImageUrl)
                tvFullName?.text = user?.name
            }
        })
    }

    private fun setupButtonListeners() {
        // Each `!!` throws if initFields did not find that button.
        logoutButton!!.setOnClickListener { userViewModel.signOut() }
        buttonPersonalData!!.setOnClickListener {
            val completeAccountIntent = Intent(requireContext(), CompleteAccountActivity::class.java)
            completeAccountIntent.putExtra("profile", true)
            startActivity(completeAccountIntent)
        }
        buttonChangePassword!!.setOnClickListener {
            val changePasswordIntent = Intent(requireContext(), ChangePasswordActivity::class.java)
            startActivity(changePasswordIntent)
        }
        buttonTermsOfUse!!.setOnClickListener {
            // An implicit view intent, resolved by whatever app handles the address; startActivity
            // throws ActivityNotFoundException if no app can.
            val websiteIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://app.portal.example/termosdeuso")
            )
            startActivity(websiteIntent)
        }
        buttonAboutApp!!.setOnClickListener {
            val aboutAppIntent = Intent(requireContext(), AboutAppActivity::class.java)
            startActivity(aboutAppIntent)
        }
    }
}
