// Stand-in for the loader of the reader's native libraries, which are not served. The stand-in page
// renderer is plain JVM code; the AVIF decoder is stubs/native/avif_decoder.c, loaded as the QuickJs
// stand-in is, from "native/libavif_decoder.so" beside the class output folder (stubs/native/build.sh
// writes it there), else as "avif_decoder" from java.library.path.
package fi.selbenix.editions.reader.rendering

import fi.selbenix.quickjs.QuickJsNativeLoader

object IssueRenderingLifecycle {
    @JvmStatic
    fun loadNativeLibraries() = QuickJsNativeLoader.load("avif_decoder", IssueRenderingLifecycle::class.java)
}
