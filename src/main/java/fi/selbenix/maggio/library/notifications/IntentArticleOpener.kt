/*
 * Reads an article id and navigation context from an Intent's extras and asks NewsArticleOpener to
 * open that article. The check and getter methods only look at the "publisher-item-id" extra.
 * openArticleFromIntent also works out a NavigationSource and reports the result through its
 * completion callback. That callback gets false directly when the extras or id are missing, and
 * otherwise the opener's result.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.ui.IntentSource
import fi.selbenix.maggio.library.ui.NavigationSource

class IntentArticleOpener(
  private val context: Context,
  private val newsArticleOpener: NewsArticleOpener,
) {
  fun checkArticleFromIntent(intent: Intent): Boolean {
    val extra = intent.extras ?: return false

    val id = extra.getString("publisher-item-id")
    return id != null
  }

  fun getPublisherItemIdFromIntent(intent: Intent): String? {
    val extra = intent.extras ?: return null
    return extra.getString("publisher-item-id")
  }

  fun openArticleFromIntent(
    intent: Intent,
    completion: (success: Boolean) -> Unit,
  ) {
    val extra = intent.extras
    if (extra == null) {
      completion(false)
      return
    }
    val id = extra.getString("publisher-item-id") ?: run {
      completion(false)
      return
    }

    // On API 33 and above the typed getParcelable is used. Older versions use the deprecated
    // untyped call with a safe cast, so a value of another type becomes null.
    val notificationDescription: NotificationAlertDescription? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      extra.getParcelable("notification_description", NotificationAlertDescription::class.java)
    } else {
      @Suppress("DEPRECATION")
      extra.getParcelable<Parcelable>("notification_description") as? NotificationAlertDescription
    }

    @Suppress("DEPRECATION")
    val source = when (extra.get("intent-source") as? IntentSource) {
      // With no "intent-source", an explicit "saved-article-source" wins; otherwise the intent is
      // treated as a push notification. An intent carrying only an id opens as
      // PushNotification(emptyMap()).
      null -> extra["saved-article-source"] as? NavigationSource ?: NavigationSource.PushNotification(notificationDescription?.data ?: emptyMap())
      IntentSource.UNIVERSAL_LINK -> NavigationSource.UniversalLink
      // A notification intent without a description still opens the article. It only logs a
      // warning and passes an empty map.
      IntentSource.NOTIFICATION -> NavigationSource.PushNotification(notificationDescription?.data
                                                                       ?: run {
                                                                         Log.warn("Notification intent but no KEY_NOTIFICATION_DESCRIPTION found")
                                                                         emptyMap()
                                                                       })
    }

    newsArticleOpener.openArticleId(id, null, source, forceSingleArticle = false, updateFrontTab = true) { success ->
      if (!success) {
        Toast.makeText(context, "Unable to download article", Toast.LENGTH_SHORT).show()
      }
      completion(success)
    }
  }
}
