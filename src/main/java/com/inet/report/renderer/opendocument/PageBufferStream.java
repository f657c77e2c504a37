package com.inet.report.renderer.opendocument;

import com.inet.report.output.DocumentOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Dieser OutputStream schreibt in 64k Bloecken an den DocumentOutput
 */
public class PageBufferStream extends OutputStream {

    /**
     * Receives each block as its own array through addPage.
     */
    private final DocumentOutput documentOutput;

    private final byte[] buffer;

    private int count;

    /**
     * Creates the PageBufferStream with a buffer size of 64K.
     *
     * @param documentOutput the final {@link DocumentOutput}
     */
    public PageBufferStream(DocumentOutput documentOutput) {
        this.documentOutput = documentOutput;
        buffer = new byte[65536];
    }

    @Override
    public synchronized void write(int b) {
        if (count >= 65536) {
            // A full buffer is emitted only when the next byte arrives, so exactly 64K written
            // stays pending until flush.
            emitPage(65536);
        }
        buffer[count++] = (byte) b;
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        if (off < 0 || off > b.length || len < 0 || (off + len) > b.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }

        // Fills the remaining space, emits the block and repeats. With count 65000 and len 2000,
        // 536 bytes complete the block and 1464 start the next.
        while ((count + len) > 65536) {
            int cntCopy = 65536 - count;
            System.arraycopy(b, off, buffer, count, cntCopy);
            emitPage(65536);
            count = 0;
            len -= cntCopy;
            off += cntCopy;
        }
        System.arraycopy(b, off, buffer, count, len);
        count += len;
    }

    /**
     * Every call emits a block, an empty one when nothing is buffered. close does the same and
     * leaves documentOutput open.
     */
    @Override
    public synchronized void flush() throws IOException {
        // create incomplete blocks
        emitPage(count);
    }

    @Override
    public synchronized void close() throws IOException {
        flush();
    }

    /**
     * Erzeuge einen Block mit len gültigen Bytes.
     *
     * @param len Anzahl der gültigen Bytes
     */
    private void emitPage(int len) {
        // Each block is a copy, so later writes into buffer cannot alter a block already handed
        // over.
        byte[] localBuffer = new byte[len];
        System.arraycopy(buffer, 0, localBuffer, 0, len);
        documentOutput.addPage(localBuffer);
        count = 0;
    }
}
