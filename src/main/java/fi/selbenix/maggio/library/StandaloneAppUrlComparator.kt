/*
 * Compares two values as URLs by their toString() text, so arguments that are not URL instances
 * throw ClassCastException.
 */
package fi.selbenix.maggio.library

import java.net.URL
import java.util.Comparator

/**
 * Orders URLs by their string form.
 */
internal class StandaloneAppUrlComparator<T> : Comparator<T> {
    override fun compare(first: T, second: T): Int {
        return compareValues((first as URL).toString(), (second as URL).toString())
    }
}
