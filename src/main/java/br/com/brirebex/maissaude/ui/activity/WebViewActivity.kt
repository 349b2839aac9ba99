/*
 * Shows an article, passed as a Parcelable extra, in a WebView by loading a blog URL built from
 * its slug and a dark-mode flag. The same URL can be shared as plain text, and the back button
 * closes the screen. CustomWebViewClient shows the progress bar while a page loads, hides it when
 * the load ends, and writes load errors into a text view. initFields has to run first, because
 * every other step uses the lateinit views it sets.
 */
package br.com.brirebex.maissaude.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.model.Article

class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var backButton: ImageButton
    private lateinit var shareButton: ImageButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        initFields()
        // The extra must be present, because the cast to a non-null Article throws otherwise.
        val article: Article = intent.getParcelableExtra("article") as Article
        webView.webViewClient = CustomWebViewClient(progressBar)
        // 1 when the system is in night mode and 0 otherwise. It is passed as the isDark query
        // value.
        val isDark: Int = if (resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) 1 else 0
        // Without a slug nothing is loaded and the share button is given no listener.
        if(article.slug != null){
            val slug = article.slug
            progressBar.visibility = View.VISIBLE
            webView.loadUrl("https://app.articles.example/api/blog/${slug}?isDark=${isDark}")
            // Transparent so the layout background shows through while the page draws.
            webView.setBackgroundColor(Color.TRANSPARENT)
            shareButton.setOnClickListener {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    putExtra(Intent.EXTRA_TEXT, "https://app.articles.example/api/blog/${slug}?isDark=${isDark}")
                    type = "text/plain"
                }
                // A chooser with no title lets the user pick the app that receives the text.
                startActivity(Intent.createChooser(sendIntent, null))
            }
        }
        backButtonListener()
    }

    private fun initFields() {
        webView = findViewById(R.id.webViewArticle)
        progressBar = findViewById(R.id.progressIndicatorWebView)
        backButton = findViewById(R.id.webViewBackButton)
        shareButton = findViewById(R.id.webViewShareButton)

    }

    private fun backButtonListener() {
        backButton.setOnClickListener {
            finish()
        }
    }

    private class CustomWebViewClient(val progressBar: ProgressBar) : WebViewClient() {
        /**
         * Loads the new URL in this same WebView and shows the bar until onPageFinished hides it.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            progressBar.visibility = View.VISIBLE
            view?.loadUrl(request?.url.toString())
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Looks up the error text view from the root of the WebView's view hierarchy and shows
            // the error object's string there.
            view?.rootView?.findViewById<TextView>(R.id.errorTextWebView)?.text =  error.toString()
            super.onReceivedError(view, request, error)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout.
            progressBar.visibility = View.INVISIBLE
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
            super.onPageStarted(view, url, favicon)
        }
    }


}
