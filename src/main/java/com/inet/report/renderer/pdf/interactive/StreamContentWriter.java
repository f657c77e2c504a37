package com.inet.report.renderer.pdf.interactive;

import com.inet.report.renderer.pdf.model.PdfTokens;
import com.inet.report.renderer.pdf.sec.PdfEncryption;
import com.inet.report.renderer.pdf.writers.Compression;
import com.inet.shared.utils.MemoryStream;

/**
 * Acts as a class for writing streams either encrypted or compressed.
 */
public class StreamContentWriter {

    /**
     * Write a stream given input bytes and the objectNumber.
     *
     * @param stream stream to which the compressed or encrypted stream is written
     * @param bytes form field appearance stream.
     * @param compress if they should be compressed
     * @param encryptor the current encryption object
     * @param objectNumber the objectNumber of the object stream for the form field appearance stream.
     */
    public static void writeStream(MemoryStream stream, byte[] bytes, boolean compress, PdfEncryption encryptor, int objectNumber) {
        // The filter entry is written before compressing, so the /Length below is the compressed
        // size.
        if (compress) {
            // The caller must already have opened the stream dictionary; this method adds the
            // filter and length entries and closes it.
            stream.write(PdfTokens.flateFilter);
            // Compression must come before encryption, because a reader decrypts first and then
            // applies the filter.
            bytes = Compression.compress(bytes);
        }

        // Object number 0 skips encryption. The object id has to be set before encrypt, because it
        // changes the result.
        if (encryptor != null && objectNumber != 0) {
            // The per-object key depends on the object and generation numbers. The generation is
            // always 0 here.
            encryptor.initObjectKey(objectNumber, 0);
            MemoryStream encstr = encryptor.encrypt(bytes);
            bytes = encstr.toByteArray();
        }

        // write the length
        stream.write(PdfTokens.lengthKey);
        // an empty stream gets a placeholder content
        if (bytes.length == 0) {
            // An empty body is replaced by placeholder bytes, so the written length matches the
            // bytes that follow.
            bytes = PdfTokens.inUseFlag;
        }
        // The length is taken after compression and encryption, so it matches the bytes that are
        // actually written.
        stream.writeIntAsString(bytes.length);
        stream.write('\n');

        // end the dictionary and write the stream
        stream.write(PdfTokens.dictEnd);
        // The dictionary has to be closed before the stream keyword, and the length entry written
        // before that.
        stream.write(PdfTokens.streamStart);
        stream.write(bytes);

        stream.write(PdfTokens.streamEnd);
    }
}
