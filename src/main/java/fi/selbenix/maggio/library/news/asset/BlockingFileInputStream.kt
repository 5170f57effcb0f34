package fi.selbenix.maggio.library.news.asset

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch

/**
 * An InputStream whose content is handed over later with bytesAreInMemory; reads block until then.
 */
class BlockingFileInputStream : InputStream() {
    private val ready = CountDownLatch(1)
    @Volatile
    private var content: InputStream = ByteArrayInputStream(byteArrayOf())

    /** Hands the content over; only the first call counts. */
    fun bytesAreInMemory(bytes: ByteArray) {
        if (ready.count == 0L) return
        content = ByteArrayInputStream(bytes)
        ready.countDown()
    }

    override fun read(): Int {
        ready.await()
        return content.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        ready.await()
        return content.read(b, off, len)
    }

    override fun available(): Int = if (ready.count == 0L) content.available() else 0
}
