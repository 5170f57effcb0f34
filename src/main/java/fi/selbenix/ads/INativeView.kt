/*
 * Lets AdView release a native ad view without knowing its class.
 */
package fi.selbenix.ads

internal interface INativeView {
    fun dispose()
}
