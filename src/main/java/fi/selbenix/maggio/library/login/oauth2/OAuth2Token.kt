package fi.selbenix.maggio.library.login.oauth2

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/** A token of kind [T] as the server gave it. In JSON it is the plain token string. */
@JsonAdapter(OAuth2TokenAdapter::class)
data class OAuth2Token<T : OAuth2TokenType>(val raw: String)

internal class OAuth2TokenAdapter : TypeAdapter<OAuth2Token<*>>() {
    override fun write(out: JsonWriter, value: OAuth2Token<*>?) {
        out.value(value?.raw)
    }

    override fun read(reader: JsonReader): OAuth2Token<*>? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return OAuth2Token<OAuth2TokenType>(reader.nextString())
    }
}
