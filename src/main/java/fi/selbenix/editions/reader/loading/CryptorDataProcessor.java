/*
 * Encrypts or decrypts data with AES in CBC mode, chunk by chunk, through the DataProcessor
 * interface. A static factory picks the mode and padding, and the constructor decodes the hex key
 * and IV and sets up one Cipher. Callers then feed data through process and finish with
 * processFinal, which flushes whatever the cipher still holds. If setup fails the cipher stays
 * null, and both methods return null instead of throwing.
 */
package fi.selbenix.editions.reader.loading;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.editions.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
    /**
     * Bytes and milliseconds counted since the last speed log line; they change only at verbose
     * log levels.
     */
    private long mDecryptedBytes;
    private long mDecryptionTime;
    /**
     * Output buffer reused across calls: 8 KiB plus one block to start, and grown on demand.
     */
    private byte[] mOutBuffer;
    private Cipher mCipher;
    /**
     * The hex strings are kept as given, so getKey and getIv return them unchanged.
     */
    private String mKey;
    private String mIv;

    /**
     * With no padding the total input must be a whole number of AES blocks, or doFinal fails and
     * processFinal returns null.
     */
    public static DataProcessor newAESNoPaddingDecryptor(String hexIv, String hexKey) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, hexIv, hexKey,
                "AES", "AES/CBC/NoPadding");
    }

    public static DataProcessor newAESPKCS5PaddingDecryptor(String hexIv, String hexKey) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, hexIv, hexKey,
                "AES", "AES/CBC/PKCS5Padding");
    }

    public static DataProcessor newAESPKCS5PaddingEncryptor(String hexIv, String hexKey) {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, hexIv, hexKey,
                "AES", "AES/CBC/PKCS5Padding");
    }

    private CryptorDataProcessor(int mode, String hexIv, String hexKey,
                                 String algorithm, String cipherTransformation) {
        mKey = hexKey;
        mIv = hexIv;
        byte[] decodedKey = StringUtils.hexStringToByteArray(mKey);
        byte[] decodedIv = StringUtils.hexStringToByteArray(mIv);
        try {
            SecretKeySpec keySpec = new SecretKeySpec(decodedKey, algorithm);
            mCipher = Cipher.getInstance(cipherTransformation);
            // init throws if the decoded key isn't a valid AES key length or the IV isn't one
            // block long; the catch below handles it.
            mCipher.init(mode, keySpec, new IvParameterSpec(decodedIv));
            mOutBuffer = new byte[8 * 1024 + mCipher.getBlockSize()];
        } catch (Exception exc) {
            Log.error("Crypto failed: " + exc.getMessage());
            Log.error(exc);
            mCipher = null;
        }
    }

    @Override
    public String getIv() {
        return mIv;
    }

    @Override
    public String getKey() {
        return mKey;
    }

    /**
     * Returns the shared output buffer, with the valid bytes at offset 0 and their count in the
     * out array. The next call overwrites that buffer, so callers must copy the bytes first. In
     * CBC the cipher can hold back part of the input for a later call or for processFinal, so
     * count may be smaller than the input count.
     */
    @Override
    public byte[] process(byte[] input, int offset, int count, int[] outProcessedOffsetAndCount) {
        if (mCipher == null) {
            return null;
        }
        if (outProcessedOffsetAndCount == null || outProcessedOffsetAndCount.length != 2) {
            throw new IllegalArgumentException(
                    "outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long start = SystemClock.elapsedRealtime();

        // getOutputSize also counts bytes held back from earlier calls, so growing to it keeps
        // update from running short of room.
        if (mCipher.getOutputSize(count) > mOutBuffer.length) {
            mOutBuffer = new byte[mCipher.getOutputSize(count)];
        }

        int bytesWritten;
        try {
            bytesWritten = mCipher.update(input, offset, count, mOutBuffer);
            outProcessedOffsetAndCount[0] = 0;
            outProcessedOffsetAndCount[1] = bytesWritten;
        } catch (ShortBufferException exc) {
            Log.error(exc);
            return null;
        }

        // Speed statistics are only gathered at verbose log levels
        if (Log.level >= 5) {
            final long finish = SystemClock.elapsedRealtime();

            mDecryptedBytes += bytesWritten;
            mDecryptionTime += (finish - start);
            // For example, 2 MiB in 500 ms logs 2048 / 0.5 = 4096.00 KB/sec and resets both
            // counters. Totals under 1 MiB keep adding up.
            if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1 * 1024 * 1024) {
                double kbPerSecond = (mDecryptedBytes / 1024.0) / (mDecryptionTime / 1000.0);
                Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", kbPerSecond));
                mDecryptedBytes = 0;
                mDecryptionTime = 0;
            }
        }
        return mOutBuffer;
    }

    @Override
    public byte[] processFinal() {
        if (mCipher == null) {
            return null;
        }

        byte[] finalBlock;
        try {
            // Flushes the bytes still held. For PKCS5 decryption it also checks and strips the
            // padding, so a wrong key or corrupted data shows up here as null.
            finalBlock = mCipher.doFinal();
        } catch (GeneralSecurityException exc) {
            Log.error(exc);
            return null;
        }

        return finalBlock;
    }
}
