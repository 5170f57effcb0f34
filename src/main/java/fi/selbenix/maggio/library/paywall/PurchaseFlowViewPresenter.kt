/*
 * Hosts a paywall or purchase-flow HTML page in an MRAID web view inside a container and keeps the
 * page's purchase, entitlement and sign-in context up to date. presentView builds the web view,
 * starts loading an asset-pack HTML file (through a local HTTP server when a port is given,
 * otherwise as a file URL) and subscribes to entitlement, OAuth2 credential and window-inset
 * updates. URLs the page navigates to are matched against purchase-flow callbacks and routed to
 * listener calls, native sign-in or registration screens, universal links or other local HTML
 * screens. Calls from the page's JavaScript interface change the flow state and push refreshed
 * context through updateHtmlContext. Any context push is silently skipped until presentView has
 * run and again after dispose.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.Edition
import fi.selbenix.editions.reader.EditionsReader
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.SimpleIapProduct
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.entitlements.EntitlementsUpdate
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.login.oauth2.OAuth2Credentials
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.news.InjectionContextProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LogOutInteractor
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.maggio.library.util.toFileUrl
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Serves as both the JavaScript interface listener for the page and the purchase error listener;
 * httpServerPort being non-null chooses the HTTP-server load path in loadHtmlFile.
 */
class PurchaseFlowViewPresenter @JvmOverloads constructor(
  private val httpServerPort: Int? = null,
  private val htmlProvider: AssetPackHtmlProvider,
  private val initialHtmlFile: AssetPackHtmlFile,
  private val containerView: ViewGroup,
  internal val paywall: NewsPaywall?,
  internal val iapContext: PaywallIapContext?,
  internal val accessInformation: Single<String>,
  private val scope: CoroutineScope,
  val initialContext: String = "",
  private val configuration: Configuration = Configuration(),
  internal val mediaUploadHelper: WebViewMediaUploadHelper? = null
) : PaywallJavascriptInterface.Listener, PaywallIapContext.PurchaseErrorListener {

  /**
   * Set by presentView and cleared by dispose; while null, updateHtmlContext returns at once and
   * the load methods touch no web view.
   */
  private var mraidWebViewWrapper: MraidWebViewWrapper? = null

  internal val context = containerView.context
  private val logOutInteractor = LogOutInteractor()
  private val globalKeyValueStore = EditionsReader.getGlobalKeyValueStore(context)
  internal val webViewHttpEventProcessor = WebViewHttpEventProcessor()
  private val userProfile = Provider.static.userProfile
  private val nativeRequestQueue = Provider.static.nativeRequestQueue
  private val screenTracker = Provider.static.screenTracker
  private val fsExecutor = ExecutorPool.fsExecutor
  private val uiExecutor = ExecutorPool.uiExecutor
  /**
   * Local overrides of product states, such as PURCHASING or PURCHASE_ERROR, laid over the
   * provider's list by iapProducts().
   */
  private var iapProducts: List<SimpleIapProduct>? = null
  private val disposeBag = CompositeDisposable()
  private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory
  private val windowInsets = Provider.windowInsets

  /**
   * Article context that this purchase flow is referring to.
   */
  internal var articleContext: ArticleContext? = null
  /**
   * Injection context that this purchase flow is referring to.
   */
  internal var injectionContext: InjectionContext? = null
  var listener: Listener? = null
  /**
   * Only UNKNOWN makes a finished page load push context; the JavaScript callbacks move it to the
   * other states and an entitlement failure moves it back.
   */
  internal var state = State.UNKNOWN
  /**
   * Completed at most once: complete() clears it, so later calls do nothing.
   */
  private var requestCompletable: RequestCompletable? = null

  init {
    // Re-pushes the page context whenever the IAP product list changes; before presentView this
    // returns without effect.
    iapContext?.onUpdateIapProductsCallback = {
      updateHtmlContext()
    }
  }

  /**
   * Called on sign-in, on a return-to-front-page callback and on dispose.
   */
  internal fun complete() = run {
    requestCompletable?.complete()
    requestCompletable = null
  }

  /**
   * These getters read Provider on every access and return null while Provider.async is null.
   */
  private val entitlementsProvider
    get() = Provider.async?.entitlementsProvider

  internal val loginStateProvider
    get() = Provider.async?.loginStateProvider

  private val navigationCoordinator
    get() = Provider.navigationCoordinator.value

  internal val oauth2LoginManager
    get() = Provider.async?.oauth2LoginManager

  private val purchaseInfoProvider
    get() = Provider.async?.purchaseInfoProvider

  internal val universalLinkOpener
    get() = Provider.universalLinkOpener.value

  private val userTokenGateway
    get() = Provider.async?.tokenGateway

  enum class State {
    UNKNOWN,
    WAITING_FOR_SIGN_IN,
    PURCHASING,
    RESTORING
  }

  /**
   * Receives the user-facing actions; the web view's callback handler uses the instance set before
   * presentView, while onClose reads the current one.
   */
  interface Listener {
    fun onCloseButtonClicked()
    fun onStartPurchase(productIdentifier: String)
    fun onRestorePurchases()
    fun onResetMeterClicked()
    fun onCloseViewRequest()
  }

  /**
   * handleActionsAsUniversalLinks only takes effect when a universal link opener exists;
   * isNestedScrollView is passed to the web view wrapper.
   */
  data class Configuration(
    val handleActionsAsUniversalLinks: Boolean = false,
    val isNestedScrollView: Boolean = false
  )

  /**
   * The uuid keys the entry in InjectionContextProvider.contexts and names the URL path segment
   * for the injected context.
   */
  interface InjectionContext {
    val uuid: UUID
    val context: Map<String, Any?>
    var additionalContext: Map<String, String>
  }

  class InjectionContextDefault(override var additionalContext: Map<String, String> = emptyMap()) : InjectionContext {
    override val uuid = UUID.randomUUID()

    /**
     * Initialised once from the constructor argument, so assigning additionalContext later does
     * not change this map.
     */
    override val context: Map<String, Any?> = additionalContext
  }

  class InjectionContextEdition(val edition: Edition? = null, override var additionalContext: Map<String, String> = emptyMap()) : InjectionContext {
    override val uuid = UUID.randomUUID()
    /**
     * Rebuilt on each read, so later changes to additionalContext show up; its entries are put
     * after "issue", so an additionalContext key "issue" replaces the edition block.
     */
    override val context: Map<String, Any?>
      get() {
        val context = mutableMapOf<String, Any?>()
        edition?.let {
          context["issue"] = mapOf(
              "IssueName" to it.title,
              "ProductTag" to it.productTag,
              "ProductName" to it.productName,
              "IssueGuid" to it.id
          )
        }

        context.putAll(additionalContext)
        return context
      }
  }

  /**
   * Purchased products always come from the provider; the others prefer a cached entry with the
   * same id. Example: provider A PURCHASED and B NOT_PURCHASED with cache B PURCHASING gives A
   * PURCHASED, B PURCHASING. Cached ids the provider lacks are dropped; with no provider the list
   * is empty.
   */
  private fun iapProducts(): List<SimpleIapProduct> = purchaseInfoProvider
      ?.allProducts
      ?.map {
        if (it.state == SimpleIapProduct.State.PURCHASED) {
          it
        } else {
          iapProducts?.firstOrNull { product -> product.id == it.id } ?: it
        }
      } ?: emptyList()

  @SuppressLint("AddJavascriptInterface")
  private fun loadHtmlFile(webView: MraidWebViewWrapper?, htmlFile: AssetPackHtmlFile, publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
    // The page reaches this presenter through the RichieAndroidPaywallJSI object, registered
    // before any load starts.
    webView?.webView?.addJavascriptInterface(PaywallJavascriptInterface(this@PurchaseFlowViewPresenter), "RichieAndroidPaywallJSI")
    if (httpServerPort != null) {
      val basePath: String
      var injectionContextPath = ""
      val injectionContextResult = injectionContext?.context
      // Only a context with a non-empty map is registered; it then adds a path segment such as
      // "injectionContext-<uuid>/" to the base URL.
      if (injectionContext != null && injectionContextResult != null && injectionContextResult.isNotEmpty()) {
        InjectionContextProvider.contexts[injectionContext.uuid.toString()] = injectionContext
        injectionContextPath = "injectionContext-${injectionContext.uuid}/"
      }
      // With a publisher id the page resolves relative resources against that article's assets;
      // otherwise against the HTML file's parent folder among app assets.
      if (publisherId != null) {
        basePath = newsArticleHttpUrlFactory.articleAssets(httpServerPort, publisherId, contentHash, injectionContextPath)
      } else {
        val htmlParentPath = htmlProvider.relativeAssetParent(htmlFile)
        basePath = newsArticleHttpUrlFactory.appAsset(httpServerPort, htmlParentPath ?: "", injectionContextPath)
      }
      // The file is read on the file-system executor and the web view is used only back on the UI
      // executor.
      fsExecutor.execute {
        val htmlDataString = htmlProvider.file(htmlFile)?.let { file ->
          Helpers.loadStringFromDisk(file)
        }
        uiExecutor.execute {
          if (htmlDataString != null) {
            // The base URL lets relative links in the HTML resolve through the local HTTP server.
            webView?.webView?.loadDataWithBaseURL(basePath, htmlDataString, "text/html; charset=UTF-8", "UTF-8", "")
          } else {
            // An unreadable or missing file ends the flow and removes its view.
            dispose(true)
          }
        }
      }
    } else {
      // A missing file disposes the flow and removes its view, the same as a failed read in the
      // server branch. It is posted, so a web view still being built is stored and attached first.
      val file = htmlProvider.file(htmlFile) ?: run {
        containerView.post { dispose(true) }
        return
      }
      // Without a server the page's relative resources resolve against the file's own folder.
      webView?.webView?.loadUrl(file.toFileUrl())
    }
  }

  internal fun loadRegisterScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
    loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.Register, publisherId, contentHash, injectionContext)
  }

  internal fun loadSignInScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
    loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.SignInScreen, publisherId, contentHash, injectionContext)
  }

  internal fun loadSubscribeScreen(publisherId: String?, contentHash: String?, injectionContext: InjectionContext?) {
    loadHtmlFile(mraidWebViewWrapper, AssetPackHtmlFile.PaywallScreen, publisherId, contentHash, injectionContext)
  }

  /**
   * The cache is refreshed with the merged list after the change is applied. The modified entry
   * is therefore stored in iapProducts and reaches later HTML updates too.
   */
  private fun subscriptionProductsWithModifiedProduct(productIdentifier: String, state: SimpleIapProduct.State) =
      iapProducts()
          .map { product ->
            if (product.id == productIdentifier) {
              SimpleIapProduct(productIdentifier, state)
            } else {
              product
            }
          }
          .also { iapProducts = it }

  /**
   * Defaults are evaluated per call, so each push uses the current merged product list; the work
   * runs as updateHtmlContextAction in scope.
   */
  private fun updateHtmlContext(subscriptionProducts: List<SimpleIapProduct> = iapProducts(), isRestoring: Boolean = false, oauth2Credentials: OAuth2Credentials? = null) {
    val webViewWrapper = mraidWebViewWrapper ?: return
    scope.launchWithOuterScope(updateHtmlContextAction(oauth2Credentials, this, webViewWrapper, subscriptionProducts, isRestoring))
  }

  @Suppress("DEPRECATION")
  private fun webView(html: AssetPackHtmlFile, articleContext: ArticleContext?, injectionContext: InjectionContext?): MraidWebViewWrapper {
    val webViewWrapper = MraidWebViewWrapper(context, globalKeyValueStore, nativeRequestQueue, configuration.isNestedScrollView)

    webViewWrapper.webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    webViewWrapper.webView.settings.domStorageEnabled = true
    webViewWrapper.webView.id = R.id.m_purchase_flow_web_view
    // Captured once, so the callback routing below uses the listener, coordinator and login
    // manager present when the web view is built.
    val listener = listener
    val navigationCoordinator = navigationCoordinator
    val oauth2LoginManager = oauth2LoginManager

    webViewWrapper.listener = object : MraidWebViewWrapper.Listener {
      override fun onWebViewLoaded(isLocalFile: Boolean) {
        // Only a first load in UNKNOWN pushes context; in the other states the page is left as it
        // is until the next update.
        when (state) {
          State.UNKNOWN -> {
            updateHtmlContext()
          }
          State.WAITING_FOR_SIGN_IN -> {
            // no-op
          }
          State.RESTORING -> {
            // no-op
          }
          State.PURCHASING -> {
            // no-op
          }
        }
      }

      override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) {}

      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
          Provider.static.urlInterceptor.interceptRequest(request)

      override fun skipOverrideUrlLoading(view: View, url: String): Boolean = false

      // Returns true when the URL is handled here and the web view must not load it; false lets it
      // load. Each call first replaces additionalContext with the callback's params, or an empty
      // map for URLs that are no callback.
      override fun contentInterceptedByClient(url: String): Boolean {
        val webViewCallback = PurchaseFlowWebViewCallbacks.onCallback(url)
        injectionContext?.additionalContext = webViewCallback?.params ?: emptyMap()

        return when (webViewCallback) {
          is PurchaseFlowWebViewCallbacks.Callback.ReturnToFrontPage -> {
            listener?.onCloseButtonClicked()
            complete()
            true
          }
          is PurchaseFlowWebViewCallbacks.Callback.CloseView -> {
            listener?.onCloseViewRequest()
            true
          }
          is PurchaseFlowWebViewCallbacks.Callback.UniversalLink -> {
            handleUniversalLink(articleContext, webViewCallback.url)
            true
          }
          is PurchaseFlowWebViewCallbacks.Callback.Register -> when {
            hasExternalRegister() -> {
              // Article context and session type are kept in TemporaryObjectHolder under these
              // keys while the modal is shown.
              TemporaryObjectHolder.save("ArticleContext", articleContext)
              TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.REGISTRATION)
              navigationCoordinator?.showModalRegisterUserView(emptyMap())
              true
            }
            handleActionsAsUniversalLinks() -> {
              handleUniversalLink(articleContext, url)
              true
            }
            else -> {
              loadRegisterScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
              true
            }
          }
          is PurchaseFlowWebViewCallbacks.Callback.SignIn -> when {
            hasExternalLogin() -> {
              TemporaryObjectHolder.save("ArticleContext", articleContext)
              TemporaryObjectHolder.save("OauthSessionType", OauthSessionType.LOGIN)
              navigationCoordinator?.showModalSignInView(emptyMap())
              true
            }
            hasOauth2Login(oauth2LoginManager) -> {
              TemporaryObjectHolder.save("ArticleContext", articleContext)
              oauth2LoginManager?.login(context)
              true
            }
            handleActionsAsUniversalLinks() -> {
              handleUniversalLink(articleContext, url)
              true
            }
            else -> {
              loadSignInScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
              true
            }
          }
          is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> when {
            handleActionsAsUniversalLinks() -> {
              handleUniversalLink(articleContext, url)
              true
            }
            else -> {
              loadSubscribeScreen(articleContext?.publisherId, articleContext?.contentHash, injectionContext)
              true
            }
          }
          is PurchaseFlowWebViewCallbacks.Callback.ResetMeter -> {
            listener?.onResetMeterClicked()
            true
          }
          else -> {
            // Handle localhost:port reload in dev mode, where we manually reload the page
            if (Uri.parse(url).host == "localhost") {
              webViewWrapper.webView?.loadUrl(url)
              return true
            }

            // 3rd party urls
            when {
              // With no universal link opener this is false and the web view loads the URL itself.
              universalLinkOpener?.isUniversalLink(url) ?: false -> {
                handleUniversalLink(articleContext, url)
                true
              }
              else -> false
            }
          }
        }
      }

      override fun onLinkClicked(url: String?) {
        // empty
      }

      override fun onProgressChanged(view: WebView, newProgress: Int) {}
      override fun onSetConsent(consentJson: String) {}
      override fun onSetSwipingEnabled(isSwipingEnabled: Boolean) {}
      override fun onPageCommitVisible(view: WebView, url: String) {}
      // Page events are tagged with the article's publisher id and content hash.
      override fun onEventReceived(base: String?, parameters: String?) {
        webViewHttpEventProcessor.processEvent(base, parameters, articleContext?.publisherId, articleContext?.contentHash)
      }

      override fun onHideCustomView(view: WebView) {}
      override fun onShowCustomView(webView: WebView, view: View, callback: WebChromeClient.CustomViewCallback) {}
      // Reads the current listener, unlike the copy captured above.
      override fun onClose() = this@PurchaseFlowViewPresenter.listener?.onCloseButtonClicked() ?: Unit
      override fun onConsoleMessage(message: String?) {}
      override fun onOpenSignIn() = loadSignInScreen(articleContext?.publisherId,
          articleContext?.contentHash,
          injectionContext)
      // Without an upload helper the web view shows no file chooser.
      override fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
      ): Boolean = mediaUploadHelper?.showMediaChooserIfSupported(context, filePathCallback, fileChooserParams)
          ?: false
    }

    // loadUrl
    loadHtmlFile(webViewWrapper, html, articleContext?.publisherId, articleContext?.contentHash, injectionContext)

    return webViewWrapper
  }

  private fun handleActionsAsUniversalLinks() =
      configuration.handleActionsAsUniversalLinks && universalLinkOpener != null

  private fun handleUniversalLink(context: ArticleContext?, url: String) =
      universalLinkOpener?.tryToOpenUniversalLink(url, NavigationSource.UniversalLink, context?.id) { }

  /**
   * External sign-in is chosen whenever the app config carries an authentication URL.
   */
  private fun hasExternalLogin(): Boolean = userProfile.appConfig?.authenticationUrl != null

  private fun hasExternalRegister(): Boolean = userProfile.appConfig?.registrationUrl != null

  private fun hasOauth2Login(oauth2LoginManager: OAuth2LoginManager?) = oauth2LoginManager != null

  /**
   * The view is removed before the wrapper is disposed; nulling the wrapper stops later context
   * pushes. clear() keeps the disposable container usable, so a later presentView can subscribe
   * again.
   */
  fun dispose(removeFromView: Boolean) = run {
    if (removeFromView) {
      containerView.removeView(mraidWebViewWrapper?.webView)
    }

    mraidWebViewWrapper?.dispose()
    mraidWebViewWrapper = null
    complete()
    disposeBag.clear()
    screenTracker.currentScreenChanged("PurchaseFlowClosed")
  }

  /**
   * Marks the product PURCHASE_ERROR in the cache and pushes it, so later pushes keep that state.
   */
  override fun onPurchaseError(productIdentifier: String) =
      updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASE_ERROR))

  /**
   * The state is set before the push so the page load handler stays silent during the restore.
   */
  override fun onRestorePurchases(): Unit = run {
    state = State.RESTORING
    updateHtmlContext(isRestoring = true)
    listener?.onRestorePurchases()
  }

  /**
   * Clears the previous session first, then stores the new token and user name and refreshes
   * entitlements; a successful refresh reaches the page through the entitlement subscription in
   * presentView.
   */
  override fun onSignIn(email: String, userToken: String) = run {
    logOutInteractor.logOut(false)
    state = State.WAITING_FOR_SIGN_IN
    userTokenGateway?.token = userToken
    userProfile.userName = email
    entitlementsProvider?.refreshEntitlementsIgnoringExpiry()
    LibraryAnalytics.setSignedIn(true)
    LibraryAnalytics.write(Event.create("Sign in successful"))
    complete()
  }

  /**
   * The listener is told before the product is shown as PURCHASING on the page.
   */
  override fun onStartPurchase(productIdentifier: String) = run {
    state = State.PURCHASING
    listener?.onStartPurchase(productIdentifier)
    updateHtmlContext(subscriptionProductsWithModifiedProduct(productIdentifier, SimpleIapProduct.State.PURCHASING))
  }

  fun presentView(articleContext: ArticleContext? = null,
                  injectionContext: InjectionContext? = null,
                  requestCompletable: RequestCompletable? = null) {
    // Returns early while the web view is still attached, which also keeps subscriptions from
    // being added twice.
    if (mraidWebViewWrapper?.webView != null && containerView.indexOfChild(mraidWebViewWrapper?.webView) != -1) {
      return
    }

    // Every entitlement update re-pushes context; a failure also resets the state so the next page
    // load pushes again.
    entitlementsProvider?.entitlementsUpdate?.subscribeBy {
      when (it) {
        is EntitlementsUpdate.Success -> when (state) {
          State.RESTORING -> updateHtmlContext()
          else -> updateHtmlContext()
        }
        is EntitlementsUpdate.Failure -> {
          state = State.UNKNOWN
          updateHtmlContext()
        }
      }
    }?.disposeIn(disposeBag)

    // Each credential change pushes context with those credentials; this collection runs in scope,
    // not in disposeBag.
    oauth2LoginManager?.credentialsDidChangeFlow
        ?.onEach { oauth2Credentials -> updateHtmlContext(oauth2Credentials = oauth2Credentials) }
        ?.launchIn(scope)

    this.articleContext = articleContext
    this.injectionContext = injectionContext
    this.requestCompletable = requestCompletable
    screenTracker.currentScreenChanged("PurchaseFlowDisplayed")
    // Building the wrapper already starts loading the first HTML file.
    mraidWebViewWrapper = webView(initialHtmlFile, articleContext, injectionContext)
    mraidWebViewWrapper?.webView?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    mraidWebViewWrapper?.webView?.setBackgroundColor(Color.TRANSPARENT)

    // Inset updates are applied to whichever web view is current when they arrive.
    windowInsets.observable.subscribeBy { insetsCompatWrapper ->
      mraidWebViewWrapper?.webView?.apply {
        insetsCompatWrapper.value?.let { insetsCompat ->
          ViewCompat.dispatchApplyWindowInsets(this, insetsCompat)
        }
      }
    }.disposeIn(disposeBag)

    // Attached last, after the layout, background and inset subscription are set.
    containerView.addView(mraidWebViewWrapper?.webView)
  }

  /**
   * Public entry point for pushing fresh context to the page.
   */
  fun updateContext() {
    updateHtmlContext()
  }
}
