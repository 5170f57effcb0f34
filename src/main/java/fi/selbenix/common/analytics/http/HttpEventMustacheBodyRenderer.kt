package fi.selbenix.common.analytics.http

import com.samskivert.mustache.DefaultCollector
import com.samskivert.mustache.Escapers
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.StringReader
import java.io.StringWriter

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
            // This works on a copy so the caller's map is untouched. The helper lambdas below
            // replace any keys of the same names in ec.
            var ecMutable = ec.toMutableMap()

            ecMutable["sha256"] = Mustache.Lambda { frag, out ->
                if (frag == null || out == null) return@Lambda
                val body = frag.execute()
                out.write(Helpers.sha256Hash(body))
            }

            ecMutable["firstNonNull"] = Mustache.Lambda { frag, out ->
                if (frag == null || out == null) return@Lambda
                val body = frag.execute()

                // The first piece that is not exactly "null" wins, and an empty piece counts. For
                // example, "null||5||7" writes "5". If every piece is "null", "null" is written.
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

                // An empty or "null" body becomes "[]", so the JSON output still holds an array
                // there.
                if (body == "null" || body == "")
                    out.write("[]")
                else
                    out.write(body)
            }

            var finalCtx: Map<String, Any?> =
                if (asJson) JsonificatorContext(ecMutable) else ecMutable

            // In JSON mode, the literal "null" matches the value that firstNonNull and jsonArray
            // treat as absent.
            val prefix = if (asJson) "null" else ""

            val c = Mustache.Compiler(prefix, true, Escapers.NONE, DefaultCollector(), Mustache.Delims())
            val tpl = c.compile(StringReader(templateString))

            val out = StringWriter()
            val ctx = Template.Context(finalCtx, null, 0, false, false)
            for (seg in tpl._segs) {
                seg.execute(tpl, ctx, out)
            }

            return out.toString()
        } catch (e: Exception) {
            Log.error(e)
            return null
        }
    }
}
