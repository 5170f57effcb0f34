package fi.selbenix.editions.reader.util

import java.io.InputStream
import kotlin.math.min

// Reads all remaining bytes from the stream in chunks of at most DEFAULT_BUFFER_SIZE
fun InputStream.richie_readAllBytes(): ByteArray {
    // The limit starts at Int.MAX_VALUE, so reading stops at end of stream.
    var remaining = Int.MAX_VALUE
    var result: ByteArray? = null
    var list: MutableList<ByteArray>? = null
    var nread = 0
    var n: Int
    do {
        // Chunks are read separately and joined once at the end. With 20000 bytes and an 8192-byte
        // buffer the chunks are 8192, 8192 and 3616.
        var buf = ByteArray(minOf(remaining, DEFAULT_BUFFER_SIZE))
        var nr = 0
        // fill the chunk until it is full or the stream has no more data
        while (this.read(buf, nr, minOf(buf.size - nr, remaining)).also { n = it } > 0) {
            nr += n
            remaining -= n
        }
        if (nr > 0) {
            // Overflow risk
            if (MAX_BUFFER_SIZE - nread < nr) {
                throw OutOfMemoryError("Required array size too large")
            }
            // keep only the bytes actually read
            if (nr < buf.size) {
                buf = buf.copyOfRange(0, nr)
            }
            nread += nr

            // the first chunk is kept on its own, further chunks are collected in the list
            if (result == null) {
                result = buf
            } else {
                if (list == null) {
                    list = mutableListOf(result)
                }
                list.add(buf)
            }
        }
    } while (n >= 0 && remaining > 0)

    val bs = list
    if (bs == null) {
        if (result == null) {
            // An empty stream yields a zero-length array.
            return ByteArray(0)
        }
        // A single chunk is returned without joining.
        return if (result.size == nread) result else result.copyOf(nread)
    }

    val joined = ByteArray(nread)
    var offset = 0
    var left = nread
    for (a in bs) {
        val cl = min(a.size, left)
        a.copyInto(joined, offset, 0, cl)
        offset += cl
        left -= cl
    }
    return joined
}

private const val MAX_BUFFER_SIZE = Int.MAX_VALUE - 8
