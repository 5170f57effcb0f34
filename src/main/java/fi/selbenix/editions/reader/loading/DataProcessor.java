/*
 * Defines a chunked byte transform that reports each chunk's output as a buffer plus an offset and
 * count, and ends with a final flush. processOnlyChunk joins both steps for input held wholly in
 * memory.
 */
package fi.selbenix.editions.reader.loading;

import java.util.Arrays;

public abstract class DataProcessor {
    public abstract String getIv();
    public abstract String getKey();
    /**
     * Fills outProcessedOffsetAndCount with the offset and length of the valid bytes in the
     * returned array; returns null on failure.
     */
    public abstract byte[] process(byte[] input, int offset, int count,
                                   int[] outProcessedOffsetAndCount);
    public abstract byte[] processFinal();

    /**
     * For example, a returned buffer of 8,208 bytes with count 16 is trimmed to those 16 bytes,
     * and then the final block is appended. A null from either step makes the whole result null.
     */
    public byte[] processOnlyChunk(byte[] input) {
        int[] offsetAndCount = new int[2];
        byte[] result = process(input, 0, input.length, offsetAndCount);
        if (result == null) {
            return null;
        }

        int offset = offsetAndCount[0];
        int count = offsetAndCount[1];
        boolean copyNeeded = offset != 0 || count != result.length;
        if (copyNeeded) {
            result = Arrays.copyOfRange(result, offset, offset + count);
        }

        byte[] finalBlock = processFinal();
        if (finalBlock == null) {
            return null;
        }
        if (finalBlock.length > 0) {
            byte[] newResult = new byte[result.length + finalBlock.length];
            System.arraycopy(result, 0, newResult, 0, result.length);
            System.arraycopy(finalBlock, 0, newResult, result.length, finalBlock.length);
            result = newResult;
        }

        return result;
    }
}
