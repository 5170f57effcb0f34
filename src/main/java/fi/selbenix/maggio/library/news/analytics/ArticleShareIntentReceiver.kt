/*
 * Reports an article share. Each ComponentName found among the broadcast's extras supplies a
 * package name, which is passed with the staged currentArticle to onArticleShared.
 */
package fi.selbenix.maggio.library.news.analytics

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import fi.selbenix.common.Log
import fi.selbenix.maggio.library.event.onArticleShared
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

internal class ArticleShareIntentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intentUnchecked: Intent?) {
        val intent = intentUnchecked ?: return

        intent.extras?.keySet()?.forEach {
            try {
                val componentName = intent.extras?.get(it) as? ComponentName
                componentName?.let { cName ->
                    onArticleShared(cName.packageName, currentArticle)
                    // Cleared after the first report, so any further ComponentName extra is
                    // reported with a null article.
                    currentArticle = null
                }
            } catch (exception: Exception) {
                // A failing extra is logged and the remaining extras are still examined.
                Log.warn(exception)
            }
        }
    }

    companion object {
        /**
         * Must be set before the broadcast arrives. It is shared by all receiver instances.
         */
        var currentArticle: NewsArticleFeedArticle? = null
    }
}
