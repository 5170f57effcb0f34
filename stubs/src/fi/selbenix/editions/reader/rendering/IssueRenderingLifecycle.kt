// Stand-in for the loader of the reader's native libraries, which are not served. The stand-in page
// renderer is plain JVM code; the AVIF decoder is stubs/native/avif_decoder.c, loaded here from
// "native/libavif_decoder.so" beside the class output folder (stubs/native/build.sh writes it there),
// else as "avif_decoder" from java.library.path.
package fi.selbenix.editions.reader.rendering

import java.io.File

object IssueRenderingLifecycle {
    private const val NAME = "avif_decoder"

    @JvmStatic
    fun loadNativeLibraries() {
        val url = IssueRenderingLifecycle::class.java.getResource("IssueRenderingLifecycle.class")
        // .../classes/fi/selbenix/editions/reader/rendering/IssueRenderingLifecycle.class -> .../native/
        val classes = url?.takeIf { it.protocol == "file" }?.let { generateSequence(File(it.path)) { f -> f.parentFile }.elementAt(6) }
        val file = classes?.let { File(it.parentFile, "native/" + System.mapLibraryName(NAME)) }?.takeIf { it.isFile }
            ?: return System.loadLibrary(NAME)
        try {
            System.load(file.absolutePath)
        } catch (error: UnsatisfiedLinkError) {
            // A JVM binds a library file to one class loader; another loader (such as a second
            // Robolectric sandbox) loads a copy.
            if (error.message?.contains("another classloader") != true) throw error
            val copy = File.createTempFile(NAME, ".so").apply { deleteOnExit() }
            System.load(file.copyTo(copy, overwrite = true).absolutePath)
        }
    }
}
