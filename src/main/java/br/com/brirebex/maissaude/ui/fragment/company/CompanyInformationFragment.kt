/*
 * Shows the details of the company held by CurrentCompanyViewModel: two address lines, an optional
 * image, a formatted phone, a list of service days and social media links. Once the view exists,
 * onViewCreated calls initFields, which binds every view and then observes the view model's
 * company. Each non-null company rewrites every section. A section's title and divisor are shown
 * or removed together with its content. The root layout is laid out again whenever the fragment is
 * shown again after being hidden, and on every resume.
 */
package br.com.brirebex.maissaude.ui.fragment.company

import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Company
import br.com.brirebex.maissaude.ui.adapter.ServiceDaysListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentCompanyViewModel
import com.facebook.drawee.view.SimpleDraweeView

class CompanyInformationFragment : Fragment() {

    /**
     * Obtained once, when the fragment is constructed; its company LiveData is the only data
     * source the fragment renders.
     */
    private val currentCompanyViewModel = CurrentCompanyViewModel.getInstance()

    private lateinit var clinicImage: SimpleDraweeView
    private lateinit var clinicAddress: TextView
    private lateinit var clinicAddressPt2: TextView
    private lateinit var clinicPhone: TextView
    private lateinit var clinicPhoneDivisor: View
    private lateinit var clinicPhoneTitle: TextView
    private lateinit var clinicServiceDays: RecyclerView
    private lateinit var clinicServiceDaysDivisor: View
    private lateinit var clinicServiceDaysTitle: TextView
    private lateinit var clinicSocialMediaLnl: LinearLayout
    private lateinit var clinicSocialMediaTitle: TextView
    private lateinit var clinicFacebook: TextView
    private lateinit var clinicInstagram: TextView
    private lateinit var clinicYoutube: TextView
    /**
     * Holds the last non-null company received by the observer; a null emission leaves the
     * previous value in place.
     */
    private var company: Company? = null
    /**
     * Stays null until initFields binds it, so the requestLayout calls in onHiddenChanged and
     * onResume do nothing before the view exists.
     */
    private var root: ConstraintLayout?= null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_company_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs here, not in onCreateView, because initFields needs the inflated view and
        // viewLifecycleOwner, which is only ready after onCreateView returns.
        initFields(view)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Forces a fresh layout pass each time the fragment is hidden or shown by a fragment
        // transaction.
        root?.requestLayout()
    }

    private fun initFields(view: View) {
        clinicImage = view.findViewById(R.id.ivCompanyImage)
        clinicAddress = view.findViewById(R.id.tvClinicAddressCompany)
        clinicAddressPt2 = view.findViewById(R.id.tvClinicAddressPt2Company)
        clinicPhone = view.findViewById(R.id.tvClinicPhoneCompany)
        clinicPhoneDivisor = view.findViewById(R.id.clinicDivisor1Company)
        clinicPhoneTitle = view.findViewById(R.id.tvNameClinicPhoneCompany)
        clinicServiceDays = view.findViewById(R.id.rvClinicServiceDaysCompany)
        clinicServiceDaysDivisor = view.findViewById(R.id.clinicDivisor2Company)
        clinicServiceDaysTitle = view.findViewById(R.id.tvNameClinicServiceDaysCompany)
        clinicSocialMediaLnl = view.findViewById(R.id.companySocialMediaLinearLayout)
        clinicSocialMediaTitle = view.findViewById(R.id.tvNameCompanySocialMedia)
        clinicFacebook = view.findViewById(R.id.tvCompanyFacebook)
        clinicInstagram = view.findViewById(R.id.tvCompanyInstagram)
        clinicYoutube = view.findViewById(R.id.tvCompanyYoutube)
        // Nullable because findViewById returns null when no view has this ID.
        root = view.findViewById(R.id.fragment_company_information)

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and start again
        // for a new view. A null company is ignored, and the screen keeps its previous content.
        currentCompanyViewModel.company.observe(viewLifecycleOwner) {
            if(it != null) {
                this.company = it

                // When the address or any of its fields is null, an empty string is put into the
                // format in its place.
                clinicAddress.text = getString(
                    R.string.address1, it.address?.street ?: "",
                    it.address?.number ?: "", it.address?.neighborhood ?: ""
                )
                clinicAddressPt2.text = getString(
                    R.string.address2, it.address?.city ?: "",
                    it.address?.state ?: ""
                )

                // With no image, both the image and its divisor are removed; an image shows both again.
                if (it.companyImageUrl != null) {
                    clinicImage.setImageURI(it.companyImageUrl)
                    clinicImage.visibility = View.VISIBLE
                    view.findViewById<View>(R.id.companyDivisor0).visibility = View.VISIBLE
                } else {
                    clinicImage.visibility = View.GONE
                    view.findViewById<View>(R.id.companyDivisor0).visibility = View.GONE
                }

                // A local copy, so formatting never changes the company's own phone.
                var phone = it.phone

                // Drops the +55 country code and formats the number as "(DDD) rest"
                if (phone != null) {
                    // Example: "+5511987654321" contains "+55", so the first three characters are
                    // dropped, leaving "11987654321". That is longer than 2 characters, so it
                    // becomes "(11) 987654321". A value of two characters or fewer, such as "11",
                    // is shown unchanged.
                    if (phone.contains("+55"))
                        phone = phone.substring(3)
                    if (phone.length > 2)
                        phone = "(${phone.substring(0, 2)}) ${
                            phone.substring(
                                2
                            )
                        }"
                }
                // A null or empty phone removes the whole phone row: value, title and divisor; a
                // phone shows the row again.
                if (!phone.isNullOrEmpty()) {
                    clinicPhone.text = phone
                    clinicPhone.visibility = View.VISIBLE
                    clinicPhoneDivisor.visibility = View.VISIBLE
                    clinicPhoneTitle.visibility = View.VISIBLE
                } else {
                    clinicPhone.visibility = View.GONE
                    clinicPhoneDivisor.visibility = View.GONE
                    clinicPhoneTitle.visibility = View.GONE
                }

                // Only a non-empty list gets an adapter and is shown with its title and divisor.
                // Otherwise the list, its title and its divisor are removed.
                if (it.serviceDays != null && it.serviceDays!!.isNotEmpty()) {
                    // A new adapter and layout manager are set on every emission, which replaces
                    // any list shown before.
                    clinicServiceDays.adapter = ServiceDaysListAdapter(it.serviceDays!!)
                    clinicServiceDays.layoutManager = LinearLayoutManager(requireContext())
                    clinicServiceDays.visibility = View.VISIBLE
                    clinicServiceDaysDivisor.visibility = View.VISIBLE
                    clinicServiceDaysTitle.visibility = View.VISIBLE
                } else {
                    clinicServiceDays.visibility = View.GONE
                    clinicServiceDaysDivisor.visibility = View.GONE
                    clinicServiceDaysTitle.visibility = View.GONE
                }

                // The whole social section is removed only when all three links are null or empty,
                // and also when socialMedia itself is null.
                if (it.socialMedia?.facebook.isNullOrEmpty() && it.socialMedia?.instagram.isNullOrEmpty() && it.socialMedia?.youtube.isNullOrEmpty()) {
                    clinicSocialMediaLnl.visibility = View.GONE
                    clinicSocialMediaTitle.visibility = View.GONE
                } else {
                    clinicSocialMediaLnl.visibility = View.VISIBLE
                    clinicSocialMediaTitle.visibility = View.VISIBLE
                    // Each link's visibility is set again on every emission, so a link that a
                    // later company lacks is hidden.
                    if (!it.socialMedia?.facebook.isNullOrEmpty()) {
                        clinicFacebook.visibility = View.VISIBLE
                        // The anchor shows the fixed label "Facebook" and points at the stored
                        // URL. LinkMovementMethod makes the link tappable.
                        clinicFacebook.text =
                            Html.fromHtml("<a href=\"${it.socialMedia?.facebook}\">Facebook</a>")
                        clinicFacebook.movementMethod = LinkMovementMethod.getInstance()
                    } else
                        clinicFacebook.visibility = View.GONE
                    if (!it.socialMedia?.instagram.isNullOrEmpty()) {
                        clinicInstagram.visibility = View.VISIBLE
                        // Same pattern as Facebook, with the fixed label "Instagram".
                        clinicInstagram.text =
                            Html.fromHtml("<a href=\"${it.socialMedia?.instagram}\">Instagram</a>")
                        clinicInstagram.movementMethod = LinkMovementMethod.getInstance()
                    } else
                        clinicInstagram.visibility = View.GONE
                    if (!it.socialMedia?.youtube.isNullOrEmpty()) {
                        clinicYoutube.visibility = View.VISIBLE
                        // Same pattern as Facebook, with the fixed label "Youtube".
                        clinicYoutube.text =
                            Html.fromHtml("<a href=\"${it.socialMedia?.youtube}\">Youtube</a>")
                        clinicYoutube.movementMethod = LinkMovementMethod.getInstance()
                    } else
                        clinicYoutube.visibility = View.GONE
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Lays the root out again whenever the fragment returns to the foreground.
        root?.requestLayout()
    }
}
