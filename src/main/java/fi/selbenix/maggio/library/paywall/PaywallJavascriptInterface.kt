/*
 * Receives JSON messages from the paywall page's JavaScript and forwards sign-in, purchase and
 * restore requests to a Listener on the main thread. All fields are read before anything is
 * posted, so a malformed message is logged and dropped and never reaches the listener.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

class PaywallJavascriptInterface(private val listener: Listener) {

	interface Listener {
		fun onSignIn(email: String, userToken: String)
		fun onStartPurchase(productIdentifier: String)
		fun onRestorePurchases()
	}

	/**
	 * JavascriptInterface methods run on a WebView background thread, so listener calls are posted
	 * to the main looper.
	 */
	private val handler: Handler = Handler(Looper.getMainLooper())

	@JavascriptInterface
	fun postMessage(json: String) {
		try {
			val jsonObject = JSONObject(json)
			// A message without "name" throws JSONException and goes to the catch below.
			val name = jsonObject["name"]
			if (name == "did_sign_in") {
				val payload = jsonObject.getJSONObject("payload")
				val email = payload.getString("email")
				val userToken = payload.getString("userToken")
				handler.post {
					listener.onSignIn(email, userToken)
				}
			} else if (name == "purchase_iap") {
				// For purchases, the payload is the product identifier string itself, not an
				// object.
				val productIdentifier = jsonObject.getString("payload")
				handler.post {
					listener.onStartPurchase(productIdentifier)
				}
			} else if (name == "restore_purchases") {
				handler.post {
					listener.onRestorePurchases()
				}
			} else {
				Log.warn("Cannot handle JSON: $json")
			}
		} catch (e: JSONException) {
			Log.error(e)
		}
	}
}
