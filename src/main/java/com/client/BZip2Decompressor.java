package com.client;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;

/** Unpacks the bzip2 streams of the caches, which are stored without their "BZh1" magic. */
public final class BZip2Decompressor {
    private static final byte[] MAGIC = {'B', 'Z', 'h', '1'};

    private BZip2Decompressor() {}

    /**
     * Unpacks the inLength bytes at in[inOffset] into out, at most outLength bytes, and returns
     * how many it wrote.
     */
    public static int decompress(byte[] out, int outLength, byte[] in, int inLength, int inOffset) {
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(MAGIC), new ByteArrayInputStream(in, inOffset, inLength));
        try (BZip2CompressorInputStream bzip = new BZip2CompressorInputStream(stream)) {
            return bzip.readNBytes(out, 0, outLength);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
