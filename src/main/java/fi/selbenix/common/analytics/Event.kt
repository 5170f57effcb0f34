/*
 * An analytics event: a name, an optional Activity and an attribute map created lazily on first
 * write. The constructor is private, so instances come only from the create factories, and
 * withAttribute lets attributes be added by chaining.
 */
package fi.selbenix.common.analytics

import android.app.Activity

import java.util.HashMap

public class Event private constructor(
        public val name: String,
        public val activity: Activity?
) {

    /**
     * Stays null until the first attribute is set, so an event without attributes prints
     * attributes=null.
     */
    public var attributes: MutableMap<String, Any?>? = null

    public fun setAttribute(key: String, value: Any?): Unit {
        if (attributes == null) {
            attributes = HashMap()
        }
        attributes?.put(key, value);
    }

    override fun toString(): String {
        return "Event{" +
                "name='" + name + '\'' +
                ", attributes=" + attributes +
                '}'
    }

    /**
     * Changes this same instance and returns it, e.g. create("x").withAttribute("a", 1).
     */
    public fun withAttribute(key: String, value: Any?): Event {
        setAttribute(key, value);
        return this
    }

    public companion object {
        @JvmStatic
        public fun create(name: String): Event {
            return Event(name, null)
        }

        @JvmStatic
        public fun create(name: String, activity: Activity?): Event {
            return Event(name, activity)
        }
    }
}
