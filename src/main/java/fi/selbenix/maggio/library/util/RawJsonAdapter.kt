/*
 * A Gson adapter that keeps a JSON subtree as raw text. Reading re-serializes whatever value is
 * present, and writing inserts the string verbatim.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class RawJsonAdapter: TypeAdapter<String>() {
    override fun write(out: JsonWriter?, value: String?) {
        // A null writer is skipped. A null value is written as JSON null.
        out?.jsonValue(value)
    }

    override fun read(reader: JsonReader): String {
        // Re-parsing normalizes whitespace, so {"a": 1} comes back as {"a":1}.
        return JsonParser.parseReader(reader).toString()
    }
}
