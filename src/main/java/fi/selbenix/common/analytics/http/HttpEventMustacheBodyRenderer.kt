/*
 * Renders a Mustache template against an event context and returns the rendered text. Three helper
 * lambdas are added to a copy of the context. With asJson, the context is wrapped in
 * JsonificatorContext so dotted keys reach nested maps, and missing values render as null. A null
 * template, a null context or any thrown exception gives null, and the exception is logged.
 */
package fi.selbenix.common.analytics.http

import com.samskivert.mustache.Mustache
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

object HttpEventMustacheBodyRenderer {
    fun renderTemplate(
        templateString: String?,
        ec: Map<String, Any>?,
        asJson: Boolean = false
    ): String? {
        if (ec == null)
            return null

        if (templateString == null)
            return null

        try {
            // Copying keeps the helper lambdas out of the caller's map.
            var ecMutable = ec.toMutableMap()

            // Renders the section body first, then writes only its hash.
            ecMutable["sha256"] = Mustache.Lambda { frag, out ->
                if (frag == null || out == null) return@Lambda
                val body = frag.execute()
                out.write(Helpers.sha256Hash(body))
            }

            ecMutable["firstNonNull"] = Mustache.Lambda { frag, out ->
                if (frag == null || out == null) return@Lambda
                val body = frag.execute()

                // The section text is split on "||", and the first piece that is not the literal
                // "null" is written. For example, in JSON mode "{{a}}||{{b}}" with a missing and
                // b=x renders "null||x", which writes x. In text mode a missing value renders ""
                // instead, and "" is chosen.
                for (piece in body.split("||")) {
                    if (piece != "null") {
                        out.write(piece)
                        return@Lambda
                    }
                }

                out.write("null")
            }

            ecMutable["jsonArray"] = Mustache.Lambda { frag, out ->
                if (frag == null || out == null) return@Lambda
                val body = frag.execute()

                // An empty or null section becomes "[]", so the JSON output stays valid.
                if (body == "null" || body == "")
                    out.write("[]")
                else
                    out.write(body)
            }

            var finalCtx: Map<String, Any?> =
                if (asJson) JsonificatorContext(ecMutable) else ecMutable

            val prefix = if (asJson) "null" else ""

            // Missing and null values render as the prefix; values are not HTML-escaped.
            val tpl = Mustache.compiler().defaultValue(prefix).escapeHTML(false).compile(templateString)

            return tpl.execute(finalCtx)
        } catch (e: Exception) {
            Log.error(e)
            return null
        }
    }
}
