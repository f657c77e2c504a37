/*
 * Writes a PDF signature dictionary containing a hex placeholder for the detached PKCS#7 contents
 * and blank room for the byte range, then signs the finished output. writeDictBody records where
 * those regions fall, and setDimensions gives the signature page and where it starts.
 * writeSignedPages then writes the byte range, digests every byte except the placeholder, and
 * copies the signature in. The three calls must come in that order. formatPdfDate stands apart and
 * renders a date as a PDF date string or a readable one.
 */
package com.inet.report.renderer.pdf.model;

import com.inet.report.certificate.Signer;
import com.inet.report.output.DocumentOutput;
import com.inet.report.renderer.pdf.writers.PdfStringWriter;
import com.inet.shared.utils.MemoryStream;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PdfSignature extends PdfStructure {

    private PdfPage signatureField;

    private Signer signer;

    /**
     * Stays -1 until setDimensions, so before then no page number matches it.
     */
    private int signaturePage = -1;

    /**
     * File position where the signature page starts; it is added to the page-local offsets to get
     * the /ByteRange values.
     */
    private int pageOffset;

    /**
     * Position of the opening '<' of the contents string, where the first digested range ends.
     */
    private int contentsStart;

    /**
     * Start of the last getSignatureLength()*2 hex characters, which the created signature
     * overwrites.
     */
    private int contentsOffset;

    /**
     * Position just past the closing '>', where the second digested range starts.
     */
    private int contentsEnd;

    /**
     * Start of the blank bytes that later receive the /ByteRange entry.
     */
    private int trailerOffset;

    private Date signingDate;
    
    public PdfSignature(PdfContext context, PdfPage signatureField, Signer signer, Date signingDate) {
        super(context, ObjectType.StorageType.INDIRECT);
        this.signatureField = signatureField;
        this.signer = signer;
        this.signingDate = signingDate;
        //set the date of the signature
    }

    @Override
    protected void writeDictBody(MemoryStream s) {
        s.writeASCII("/Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached");
        s.writeASCII(" /M ");
        PdfStringWriter.writeDate(signingDate, s, getObjectNumber(), getDocument());
        s.writeASCII(" ");
        byte[] data = signer.createPlaceholder(true);
        int len = signer.getSignatureLength();
        s.writeASCII(" /Contents <");
        // size()-1 points at the '<' just written, so the delimiter is left out of the digest
        // along with the hex digits.
        contentsStart = s.size() - 1;
        for (int i = 0; i < data.length; i++) {
            s.writeByteAsHexString(data[i]);
        }
        contentsOffset = s.size() - len * 2;
        // The +1 counts the '>' written next, so it is also excluded.
        contentsEnd = s.size() + 1;
        s.writeASCII(">\n");
        trailerOffset = s.size();
        // The /ByteRange text written later must fit in these 64 bytes; it overwrites them and
        // leaves the rest as spaces.
        int spaceSize = 64; // placeholder for the /ByteRange entry
        for (int i = 0; i < spaceSize; i++) {
            s.write(' ');
        }
        s.write('\n');
    }

    public static String formatPdfDate(Date date, boolean asciiFormat) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        StringBuffer r = new StringBuffer();

        if (!asciiFormat)
            r.append("D:");

        add(r, cal.get(Calendar.YEAR), 4);
        if (asciiFormat)
            r.append(".");

        // Calendar.MONTH counts from 0, hence the +1.
        add(r, cal.get(Calendar.MONTH) + 1, 2);
        if (asciiFormat)
            r.append(".");

        add(r, cal.get(Calendar.DAY_OF_MONTH), 2);

        int hour = cal.get(Calendar.HOUR_OF_DAY);

        if (asciiFormat)
            r.append(" "); // between date and time of the asci version

        add(r, hour, 2);
        int minute = cal.get(Calendar.MINUTE);

        if (asciiFormat)
            r.append(":"); // between hour and minute of the asci version

        add(r, minute, 2);
        int second = cal.get(Calendar.SECOND);

        if (asciiFormat)
            r.append(":"); // between minute and second of the asci version

        add(r, second, 2);

        // The offset is in milliseconds and includes daylight saving. For example, 5400000 gives
        // hourOffset 1 and minuteOffset 90 - 60 = 30, written as +01'30'.
        int timeOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
        if (timeOffset == 0) {
            r.append("Z");
            return r.toString();
        }

        if (timeOffset < 0) {
            r.append("-");
            timeOffset = -timeOffset;
        } else {
            r.append("+");
        }

        int hourOffset = timeOffset / (60 * 60 * 1000);
        int minuteOffset = (timeOffset / (60 * 1000)) - (hourOffset * 60);

        add(r, hourOffset, 2);
        r.append('\'');
        add(r, minuteOffset, 2);
        r.append('\'');
        return r.toString();
    }

    /**
     * add a number formated with the digitCount to the target.
     * The number is filled with zeros to match the digitCount.
     * 
     * @param target the StringBuffer the number should be added to.
     * @param number the number to be added.
     * @param digitCount the minimal digit count.
     */
    private static void add(StringBuffer target, int number, int digitCount) {
        // Pads with leading zeros, or keeps only the first digitCount characters, so 12345 with 4
        // digits becomes 1234.
        StringBuffer number_string = new StringBuffer();

        number_string.append(number);

        int zeros = digitCount - number_string.length();
        if (zeros > 0) {
            for (int i = 0; i < zeros; i++) {
                target.append('0');
            }
        } else
            if (zeros < 0)
                number_string.setLength(digitCount);

        target.append(number_string);
    }

    public void writeSignedPages(DocumentOutput out, int endOffset) {
        int pageCount = out.getPageCount();
        // Pages are fed in order, so the digest sees the output bytes in file order.
        for (int pageNumber = 1; pageNumber <= pageCount; pageNumber++) {
            byte[] data = out.getPageData(pageNumber);
            if (pageNumber != signaturePage) {
                signer.updateDigest(data);
            } else {
                // write ByteRange into page
                MemoryStream s2 = new MemoryStream();
                // With pageOffset 1000, contentsStart 200, contentsEnd 8400 and endOffset 20000,
                // this gives [0 1200 9400 10600], which skips the contents string.
                s2.writeASCII("/ByteRange [0 ");
                s2.writeIntAsString(pageOffset + contentsStart);
                s2.write(' ');
                s2.writeIntAsString(pageOffset + contentsEnd);
                s2.write(' ');
                s2.writeIntAsString(endOffset - pageOffset - contentsEnd);
                s2.write(']');
                byte[] data2 = s2.toByteArray();
                // The entry lies outside the skipped range and is signed itself, so it must be in
                // place before the digest.
                copyInto(data2, data, trailerOffset);
                signer.updateDigestRange(data, 0, contentsStart);
                signer.updateDigestRange(data, contentsEnd, data.length - contentsEnd);
            }
        }
        byte[] data = out.getPageData(signaturePage);
        // Runs only after every page is digested.
        byte[] sign = signer.createSignature(true);
        copyInto(sign, data, contentsOffset);
        out.setPageData(data, signaturePage);
    }

    private static void copyInto(byte[] source, byte[] target, int pos) {
        // arraycopy throws IndexOutOfBoundsException if the source runs past the end of the
        // target.
        System.arraycopy(source, 0, target, pos, source.length);
    }

    @Override
    public void setDimensions(int signaturePage, int pageOffset) {
        this.signaturePage = signaturePage;
        this.pageOffset = pageOffset;
    }

}
