package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    /** Gson for appconfig models: it reads [ColorGroup] values. */
    @JvmStatic
    val defaultGson: Gson = GsonBuilder()
        .registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
        .create()
}
