// Stand-in for the loader of the reader's native libraries (page renderer, AVIF decoder), which
// are not served: the stand-in renderer is plain JVM code, so there is nothing to load.
package fi.selbenix.editions.reader.rendering

object IssueRenderingLifecycle {
    @JvmStatic
    fun loadNativeLibraries() = Unit
}
