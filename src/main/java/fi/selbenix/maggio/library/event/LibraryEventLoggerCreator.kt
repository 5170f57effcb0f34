/*
 * Creates a logger by reflection through the class's no-argument constructor, then runs onCreate
 * with the context and applies the extra global attributes before returning it.
 */
@file:JvmName("LibraryEventLoggerCreator")

package fi.selbenix.maggio.library.event

import android.content.Context
import fi.selbenix.common.analytics.LibraryEventLogger
import org.json.JSONObject

fun initializeEventLogger(
    context: Context,
    eventLoggerClass: Class<*>,
    extraGlobalAttributes: JSONObject?
): LibraryEventLogger {
    return (eventLoggerClass.getDeclaredConstructor().newInstance() as LibraryEventLogger).apply {
        this.onCreate(context)
        this.setGlobalAttributes(extraGlobalAttributes)
    }
}
