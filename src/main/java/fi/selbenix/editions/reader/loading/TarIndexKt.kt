/*
 * Reads a tar archive, optionally encrypted with AES in CBC mode without padding, and builds the
 * per-entry offset and IV table used by TarIndex. stream wraps a file stream in a decrypting
 * stream when both key and IV are given. scan walks the decrypted tar headers once, computing each
 * entry's plaintext offset and taking the IV for the following entry from the raw file bytes just
 * before it.
 */
@file:JvmName("TarIndexKt")

package fi.selbenix.editions.reader.loading

import fi.selbenix.common.Log

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.RandomAccessFile

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * AES block length in bytes, and so also the length of a CBC IV.
 */
private const val IV_SIZE = 16
/**
 * Length of a tar header, which is also the tar block size that entry data is rounded up to.
 */
private const val TAR_HEADER_SIZE = 512

/**
 * Opens the file afresh and reads length bytes starting at start into a new array.
 */
private fun readByteRange(filePath: String, start: Long, length: Int): ByteArray {
    val bytes = ByteArray(length)
    return RandomAccessFile(filePath, "r").use { raf ->
        raf.seek(start)
        raf.read(bytes, 0, bytes.size)
        bytes
    }
}

/**
 * Because CBC without padding keeps ciphertext and plaintext the same length, a plaintext offset
 * is also the raw file offset. Directories get no entry but still advance the offset. Any
 * exception is logged and returns null, and the streams are closed in every case.
 */
internal fun File.scan(key: ByteArray?, iv: ByteArray?): Map<String, TarIndex.Entry>? {
    val fileStream = inputStream()
    val decryptedStream = fileStream.stream(
        key = key,
        iv = iv
    )
    val tarStream = TarArchiveInputStream(decryptedStream)
    val map = mutableMapOf<String, TarIndex.Entry>()
    var tarEntry: TarArchiveEntry? = null
    var index = 0L
    // The first entry starts at offset 0, so it decrypts with the archive IV.
    var fileIv = iv

    try {
        tarEntry = tarStream.nextTarEntry
        while (tarEntry != null) {
            if (!tarEntry.isDirectory) {
                TarIndex.Entry(
                    path = tarEntry.name,
                    offset = index,
                    size = tarEntry.size,
                    fileIv = fileIv
                ).let {
                    map[it.path] = it
                }
            }

            // Each entry is a 512-byte header followed by its data padded to whole 512-byte blocks
            val bytesInLastBlock = tarEntry.size % TAR_HEADER_SIZE
            // Example: a 1000-byte entry leaves 488 bytes in its last block, so padding is 24 and
            // the offset advances by 512 + 1000 + 24 = 1536; sizes of 0 or 512 need no padding.
            var paddingBytes = (TAR_HEADER_SIZE - bytesInLastBlock) % TAR_HEADER_SIZE
            index += TAR_HEADER_SIZE + tarEntry.size + paddingBytes
            // In CBC mode the IV for the next entry is the last ciphertext block before it
            fileIv = if (iv != null) {
                readByteRange(
                    filePath = absolutePath,
                    start = index - IV_SIZE,
                    length = IV_SIZE
                )
            } else {
                // Without an archive IV, stream returns undecrypted data, so entries need no IV
                // either.
                null
            }
            tarEntry = tarStream.nextTarEntry
        }
    } catch (e: Exception) {
        Log.error(e)
        return null
    } finally {
        tarStream.close()
        decryptedStream.close()
        fileStream.close()
    }

    return map
}

internal fun FileInputStream.stream(key: ByteArray?, iv: ByteArray?): InputStream {
    return if (key != null && iv != null) {
        val secretKeySpec = SecretKeySpec(key, "AES")
        val ivParameterSpec = IvParameterSpec(iv)
        // NoPadding requires the ciphertext length to be a multiple of 16, which tar data made of
        // 512-byte blocks meets.
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        CipherInputStream(
            this,
            cipher
        )
    } else {
        // If the key or IV is missing, the raw stream is returned and its bytes are read as plain
        // tar.
        this
    }
}
