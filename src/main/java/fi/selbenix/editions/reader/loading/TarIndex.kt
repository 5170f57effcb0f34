/*
 * Indexes a tar archive, optionally AES-encrypted, so single entries can be read without
 * decrypting everything before them. The companion create turns hex key and IV strings into bytes
 * and runs File.scan, which records each regular entry's header offset, size and the IV needed to
 * start decryption there. entryStream opens the raw file, skips to that offset, decrypts with the
 * entry IV and steps past the header, and entryBytes buffers that stream into memory. decrypt and
 * extract instead walk the whole archive from its start with the archive IV, and the index can be
 * written to and rebuilt from a Parcel.
 */
package fi.selbenix.editions.reader.loading

import android.os.Parcel
import android.os.Parcelable

import fi.selbenix.common.Log
import fi.selbenix.editions.reader.util.StringUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream

/**
 * An index of a .tar(.enc)-file that allows quick access to the contents.
 *
 * @property file The original .tar(.enc)-file
 * @property key The AES secret key used to encrypt the original file
 * @property iv The AES IV used to encrypt the original file
 * @property entries The index of internal tar-files
 */
class TarIndex private constructor(
    private val file: File,
    private val key: ByteArray?,
    private val iv: ByteArray?,
    val entries: Map<String, Entry>,
) : Parcelable {
    /**
     * Represents a file inside the .tar(.enc) file for quick access.
     *
     * @property path The original path of the entry
     * @property offset The offset of the file in the original .tar(.enc) file
     * @property size The size of the file data
     * @property fileIv The individual IV used for encrypting files
     */
    data class Entry(
        val path: String,
        val offset: Long,
        val size: Long,
        val fileIv: ByteArray?,
    ) : Parcelable {
        override fun describeContents() = 0

        /**
         * Fields are written in the order createFromParcel reads them back; a null fileIv is
         * written as a null array and comes back as null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(path)
            dest.writeLong(offset)
            dest.writeLong(size)
            dest.writeByteArray(fileIv)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Entry> {
                override fun createFromParcel(parcel: Parcel) = Entry(
                    path = parcel.readString()!!,
                    offset = parcel.readLong(),
                    size = parcel.readLong(),
                    fileIv = parcel.createByteArray()
                )

                override fun newArray(size: Int) = arrayOfNulls<Entry>(size)
            }
        }
    }

    /**
     * Copies the entire archive to targetFile through the stream built from the archive key and
     * IV, so if either is null the bytes are copied unchanged. Reading stops when read returns -1,
     * and only non-negative counts are written.
     */
    fun decrypt(targetFile: File) {
        val fileStream = file.inputStream()
        val decryptedStream = fileStream.stream(
            key = key,
            iv = iv
        )
        val outStream = targetFile.outputStream()
        val buffer = ByteArray(8192)
        var size = 0

        while (size != -1) {
            size = decryptedStream.read(buffer, 0, buffer.size)

            if (size >= 0) {
                outStream.write(buffer, 0, size)
            }
        }

        outStream.close()
        decryptedStream.close()
        fileStream.close()
    }

    override fun describeContents() = 0

    /**
     * Reads one entry fully into memory, with the buffer presized to entry.size. The stream from
     * entryStream ends at the entry's last data byte, so the loop copies exactly that entry's
     * data. A failure while reading is logged and yields null, but a failure opening the stream
     * happens before the try and propagates.
     */
    fun entryBytes(entry: Entry): ByteArray? {
        val stream = entryStream(entry)
        val buffer = ByteArray(8192)
        val outStream = ByteArrayOutputStream(entry.size.toInt())
        var size = 0
        var data: ByteArray? = null
        try {
            while (size != -1) {
                size = stream.read(buffer, 0, buffer.size)

                if (size >= 0) {
                    outStream.write(buffer, 0, size)
                }
            }
            data = outStream.toByteArray()
        } catch (e: Exception) {
            Log.error(e)
        } finally {
            stream.close()
            outStream.close()
        }
        return data
    }

    /**
     * Skipping entry.offset raw bytes lands on a header boundary; offsets are multiples of 512,
     * hence of the 16-byte AES block, so CBC decryption can restart there using the previous
     * ciphertext block stored as fileIv. Calling nextTarEntry consumes the 512-byte header, so
     * reads return only that entry's data and then -1.
     */
    fun entryStream(entry: Entry): InputStream {
        return file.inputStream()
            .apply { skip(entry.offset) }
            .stream(
                key = key,
                iv = entry.fileIv
            ).let {
                TarArchiveInputStream(it).apply { nextTarEntry }
            }
    }

    /**
     * Unpacks every entry under targetDir, decrypting from the start with the archive key and IV.
     * Each name goes through resolveEntryTarget before anything is created, so an entry resolving
     * outside targetDir aborts extraction with an IOException; the use block closes the tar stream
     * either way.
     */
    fun extract(targetDir: File) {
        file.inputStream().stream(
            key = key,
            iv = iv
        ).let(::TarArchiveInputStream).use { outStream ->
            var tarEntry = outStream.nextTarEntry
            while (tarEntry != null) {
                val target = resolveEntryTarget(targetDir, tarEntry.name)

                if (tarEntry.isDirectory) {
                    target.mkdirs()
                } else {
                    val buffer = ByteArray(8192)
                    val inStream = FileOutputStream(target)
                    var size = 0

                    // Reads until the tar stream reports the end of the current entry, writing
                    // that entry's data into target.
                    while (size != -1) {
                        size = outStream.read(buffer, 0, buffer.size)

                        if (size >= 0) {
                            inStream.write(buffer, 0, size)
                        }
                    }

                    inStream.close()

                    Log.verbose("Extracted file: ${tarEntry.name}")
                }

                tarEntry = outStream.nextTarEntry
            }
        }
    }

    /**
     * Both paths are canonicalized so that dot-dot segments and symbolic links are resolved before
     * comparing. With targetDir /data/x, the name ../y resolves to /data/y, fails the prefix check
     * and throws. The separator appended to basePath keeps /data/xy from passing as a child of
     * /data/x; a target equal to the base itself is allowed.
     */
    private fun resolveEntryTarget(targetDir: File, name: String): File {
        val base = targetDir.canonicalFile
        val target = File(base, name).canonicalFile
        val basePath = if (base.path.endsWith(File.separator)) base.path else base.path + File.separator
        if (target.path != base.path && !target.path.startsWith(basePath)) {
            throw IOException("Tar entry is outside of the target directory: $name")
        }
        return target
    }

    /**
     * Layout is the file as Serializable, key, IV, entry count, then each map key followed by that
     * entry's own fields. createFromParcel reads in exactly this order, so both must change
     * together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(file)
        dest.writeByteArray(key)
        dest.writeByteArray(iv)
        dest.writeInt(entries.size)
        entries.forEach { (path, entry) ->
            dest.writeString(path)
            entry.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TarIndex> {
            override fun createFromParcel(parcel: Parcel): TarIndex {
                val file = parcel.readSerializable() as File
                val key = parcel.createByteArray()
                val iv = parcel.createByteArray()
                val size = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written.
                val entries = LinkedHashMap<String, Entry>(size)

                repeat(size) {
                    entries[parcel.readString()!!] = Entry.CREATOR.createFromParcel(parcel)
                }

                return TarIndex(
                    file = file,
                    key = key,
                    iv = iv,
                    entries = entries
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<TarIndex>(size)
        }

        /**
         * Use this method when you are planning to do multiple reads to the input stream,
         * and want to be able to access them fast.
         */
        fun create(file: File, key: String?, iv: String?): TarIndex {
            // Hex strings become raw bytes; a null string stays null, which makes stream return
            // the file undecrypted.
            val keyBytes = key?.let { StringUtils.hexStringToByteArray(it) }
            val ivBytes = iv?.let { StringUtils.hexStringToByteArray(it) }
            // If scan fails it returns null and the index gets an empty entry map, while decrypt
            // and extract still work on the whole file.
            return TarIndex(
                file = file,
                key = keyBytes,
                iv = ivBytes,
                entries = file.scan(keyBytes, ivBytes) ?: emptyMap()
            )
        }
    }
}
