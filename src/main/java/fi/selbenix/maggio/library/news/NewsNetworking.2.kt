package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

import java.io.InputStream
import java.io.OutputStream

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal fun download(inputStream: InputStream, outputStream: OutputStream) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)

    // Both streams are closed even if copying throws, so the caller gives up both.
    try {
        var n: Int
        while (inputStream.read(buffer).also { n = it } != -1) {
            outputStream.write(buffer, 0, n)
        }
    } finally {
        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }
}

private fun parseArticleArray(arr: JSONArray): List<Any?> {
    val list: MutableList<Any?> = ArrayList()
    for (i in 0 until arr.length()) {
        val `val` = arr.get(i)
        // Unlike object fields, JSON nulls stay in the list as null entries.
        list.add(parseArticleValue(`val`))
    }
    return list
}

internal fun parseArticleFields(jsonString: String): Map<String, Any> {
    val value = JSONTokener(jsonString).nextValue()

    // A top-level array or scalar yields an empty map; malformed JSON still throws from nextValue.
    if (value !is JSONObject) {
        Log.error("Failed to parse article value")
        return emptyMap()
    }

    return parseArticleObject(value)
}

private fun parseArticleObject(ob: JSONObject): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    for (key in ob.keys()) {
        val `val` = ob.get(key)
        // JSON nulls are left out of the resulting map
        val parsed = parseArticleValue(`val`) ?: continue
        map[key] = parsed
    }
    return map
}

private fun parseArticleValue(value: Any): Any? {
    return when (value) {
        JSONObject.NULL -> null
        is JSONObject -> parseArticleObject(value)
        is JSONArray -> parseArticleArray(value)
        else -> value
    }
}
