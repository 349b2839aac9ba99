/*
 * Shows a doctor's clinic details: image, address, phone, service days, insurances, payment
 * methods, website and social links. Views are bound once in onViewCreated. After that, every
 * non-null doctor emitted by the shared CurrentDoctorViewModel fills each section that has data
 * and hides the rest, together with its title and divider. The optional ViewPager2 callback is
 * told that page 2 is selected after binding, during and after each doctor update, and when the
 * fragment is shown again. The root layout is re-measured on resume and on unhide.
 */
package br.com.brirebex.maissaude.ui.fragment.doctor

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
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager2.widget.ViewPager2

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.ui.adapter.InsuranceListAdapter
import br.com.brirebex.maissaude.ui.adapter.PaymentListAdapter
import br.com.brirebex.maissaude.ui.adapter.ServiceDaysListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel

import com.facebook.drawee.view.SimpleDraweeView

/**
 * Both constructor values are optional. When callback is null, every onPageSelected(2)
 * notification in this class is skipped.
 */
class DoctorClinicFragment(
    private val callback: ViewPager2.OnPageChangeCallback? = null,
    private val isOnlyCompany: Boolean = false
) : Fragment() {

    private val TAG = "DoctorClinicFragment"
    private lateinit var clinicImage: SimpleDraweeView
    private lateinit var clinicAddress: TextView
    private lateinit var clinicAddressPt2: TextView
    private lateinit var clinicPhone: TextView
    private lateinit var clinicPhoneTitle: TextView
    private lateinit var clinicPhoneDivisor: View
    private lateinit var clinicServiceDays: RecyclerView
    private lateinit var clinicServiceDaysTitle: TextView
    private lateinit var clinicServiceDaysDivisor: View
    private lateinit var clinicInsurance: RecyclerView
    private lateinit var clinicInsuranceTitle: TextView
    private lateinit var clinicInsuranceDivisor: View
    private lateinit var clinicPaymentMethods: RecyclerView
    private lateinit var clinicPaymentTitle: TextView
    private lateinit var clinicPaymentDivisor: View
    private lateinit var clinicSite: TextView
    private lateinit var clinicSiteTitle: TextView
    private lateinit var clinicSiteDivisor: View
    private lateinit var clinicFacebook: TextView
    private lateinit var clinicInstagram: TextView
    private lateinit var clinicYoutube: TextView
    private lateinit var clinicSocialMediaLnl: LinearLayout
    private lateinit var clinicSocialMediaTitle: TextView
    private lateinit var clinicSocialMediaDivisor: View
    private lateinit var insuranceListAdapter: InsuranceListAdapter
    private lateinit var paymentListAdapter: PaymentListAdapter
    /**
     * Nullable rather than lateinit, so the safe-call requestLayout in onResume and
     * onHiddenChanged does nothing if no view has been bound yet.
     */
    private var root: ConstraintLayout? = null
    /**
     * Obtained through getInstance, so this fragment reads whichever doctor that shared view model
     * currently holds.
     */
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_doctor_clinic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFields(view)
    }

    /**
     * Only the transition to shown (hidden == false) matters: it re-measures the root and repeats
     * the page 2 notification.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            root?.requestLayout()
            callback?.onPageSelected(2)
        }
    }

    /**
     * Looks up every view from the inflated layout, sets the fixed layout managers and subscribes
     * to doctor updates. It must run after inflation, because all lateinit fields are assigned
     * here.
     */
    private fun initFields(view: View) {
        clinicImage = view.findViewById(R.id.ivClinicImage)
        clinicAddress = view.findViewById(R.id.tvClinicAddress)
        clinicAddressPt2 = view.findViewById(R.id.tvClinicAddressPt2)
        clinicPhone = view.findViewById(R.id.tvClinicPhone)
        clinicPhoneDivisor = view.findViewById(R.id.clinicDivisor1)
        clinicPhoneTitle = view.findViewById(R.id.tvNameClinicPhone)
        clinicServiceDays = view.findViewById(R.id.rvClinicServiceDays)
        clinicServiceDaysDivisor = view.findViewById(R.id.clinicDivisor2)
        clinicServiceDaysTitle = view.findViewById(R.id.tvNameClinicServiceDays)
        clinicInsurance = view.findViewById(R.id.recyclerViewClinicInsurance)
        clinicInsuranceDivisor = view.findViewById(R.id.clinicDivisor3)
        clinicInsuranceTitle = view.findViewById(R.id.tvNameClinicInsurance)
        clinicPaymentMethods = view.findViewById(R.id.recyclerViewClinicPaymentMethods)
        clinicPaymentDivisor = view.findViewById(R.id.clinicDivisor4)
        clinicPaymentTitle = view.findViewById(R.id.tvNameClinicPaymentMethods)
        clinicSite = view.findViewById(R.id.tvClinicSite)
        clinicSiteTitle = view.findViewById(R.id.tvNameClinicSite)
        clinicSiteDivisor = view.findViewById(R.id.clinicDivisor5)
        clinicSocialMediaLnl = view.findViewById(R.id.socialMediaLinearLayout)
        clinicSocialMediaTitle = view.findViewById(R.id.tvNameClinicSocialMedia)
        clinicSocialMediaDivisor = view.findViewById(R.id.clinicDivisor6)
        clinicFacebook = view.findViewById(R.id.tvClinicFacebook)
        clinicInstagram = view.findViewById(R.id.tvClinicInstagram)
        clinicYoutube = view.findViewById(R.id.tvClinicYoutube)
        root = view.findViewById(R.id.fragment_doctor_review_root)

        // Span count 1 with HORIZONTAL orientation gives one row that scrolls sideways, used for
        // both the insurance and payment lists.
        clinicInsurance.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
        clinicPaymentMethods.layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)

        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. A
        // null doctor emission changes nothing on screen.
        currentDoctorViewModel.doctor.observe(viewLifecycleOwner) { doctor: Doctor? ->
            doctor?.let {
                callback?.onPageSelected(2)

                // Image and Address
                it.company?.let { company ->
                    company.companyImageUrl?.let { imageUrl ->
                        clinicImage.setImageURI(imageUrl)
                    } ?: run {
                        clinicImage.visibility = View.GONE
                    }
                    // Missing address parts become empty strings, so the R.string.address1 and
                    // address2 formats always get all their arguments.
                    clinicAddress.text = getString(R.string.address1, company.address?.street ?: "", company.address?.number ?: "", company.address?.neighborhood ?: "")
                    clinicAddressPt2.text = getString(R.string.address2, company.address?.city ?: "", company.address?.state ?: "")
                } ?: run {
                    clinicImage.visibility = View.GONE
                    clinicAddress.visibility = View.GONE
                    clinicAddressPt2.visibility = View.GONE
                }

                // Phone
                var phone = it.phone
                // Normalises the phone. If it contains "+55" anywhere, the first three characters
                // are dropped. Then, when more than two characters remain, the first two go in
                // parentheses. For example, "+5511987654321" becomes "11987654321" and then "(11)
                // 987654321".
                phone?.let { ph ->
                    if (ph.contains("+55")) {
                        phone = ph.substring(3)
                    }
                    // phone is a var captured by the lambda, so the compiler cannot smart-cast it.
                    // It is non-null here because it holds either ph or a substring of ph.
                    if (phone?.length!! > 2) {
                        val ddd = phone?.substring(0, 2)
                        val number = phone?.substring(2)
                        phone = "($ddd) $number"
                    }
                }

                // An empty result hides the phone, its title and its divider. Both an empty
                // original value and a bare "+55" end up here.
                if (!phone.isNullOrEmpty()) {
                    clinicPhone.text = phone
                } else {
                    clinicPhone.visibility = View.GONE
                    clinicPhoneDivisor.visibility = View.GONE
                    clinicPhoneTitle.visibility = View.GONE
                }

                // Service Days
                val serviceDays = it.company?.serviceDays
                if (!serviceDays.isNullOrEmpty()) {
                    // A vertical LinearLayoutManager is attached only when there are days to show.
                    // Otherwise the whole section is hidden.
                    clinicServiceDays.adapter = ServiceDaysListAdapter(serviceDays)
                    clinicServiceDays.layoutManager = LinearLayoutManager(requireContext())
                } else {
                    clinicServiceDays.visibility = View.GONE
                    clinicServiceDaysDivisor.visibility = View.GONE
                    clinicServiceDaysTitle.visibility = View.GONE
                }

                // Insurance
                val insurances = it.insurances
                if (!insurances.isNullOrEmpty()) {
                    // A fresh adapter is created on every emission. filterNotNull drops null
                    // entries, so a list holding only nulls still shows the section, but with no
                    // items.
                    insuranceListAdapter = InsuranceListAdapter()
                    clinicInsurance.adapter = insuranceListAdapter
                    insuranceListAdapter.updateList(insurances.filterNotNull())
                } else {
                    clinicInsurance.visibility = View.GONE
                    clinicInsuranceTitle.visibility = View.GONE
                    clinicInsuranceDivisor.visibility = View.GONE
                }

                // Payment Methods
                val payments = mutableListOf<String>()
                // Labels are added in a fixed order: cash, credit, debit, Pix. A null payment
                // object adds nothing, so the section is hidden.
                if (it.payment?.cash == true) payments.add("Dinheiro")
                if (it.payment?.credit == true) payments.add("Crédito")
                if (it.payment?.debit == true) payments.add("Débito")
                if (it.payment?.pix == true) payments.add("Pix")

                if (payments.isNotEmpty()) {
                    paymentListAdapter = PaymentListAdapter()
                    clinicPaymentMethods.adapter = paymentListAdapter
                    paymentListAdapter.updateList(payments)
                } else {
                    clinicPaymentMethods.visibility = View.GONE
                    clinicPaymentDivisor.visibility = View.GONE
                    clinicPaymentTitle.visibility = View.GONE
                }

                // Website
                val site = it.site
                // The site is shown as plain text without a link movement method.
                if (!site.isNullOrEmpty()) {
                    clinicSite.text = site
                } else {
                    clinicSiteTitle.visibility = View.GONE
                    clinicSiteDivisor.visibility = View.GONE
                    clinicSite.visibility = View.GONE
                }

                // Social Media
                val facebook = it.socialMedia?.facebook
                val instagram = it.socialMedia?.instagram
                val youtube = it.socialMedia?.youtube

                // The whole social block is hidden only when all three values are null or empty.
                // Otherwise each link is shown or hidden on its own, and VISIBLE is set
                // explicitly.
                if (facebook.isNullOrEmpty() && instagram.isNullOrEmpty() && youtube.isNullOrEmpty()) {
                    clinicSocialMediaLnl.visibility = View.GONE
                    clinicSocialMediaTitle.visibility = View.GONE
                    clinicSocialMediaDivisor.visibility = View.GONE
                } else {
                    if (!facebook.isNullOrEmpty()) {
                        clinicFacebook.visibility = View.VISIBLE
                        // The URL is placed in an anchor's href and parsed with Html.fromHtml.
                        // LinkMovementMethod makes the resulting span respond to taps.
                        clinicFacebook.text = Html.fromHtml("<a href=\"$facebook\">Facebook</a>")
                        clinicFacebook.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        clinicFacebook.visibility = View.GONE
                    }

                    if (!instagram.isNullOrEmpty()) {
                        clinicInstagram.visibility = View.VISIBLE
                        clinicInstagram.text = Html.fromHtml("<a href=\"$instagram\">Instagram</a>")
                        clinicInstagram.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        clinicInstagram.visibility = View.GONE
                    }

                    if (!youtube.isNullOrEmpty()) {
                        clinicYoutube.visibility = View.VISIBLE
                        clinicYoutube.text = Html.fromHtml("<a href=\"$youtube\">Youtube</a>")
                        clinicYoutube.movementMethod = LinkMovementMethod.getInstance()
                    } else {
                        clinicYoutube.visibility = View.GONE
                    }
                }

                // Notifies page 2 again after every section has been filled or hidden, so any
                // listener sees the final layout.
                callback?.onPageSelected(2)
            }
        }

        // Runs once at binding time, whether or not a doctor has been emitted yet.
        callback?.onPageSelected(2)
    }

    /**
     * Re-measures the root on each resume, in case section visibility changed while the fragment
     * was not in the foreground.
     */
    override fun onResume() {
        super.onResume()
        root?.requestLayout()
    }
}
