package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage

/**
 * What the app's scripts get besides plain JavaScript: `console.log` (to the app log, tagged with
 * the caller's name) and `sharedState`, the app's shared state storage as strings.
 */
object JavaScriptExtras {
    fun installExtras(engine: JavaScriptEngine, name: String, sharedStateStorage: SharedStateStorage) {
        try {
            engine.set("console", Console::class.java, object : Console {
                override fun log(vararg arguments: Any) {
                    Log.debug("$name: ${arguments.joinToString(" ")}")
                }
            })
            engine.set("sharedState", SharedStateAccess::class.java, object : SharedStateAccess {
                override fun setString(id: String, value: String) {
                    sharedStateStorage[id] = value.toByteArray()
                }

                override fun getString(id: String): String? = sharedStateStorage[id]?.toString(Charsets.UTF_8)

                override fun removeValue(id: String) {
                    sharedStateStorage.remove(id)
                }

                override fun keys(): Array<String> = sharedStateStorage.keys
            })
        } catch (e: Throwable) {
            // The scripts still run, only without the extras.
            Log.warn("$name: JavaScript extras not installed: ${e.message}")
        }
    }
}
