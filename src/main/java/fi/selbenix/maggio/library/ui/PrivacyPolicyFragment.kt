/*
 * Shows a privacy policy HTML file from the asset pack in an MRAID WebView that loads pages from a
 * local HTTP server, then closes itself through the navigation coordinator. newInstance stores the
 * file name and closeable flag in the arguments, and onCreate reads them back. onCreateView starts
 * the server, builds the WebView, the toolbar and the inset padding, and starts the page load.
 * When input is missing, closeAfterViewCreated sets a flag, and onResume then posts close(). The
 * close button and the MraidConsentListener callback also call close().
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.LocaleContext

import java.io.File
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class PrivacyPolicyFragment : Fragment() {

    public companion object {

        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"

        /**
         * The values go into the arguments Bundle, so the system can restore them when it
         * recreates the fragment.
         */
        public fun newInstance(fileName: String, closeable: Boolean): PrivacyPolicyFragment {
            val fragment = PrivacyPolicyFragment()
            val args = Bundle()
            args.putString(POLICY_FILE_NAME_KEY, fileName)
            args.putBoolean(CLOSEABLE_KEY, closeable)
            fragment.arguments = args

            return fragment
        }
    }

    private val localeContext: LocaleContext = Provider.static.localeContext

    private val nativeRequestQueue: IUrlDownloadQueue = Provider.static.nativeRequestQueue

    private val assetPackHtmlProvider: AssetPackHtmlProvider = Provider.static.assetPackHtmlProvider

    private val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    private val insetsViewModel: InsetsViewModel by activityViewModels()

    private var filename: String? = null

    private var closeable: Boolean = false

    /**
     * This flag is set whenever no policy can be shown. onResume checks it, so the fragment is
     * closed after it resumes rather than during creation.
     */
    private var closeAfterViewCreated: Boolean = false

    private var httpServer: NewsArticleHttpServer? = null

    private var mraidWebViewWrapper: MraidWebViewWrapper? = null

    private var mraidConsentListener: MraidConsentListener? = null

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private val newsFeedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?
        get() = Provider.async?.privacyPolicyConsent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The let block evaluates to Unit, so the elvis branch runs only when the file name is
        // null. In that case closeable stays false and closing is deferred.
        filename = arguments?.getString(POLICY_FILE_NAME_KEY)
        filename?.let {
            closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
        } ?: closeAfterViewCreated()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, container, false)
        // If the inflated root is not a LinearLayout, the method returns no view at all but still
        // flags the fragment for closing.
        val layout: LinearLayout = view as? LinearLayout ?: run {
            closeAfterViewCreated()
            return null
        }

        val filename: String = filename ?: run {
            closeAfterViewCreated()
            return layout
        }

        // Only load the policy when the asset pack contains the file
        val fileFromPolicy = assetPackHtmlProvider.file(AssetPackHtmlFile.File(filename))
        // fileToLoad is the file name itself, kept only when the provider found that file. For
        // example, a name missing from the pack yields null, so an empty layout is returned and
        // closing is deferred.
        val fileToLoad: String? = filename.takeIf { fileFromPolicy != null }
        fileToLoad ?: run {
            closeAfterViewCreated()
            return layout
        }

        val assetsDir: () -> String? = { assetPack?.assetsDir }
        val mraidFileProvider: () -> File? =
            newsFeedProviderFactory?.mraidFileProvider ?: { null }
        // onCreateView can run again for the same fragment instance, so any server from an earlier
        // call is stopped before it is replaced.
        httpServer?.stop()
        httpServer = NewsArticleHttpServer(assetsDir,
            mraidFileProvider,
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor)
        httpServer?.start()


        val storage: KeyValueStore =
            context?.let { EditionsReader.getGlobalKeyValueStore(it) }!!
        val wrapper = MraidWebViewWrapper(requireContext(), storage, nativeRequestQueue)
        val webView: WebView = wrapper.webView
        mraidWebViewWrapper = wrapper
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT)
        webView.layoutParams = params

        layout.addView(webView)

        // Falls back to port 80 when there is no server or it reports no port.
        val portNumber: Int = httpServer?.listeningPort ?: 80
        // config is null when the async provider has no consent object yet, or when that object is
        // not a PrivacyPolicyConsent.
        val config = privacyPolicyConsent as? PrivacyPolicyConsent
        val urlToLoad = newsArticleHttpUrlFactory.appAsset(portNumber, fileToLoad)

        webView.settings.domStorageEnabled = true

        val listener =
            MraidConsentListener(config) { close() }
        wrapper.listener = listener
        mraidConsentListener = listener

        // Links inside the policy open outside the app
        webView.webViewClient = object : WebViewClient() {
            // Every resource request goes to the shared URL interceptor. A null result lets the
            // WebView load the request itself.
            override fun shouldInterceptRequest(
                view: WebView, request: WebResourceRequest,
            ): WebResourceResponse? {
                return Provider.static.urlInterceptor.interceptRequest(request)
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView, url: String
            ): Boolean {
                // Always returns true, so the WebView never navigates away from the policy.
                // Without a context, the link is simply dropped.
                val context = context ?: return true
                CommonIntentLauncher.openUrl(url, context)
                return true
            }


        }

        val closeButton: Button = layout.findViewById(R.id.m_closeable_webview_close_button)
        val toolbar: Toolbar = layout.findViewById(R.id.m_closeable_webview_toolbar)
        if (closeable) {
            closeButton.visibility = View.VISIBLE
            closeButton.text = localeContext.getString(R.string.ui_close_button)
            closeButton.setOnClickListener { close() }
        } else {
            toolbar.visibility = View.GONE
            layout.setBackgroundColor(Color.TRANSPARENT)
            webView.setBackgroundColor(Color.TRANSPARENT)
        }

        // The client, the listener and DOM storage are all set before this call, so they apply to
        // the first page load and its requests.
        webView.loadUrl(urlToLoad)

        // On each inset emission the top padding is set, then the bottom, while left and right
        // padding are kept. Collection runs in the view lifecycle scope, so it ends when this view
        // is destroyed.
        insetsViewModel.insets.onEach { insets ->
            layout.setPadding(layout.paddingLeft,
                insets.top,
                layout.paddingRight,
                layout.paddingBottom)
            layout.setPadding(layout.paddingLeft,
                layout.paddingTop,
                layout.paddingRight,
                insets.bottom)
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        return layout
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the server started in onCreateView, so its listening port is released.
        httpServer?.stop()
    }

    override fun onResume() {
        super.onResume()
        if (closeAfterViewCreated) {
            // A zero delay still posts close() to a later pass of the looper, after onResume
            // returns. Each resume while the flag is set posts another close.
            postDelayed(AndroidVersionUtils.currentLooperHandler(), 0) { close() }
        }
    }

    private fun closeAfterViewCreated() {
        closeAfterViewCreated = true
    }

    private fun close() {
        // Does nothing while no navigation coordinator is available.
        navigationCoordinator?.closeFragment(this)
    }

}
