/*
 * Wraps one WebView whose page scripts drive the app. Bridge calls arrive on the JavaScript thread
 * and are posted to the main looper. There they are parsed and handed either to the listener or to
 * the event processor, whose answers are posted back into the page. The WebViewClient and
 * WebChromeClient subclasses read the current listener on every callback. They forward page
 * lifecycle, main-frame errors, console output, custom views and file choosers to it. mLoadFailed
 * links onPageStarted, onReceivedError and onPageFinished, so a failed load is not also reported
 * as loaded. After dispose, evaluateJavascript and the client callbacks find null and forward
 * nothing.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

import org.json.JSONObject;

/**
 * A WebView for MRAID and app pages. Page scripts (the app's mraid.js) talk to the app through
 * the JavaScript interface {@code RichieMraidBridge.postMessage(command, argumentsJson, callbackId)}:
 * {@code open {url}}, {@code close}, {@code event {base, parameters}}, {@code setConsent {consent}},
 * {@code setSwipingEnabled {enabled}} and {@code openSignIn} go to the {@link Listener}; other
 * commands to the {@link RichieMraidEventProcessor}, whose answers come back through
 * {@code window.richieMraidBridgeReply(callbackId, answer)}. Visibility changes are passed on with
 * {@code window.richieMraidNative.setViewable(bool)} when the page defines it.
 */
public class MraidWebViewWrapper {
    /** Every callback has a default, so listeners override only what they use. */
    public interface Listener {
        /**
         * isLocalFile is true when the finished URL starts with "file:".
         */
        default void onWebViewLoaded(boolean isLocalFile) {}
        /**
         * Only main-frame errors arrive here; the same page then gets no onWebViewLoaded.
         */
        default void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {}
        /**
         * Called off the main thread; returning null lets the WebView fetch the request itself.
         */
        default WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return null; }
        /** True lets the WebView load the URL itself, before contentInterceptedByClient is asked. */
        default boolean skipOverrideUrlLoading(View webView, String url) { return false; }
        /** True when the listener handled the URL and the WebView must not load it. */
        default boolean contentInterceptedByClient(String url) { return false; }
        /**
         * url is null when the page sent no "url" argument.
         */
        default void onLinkClicked(String url) {}
        default void onProgressChanged(WebView view, int newProgress) {}
        /**
         * consentJson is an empty string when the page sent no "consent" argument.
         */
        default void onSetConsent(String consentJson) {}
        /**
         * A missing "enabled" argument arrives as true.
         */
        default void onSetSwipingEnabled(boolean isSwipingEnabled) {}
        default void onPageCommitVisible(WebView view, String url) {}
        /**
         * Either value is null when its argument is missing.
         */
        default void onEventReceived(String base, String parameters) {}
        default void onHideCustomView(WebView webView) {}
        default void onShowCustomView(WebView webView, View view, WebChromeClient.CustomViewCallback callback) {}
        default void onClose() {}
        default void onConsoleMessage(String message) {}
        default void onOpenSignIn() {}
        /**
         * Returning false reports that no chooser is shown; returning true means the listener took
         * over filePathCallback.
         */
        default boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) { return false; }
    }

    /**
     * The window global the page calls postMessage on; dispose removes it again.
     */
    private static final String BRIDGE_NAME = "RichieMraidBridge";

    /**
     * All bridge messages and processor replies go through this handler, so handleMessage and
     * evaluateJavascript run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final RichieMraidEventProcessor mEventProcessor;
    private WebView mWebView;
    private Listener mListener;
    /**
     * Set by a main-frame error and cleared when the next page starts; onPageFinished checks it.
     */
    private boolean mLoadFailed;

    public MraidWebViewWrapper(Context context, KeyValueStore globalParameters, IUrlDownloadQueue nativeRequestQueue) {
        this(context, globalParameters, nativeRequestQueue, false);
    }

    public MraidWebViewWrapper(Context context, KeyValueStore globalParameters, IUrlDownloadQueue nativeRequestQueue, boolean nestedScroll) {
        // The processor gets a null analytics uploader, so an "analyticsEvent" command makes
        // process return false and is logged as unknown.
        this(context, new RichieMraidEventProcessor(null, globalParameters, new MraidNativeRequest(nativeRequestQueue)), nestedScroll);
    }

    /**
     * JavaScript must be on for the bridge, file access lets file: pages load, and media may start
     * without a user gesture.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, boolean nestedScroll) {
        mEventProcessor = eventProcessor;
        mWebView = new WebView(context);
        mWebView.setNestedScrollingEnabled(nestedScroll);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Registered before any page loads, so the first page already sees the bridge.
        mWebView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new ChromeClient());
    }

    public WebView getWebView() {
        return mWebView;
    }

    public Listener getListener() {
        return mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * WebView.evaluateJavascript must be called on the UI thread; after dispose the script is
     * dropped.
     */
    public void evaluateJavascript(String script) {
        if (mWebView != null) {
            mWebView.evaluateJavascript(script, null);
        }
    }

    /**
     * The && guard makes this a no-op on pages that define no richieMraidNative.
     */
    public void didAppear() {
        evaluateJavascript("window.richieMraidNative && window.richieMraidNative.setViewable(true);");
    }

    public void didDisappear() {
        evaluateJavascript("window.richieMraidNative && window.richieMraidNative.setViewable(false);");
    }

    /**
     * The listener is cleared first, so any client callback still arriving finds none; a second
     * call only clears the listener again.
     */
    public void dispose() {
        mListener = null;
        if (mWebView != null) {
            mWebView.removeJavascriptInterface(BRIDGE_NAME);
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * Runs on the main thread. The listener is read once so every branch sees the same one. Null
     * or empty arguments become an empty object. Malformed JSON is logged and the command dropped
     * without a reply, so a page waiting on callbackId hears nothing.
     */
    private void handleMessage(String command, String argumentsJson, final String callbackId) {
        Listener listener = mListener;
        JSONObject arguments;
        try {
            arguments = argumentsJson == null || argumentsJson.isEmpty() ? new JSONObject() : new JSONObject(argumentsJson);
        } catch (Exception e) {
            Log.warn("Invalid arguments for " + command + ": " + argumentsJson);
            return;
        }
        switch (command) {
            case "open":
                if (listener != null) listener.onLinkClicked(arguments.optString("url", null));
                return;
            case "close":
                if (listener != null) listener.onClose();
                return;
            case "event":
                if (listener != null) listener.onEventReceived(arguments.optString("base", null), arguments.optString("parameters", null));
                return;
            case "setConsent":
                if (listener != null) listener.onSetConsent(arguments.optString("consent", ""));
                return;
            case "setSwipingEnabled":
                if (listener != null) listener.onSetSwipingEnabled(arguments.optBoolean("enabled", true));
                return;
            case "openSignIn":
                if (listener != null) listener.onOpenSignIn();
                return;
            default:
                try {
                    // The reply is posted to the main handler whatever thread answers. callbackId
                    // is quoted as a JSON string, with null sent as "". The answer's JSON text is
                    // pasted in as is: callbackId "7" with {"value":null} runs
                    // window.richieMraidBridgeReply("7", {"value":null});. Returning Unit
                    // satisfies the Kotlin function type.
                    boolean handled = mEventProcessor.process(command, arguments, answer -> {
                        mMainHandler.post(() -> evaluateJavascript("window.richieMraidBridgeReply && window.richieMraidBridgeReply("
                                + JSONObject.quote(callbackId == null ? "" : callbackId) + ", " + answer + ");"));
                        return kotlin.Unit.INSTANCE;
                    });
                    // False for commands the processor does not know, including analyticsEvent
                    // here.
                    if (!handled) {
                        Log.warn("Unknown MRAID command " + command);
                    }
                } catch (Exception e) {
                    // For example, setGlobalParam without "key" throws from getString; it is
                    // logged and no reply is sent.
                    Log.warn("MRAID command " + command + " failed", e);
                }
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void postMessage(final String command, final String argumentsJson, final String callbackId) {
            // Called on the WebView's JavaScript thread.
            mMainHandler.post(() -> handleMessage(command, argumentsJson, callbackId));
        }
    }

    private class Client extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The listener is read once into a local because this runs off the main thread.
            Listener listener = mListener;
            return listener != null ? listener.shouldInterceptRequest(view, request) : null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Listener listener = mListener;
            // With no listener, or when the listener skips, returning false lets the WebView load
            // the URL itself. Otherwise true from contentInterceptedByClient cancels the load.
            if (listener == null || listener.skipOverrideUrlLoading(view, url)) {
                return false;
            }
            return listener.contentInterceptedByClient(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each new page starts as not failed.
            mLoadFailed = false;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            Listener listener = mListener;
            if (listener != null) listener.onPageCommitVisible(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Listener listener = mListener;
            // Trace: a main-frame error sets mLoadFailed, and WebView still calls onPageFinished,
            // which then stays silent.
            if (listener != null && !mLoadFailed) {
                listener.onWebViewLoaded(url != null && url.startsWith("file:"));
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors of subresources such as images or scripts are ignored.
            if (!request.isForMainFrame()) return;
            mLoadFailed = true;
            Listener listener = mListener;
            if (listener != null) {
                // String.valueOf turns a null description into "null".
                listener.onWebViewLoadFailed(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Listener listener = mListener;
            if (listener != null) listener.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Listener listener = mListener;
            if (listener != null) listener.onConsoleMessage(consoleMessage.message());
            // Returns true even without a listener, marking every console message as handled.
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Listener listener = mListener;
            // Passes the wrapper's own WebView; skipped after dispose.
            if (listener != null && mWebView != null) listener.onShowCustomView(mWebView, view, callback);
        }

        @Override
        public void onHideCustomView() {
            Listener listener = mListener;
            if (listener != null && mWebView != null) listener.onHideCustomView(mWebView);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Listener listener = mListener;
            // With no listener this is false, so the WebView treats the chooser as not shown.
            return listener != null && listener.onShowFileChooser(filePathCallback, fileChooserParams);
        }
    }
}
