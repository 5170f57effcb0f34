package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

/**
 * analytics namespace: analytics.eventOnTap(name) gives a tap action that writes the event, with
 * the article's id and place when the tapped item is an article.
 */
class Analytics(private val eventWriter: EventWriter) {
    fun namespace(articleInfo: ArticleInfo?): EvaluationNamespace = MapNamespace(
        mapOf(
            "eventOnTap" to AnyFunc { args ->
                if (args.size != 1) throw RunError.BadNumberOfArguments(1, args.size)
                val name = args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                TapAction {
                    val event = Event.create(name)
                    articleInfo?.let {
                        event.setAttribute("article_id", it.article.publisherId)
                        event.setAttribute("index", it.index)
                    }
                    eventWriter.write(event)
                }
            },
        ),
    )
}
