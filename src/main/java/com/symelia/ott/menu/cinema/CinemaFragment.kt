/*
 * Hosts a WebView that shows the cinema web page and hands lifecycle and command handling to a
 * CinemaPresenter. onStart has the presenter initialize, which calls back into loadUrl with the
 * stored return URL and the header map filled in onViewCreated; onStop lets the presenter tear
 * down. Every navigation passes through CinemaWebClient: URLs containing the command prefix go to
 * the presenter's checkUrl, and all others are loaded in the same WebView. On TV boxes, focus is
 * moved back to the WebView when the fragment is shown again and after each page finishes loading.
 */
package com.symelia.ott.menu.cinema

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.symelia.ott.DeviceSettings
import com.symelia.ott.R
import com.symelia.ott.base.BaseFragment
import com.symelia.ott.utils.Helper
import com.symelia.ott.utils.log

class CinemaFragment : BaseFragment() {

    /**
     * Created together with the fragment; the presenter calls back into loadUrl, so the view must
     * exist by the time onStart runs.
     */
    private var presenter: CinemaPresenter = CinemaPresenter(this)
    /**
     * Sent only with loads made through loadUrl; navigations reloaded inside CinemaWebClient go
     * out without these headers.
     */
    private val headers: MutableMap<String, String> = HashMap()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cinema, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        with(requireView().findViewById<WebView>(R.id.webView).settings) {
            javaScriptEnabled = true
        }

        requireView().findViewById<WebView>(R.id.webView).webViewClient = CinemaWebClient()
        requireView().findViewById<WebView>(R.id.webView).tag = TAG_CINEMA

        if (context != null)
            // onViewCreated runs before onStart, so this header is already set when the presenter
            // first loads a page.
            headers["http_id"] = context.let { Helper.getCinemaID(it!!) }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Only the transition to visible needs the focus handling below.
        if (hidden) return

        if (DeviceSettings.isTVBox) {
            requireView().findViewById<View>(R.id.webView).requestFocus()
        }
    }

    override fun onStart() {
        super.onStart()
        presenter.initialize()
    }

    override fun onStop() {
        // The presenter is torn down before the base onStop runs.
        presenter.prepareToDestroy()
        super.onStop()
    }

    fun loadUrl(url: String) {
        if (requireView().findViewById<WebView>(R.id.webView) == null) return

        log("url for loading -> $url")
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url, headers)
    }

    fun requestFocus() {
        requireView().findViewById<WebView>(R.id.webView).requestFocus()
    }

    // Intercepts navigation: command URLs are handed to the presenter,
    // everything else is loaded in the WebView itself.
    private inner class CinemaWebClient : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            log("url intercepted -> $url")
            if (url.contains("http://film.film/")) {
                presenter.checkUrl(url)
            } else {
                requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
            }
            // Returning true in both branches keeps the WebView from navigating on its own; every
            // non-command page is loaded by the explicit loadUrl call.
            return true
        }

        // Keeps focus on the loaded page on TV boxes
        override fun onPageFinished(view: WebView, url: String) {
            if (DeviceSettings.isTVBox) {
                requireView().findViewById<View>(R.id.webView).requestFocus()
            }
        }

    }

    companion object {
        /**
         * Used as the WebView's tag and as the screen name in the presenter's
         * ScreenStateChangedEvent.
         */
        const val TAG_CINEMA = "cinema"

        fun newInstance(): Fragment {
            return CinemaFragment()
        }
    }

}
