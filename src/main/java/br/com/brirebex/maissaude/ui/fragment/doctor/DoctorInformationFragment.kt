/*
 * Shows a doctor's profile page in a WebView, with a horizontal list of that doctor's content
 * mixes below it. setupWebView observes the current doctor. For each non-null doctor it stores the
 * id, loads the page with a night-mode flag and calls getContentMixes. getContentMixes requests
 * the playlist and observes the content mix, dropping videos that have no URL. CustomWebViewClient
 * shows the progress bar while a page loads and hides it when loading finishes. Almost every
 * change also calls onPageSelected(0) on the optional ViewPager2 callback.
 */
package br.com.brirebex.maissaude.ui.fragment.doctor

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Doctor
import br.com.brirebex.maissaude.ui.adapter.ContentMixListAdapter
import br.com.brirebex.maissaude.ui.viewmodel.CurrentDoctorViewModel
import br.com.brirebex.maissaude.ui.viewmodel.DoctorViewModel

/**
 * Every use of callback goes through a null check, so with no callback these notifications do
 * nothing.
 */
class DoctorInformationFragment(private val callback: ViewPager2.OnPageChangeCallback? = null) : Fragment() {

    private val TAG = "DoctorInformationFragment"
    private val currentDoctorViewModel = CurrentDoctorViewModel.getInstance()
    private val doctorViewModel = DoctorViewModel.getInstance()
    /**
     * This is read once when the fragment is built and may be null. setupWebView's observer
     * overwrites it with each doctor's id before it calls getContentMixes.
     */
    private var doctorId = currentDoctorViewModel.doctorId.value

    private var root: ConstraintLayout? = null

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var mixesList: RecyclerView
    private lateinit var tvContentMixes: TextView
    /**
     * One adapter lives for each fragment instance, and getContentMixes attaches it to mixesList
     * again for each doctor.
     */
    private val contentMixListAdapter = ContentMixListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_doctor_information, container, false)
        webView = view.findViewById(R.id.wvDoctorInformation)
        progressBar = view.findViewById(R.id.doctorInformationProgressIndicator)
        mixesList = view.findViewById(R.id.rvContentMixesList)
        tvContentMixes = view.findViewById(R.id.tvContentMixes)

        root = view.findViewById(R.id.fragment_doctor_information_root)

        return view
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs when the fragment is shown again after a hide; it relayouts and notifies the
        // callback.
        if (!hidden) {
            root?.requestLayout()
            callback?.onPageSelected(0)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWebView()
    }

    private fun getContentMixes(doctor: Doctor) {
        tvContentMixes.text = getString(R.string.contentMixesTitle, doctor.name)
        mixesList.adapter = contentMixListAdapter
        mixesList.layoutManager = LinearLayoutManager(
            requireContext(), LinearLayoutManager.HORIZONTAL, false
        )

        // doctorId was just set by the caller from this same doctor, so the non-null assertion
        // holds on that path.
        currentDoctorViewModel.getPlaylist(doctorId!!)

        // getContentMixes runs for every doctor emission. Removing the earlier observer keeps
        // exactly one registered, so each mix updates the list once.
        doctorViewModel.contentMix.removeObservers(viewLifecycleOwner)
        doctorViewModel.contentMix.observe(viewLifecycleOwner) {
            Log.i(TAG, "getContentMixes: $it")
            // A null mix clears the adapter and hides both the list and its title.
            if (it == null) {
                contentMixListAdapter.updateList(arrayListOf())
                mixesList.visibility = View.GONE
                tvContentMixes.visibility = View.GONE
            } else {
                // Videos whose urlString is null or empty are dropped; for example, three videos
                // with one empty URL give two rows. A null selectVideos gives an empty list, yet
                // the list and title stay visible.
                val list = it.selectVideos
                    ?.filter { playlistVideo -> !playlistVideo.urlString.isNullOrEmpty() }
                    ?.toMutableList() ?: mutableListOf()

                contentMixListAdapter.updateList(list)
                mixesList.visibility = View.VISIBLE
                tvContentMixes.visibility = View.VISIBLE
            }

            callback?.onPageSelected(0)
        }
    }

    private fun setupWebView() {
        // 1 when the device is in night mode, 0 otherwise
        var isDark = 0
        // Only the night bits of uiMode are compared. If configuration or uiMode is null, the
        // comparison fails and isDark stays 0.
        if (resources.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            isDark = 1
        }

        // The client is set before the observer, so the first load already drives the progress
        // bar.
        webView.webViewClient = CustomWebViewClient(progressBar, callback)
        currentDoctorViewModel.doctor.observe(viewLifecycleOwner) {
            if (it != null) {
                doctorId = it.id
                progressBar.visibility = View.VISIBLE
                // The progress bar is shown before the load starts, and isDark is sent in the
                // query as 0 or 1.
                webView.loadUrl("https://app.health-channel.example/api/doctor/doctor/${it.id}?isDark=$isDark")
                callback?.onPageSelected(0)
                getContentMixes(it)
            }
        }

        // The callback is also notified once after setup, even before any doctor arrives.
        callback?.onPageSelected(0)
    }

    private class CustomWebViewClient(
        val progressBar: ProgressBar,
        private val callback: ViewPager2.OnPageChangeCallback?) : WebViewClient() {
        override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
            // Returning true after loading the URL here keeps every link navigation inside this
            // WebView, with the progress bar shown.
            webView?.loadUrl(request?.url.toString())
            progressBar.visibility = View.VISIBLE
            callback?.onPageSelected(0)
            return true
        }

        override fun onReceivedError(webView: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Searched from the window's root, as the error text is not inside the WebView.
            val errorText = webView?.rootView?.findViewById<TextView>(R.id.errorTextWebView)
            // The error text is the error object's string form; if error is null, it becomes
            // "null".
            errorText?.text = "$error"
            callback?.onPageSelected(0)
            super.onReceivedError(webView, request, error)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // This pairs with onPageStarted: the bar is visible from the start of each page load
            // until it finishes.
            progressBar.visibility = View.GONE
            callback?.onPageSelected(0)
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
            callback?.onPageSelected(0)
            super.onPageStarted(view, url, favicon)
        }
    }

    override fun onResume() {
        super.onResume()
        // Requests a fresh layout on every resume; root is null only before onCreateView.
        root?.requestLayout()
    }
}
