/*
 * Layers that NativeView disposes when it unloads its image layers.
 */
package fi.selbenix.ads

internal interface NativeContentLayer {
    fun dispose()
}
