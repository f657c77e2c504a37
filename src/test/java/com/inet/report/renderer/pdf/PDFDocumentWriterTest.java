package com.inet.report.renderer.pdf;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.report.ReportException;
import com.inet.report.certificate.CertificateInfo;
import com.inet.report.output.MemoryOutput;
import com.inet.report.renderer.doc.Adornment;
import com.inet.report.renderer.doc.DocumentMetaData;

/**
 * The PDF writer driven as the document renderer drives it: one page with text and an image.
 */
public class PDFDocumentWriterTest {

    /**
     * Metadata of a report printed now in English, with clipboard and printing as given.
     */
    private static DocumentMetaData metaData( boolean clipboard, boolean printing ) {
        Date printTime = new Date();
        // Methods not listed answer null, so a primitive one among them would throw on unboxing.
        return (DocumentMetaData)Proxy.newProxyInstance( DocumentMetaData.class.getClassLoader(), new Class<?>[] { DocumentMetaData.class },
                                                         ( proxy, method, args ) -> switch( method.getName() ) {
                                                             case "getPrintTime" -> printTime;
                                                             case "getResourceLocale" -> Locale.ENGLISH;
                                                             case "getTitle" -> "Sales";
                                                             // A false flag restricts the document, and the tests
                                                             // below rely on that restriction forcing encryption.
                                                             case "isClipboardEnabled" -> clipboard;
                                                             case "isPrintingEnabled" -> printing;
                                                             case "isGroupTreeVisible", "isFormPrint" -> false;
                                                             case "getGroupLevelsCount" -> 0;
                                                             default -> null;
                                                         } );
    }

    /**
     * Writes a document of one page with a text and an image and returns its bytes.
     */
    private static String write( Properties props, DocumentMetaData metaData ) throws Exception {
        BufferedImage image = new BufferedImage( 8, 8, BufferedImage.TYPE_INT_RGB );
        image.setRGB( 3, 3, 0xFF0000 );
        return write( props, metaData, image, null );
    }

    /**
     * Writes a document of one page with a text and the given image and returns its bytes.
     */
    private static String write( Properties props, DocumentMetaData metaData, BufferedImage image, byte[] imageData ) throws Exception {
        return write( props, metaData, image, imageData, null );
    }

    /**
     * Writes a document of one page with a text, the given image and, if a certificate is given, a signature below them
     * and returns its bytes.
     */
    private static String write( Properties props, DocumentMetaData metaData, BufferedImage image, byte[] imageData, CertificateInfo certificate ) throws Exception {
        PDFDocumentWriter writer = new PDFDocumentWriter( new PdfExportOptions() );
        MemoryOutput pages = new MemoryOutput();
        writer.setOutput( pages );
        writer.setUserProperties( props );
        writer.setMetaData( metaData );
        writer.setPageLayout( 11906, 16838, false, 1440, 1440, 1440, 1440 );
        writer.startDocument();
        writer.startPage();
        PdfLayout layout = (PdfLayout)writer.getLayout();
        Graphics2D g = layout.createGraphics( 0, 0, 4000, 1000, Adornment.BLANK_ADORNMENT, null, null );
        g.setColor( Color.BLACK );
        g.drawString( "Hello PDF", 10, 20 );
        layout.removeGraphics( g, null );
        Rectangle bounds = new Rectangle( 0, 1200, 1440, 1440 );
        layout.drawImage( image, imageData, null, bounds, bounds, Adornment.BLANK_ADORNMENT, null, null );
        if( certificate != null ) {
            // The signature box lies below the text (0 to 1000) and the image (1200 to 2640).
            layout.startSignature( 0, 3000, 4000, 1000, Adornment.BLANK_ADORNMENT, certificate );
            layout.endSignature();
        }
        writer.endPage();
        writer.endDocument();

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for( int i = 1; i <= pages.getPageCount(); i++ ) {
            all.write( pages.getPageData( i ) );
        }
        // ISO-8859-1 maps each byte to one char, so string indexes are file offsets and binary
        // streams survive the round trip.
        return new String( all.toByteArray(), StandardCharsets.ISO_8859_1 );
    }

    /**
     * Checks the frame of the file as a reader walks it: header, the last startxref pointing at an xref section, every
     * in-use entry of the sections in the /Prev chain pointing at its object, every object up to /Size listed, and
     * /Root naming the catalog.
     *
     * @return the trailers
     */
    private static String checkStructure( String pdf ) {
        assertTrue( pdf.startsWith( "%PDF-1.7\n" ), pdf.substring( 0, 10 ) );
        // Anchored at the end, so this is the last startxref, the one a reader starts from.
        Matcher startXref = Pattern.compile( "startxref\\s+(\\d+)\\s+%%EOF\\s*$" ).matcher( pdf );
        assertTrue( startXref.find(), "startxref and EOF marker at the end" );
        StringBuilder trailers = new StringBuilder();
        Set<Integer> listed = new HashSet<>();
        int size = -1;
        // A subsection header is "first count" and a line feed. lookingAt anchors it at the
        // current offset.
        Matcher subsection = Pattern.compile( "(\\d+) (\\d+)\\n" ).matcher( pdf );
        // Follows the chain from the newest section through /Prev. A value of -1 ends the walk.
        for( int pos = Integer.parseInt( startXref.group( 1 ) ); pos >= 0; ) {
            assertTrue( pdf.startsWith( "xref\n", pos ), "xref section at " + pos );
            int p = pos + 5;
            while( subsection.region( p, pdf.length() ).lookingAt() ) {
                int first = Integer.parseInt( subsection.group( 1 ) );
                int count = Integer.parseInt( subsection.group( 2 ) );
                p = subsection.end();
                // Every entry is exactly 20 bytes: a 10-digit offset, a space, a 5-digit
                // generation, a space, the type, then a space and a line feed.
                for( int k = 0; k < count; k++, p += 20 ) {
                    String line = pdf.substring( p, p + 20 );
                    int obj = first + k;
                    // Object 0 heads the free list with generation 65535.
                    if( obj == 0 ) {
                        assertEquals( "0000000000 65535 f \n", line );
                        continue;
                    }
                    assertTrue( line.matches( "\\d{10} 00000 n \\n" ), "xref entry " + obj + ": " + line );
                    // The offset must land exactly on "N 0 obj", so a shift by one byte anywhere
                    // before the object breaks this.
                    assertTrue( pdf.startsWith( obj + " 0 obj", Integer.parseInt( line.substring( 0, 10 ) ) ), "entry " + obj + " points at its object" );
                    listed.add( obj );
                }
            }
            assertTrue( pdf.startsWith( "trailer", p ), "trailer after the xref section at " + pos );
            // Each trailer runs up to its own startxref, so every section's trailer is kept
            // separately.
            String trailer = pdf.substring( p, pdf.indexOf( "startxref", p ) );
            trailers.append( trailer );
            Matcher sizeKey = Pattern.compile( "/Size (\\d+)" ).matcher( trailer );
            assertTrue( sizeKey.find() );
            // The largest /Size across sections is the declared object count. For example, /Size
            // 12 means objects 1 to 11 must be listed.
            size = Math.max( size, Integer.parseInt( sizeKey.group( 1 ) ) );
            Matcher prev = Pattern.compile( "/Prev (\\d+)" ).matcher( trailer );
            pos = prev.find() ? Integer.parseInt( prev.group( 1 ) ) : -1;
        }
        for( int obj = 1; obj < size; obj++ ) {
            assertTrue( listed.contains( obj ), "object " + obj + " in the xref" );
        }
        Matcher root = Pattern.compile( "/Root (\\d+) 0 R" ).matcher( trailers );
        assertTrue( root.find(), trailers.toString() );
        // The object must start at a line start, so (?m) keeps a reference inside another object
        // from matching.
        assertTrue( Pattern.compile( "(?m)^" + root.group( 1 ) + " 0 obj\\n<< ?/Type /Catalog" ).matcher( pdf ).find(), "root is the catalog" );
        return trailers.toString();
    }

    @Test
    public void pageWithTextAndImage() throws Exception {
        String pdf = write( new Properties(), metaData( true, true ) );
        String trailer = checkStructure( pdf );
        assertTrue( pdf.contains( "/Type /Pages /Count 1" ), "one page in the page tree" );
        assertTrue( pdf.contains( "/Subtype /Image" ), "image XObject" );
        assertTrue( pdf.contains( "/Type /Font" ), "font of the text" );
        // Without passwords and with both permissions granted, the file stays unencrypted.
        assertTrue( !trailer.contains( "/Encrypt" ), "no encryption without passwords and restrictions" );
    }

    @Test
    public void encryptionRequestedOrForcedByRestrictions() throws Exception {
        Properties props = new Properties();
        props.setProperty( "upass", "secret" );
        props.setProperty( "algtype", "RC4_128" );
        String pdf = write( props, metaData( true, true ) );
        String trailer = checkStructure( pdf );
        // Under the standard security handler, keys derive from the document ID, so an encrypted
        // file must carry one.
        assertTrue( trailer.contains( "/Encrypt " ) && trailer.contains( "/ID [<" ), trailer );
        assertTrue( pdf.contains( "/Filter /Standard /V 2 /R 3 /Length 128" ), "RC4 128 dictionary" );
        // Encrypted content must not show the drawn text in plain form.
        assertTrue( !pdf.contains( "Hello PDF" ) );

        // printing forbidden: encrypted with the default algorithm even without a password
        pdf = write( new Properties(), metaData( true, false ) );
        trailer = checkStructure( pdf );
        assertTrue( trailer.contains( "/Encrypt " ), trailer );
        assertTrue( pdf.contains( "/Filter /Standard /V 5 /R 6" ), "AES 256 is the default" );

        // PDF/A refuses encryption
        Properties pdfa = new Properties();
        pdfa.setProperty( "pdfa", "1b" );
        // Clipboard off restricts the file as printing off does above, and PDF/A must refuse the
        // encryption that follows.
        assertThrows( ReportException.class, () -> write( pdfa, metaData( false, true ) ) );
    }

    @Test
    public void fastWebViewPdfAAndTagsKeepTheStructure() throws Exception {
        Properties fast = new Properties();
        fast.setProperty( "fastwebview", "true" );
        String pdf = write( fast, metaData( true, true ) );
        checkStructure( pdf );
        // The linearization dictionary must lie within the first 1024 characters. /L and /T are
        // captured from it.
        Matcher linearized = Pattern.compile( "/Linearized 1 /L (\\d+) .*/T (\\d+)" ).matcher( pdf.substring( 0, 1024 ) );
        assertTrue( linearized.find(), "linearization dictionary at the start" );
        assertEquals( pdf.length(), Integer.parseInt( linearized.group( 1 ) ), "/L is the file length" );
        int mainEntries = Integer.parseInt( linearized.group( 2 ) );
        // The header "xref\n0 N\n" is shorter than 16 characters, so the second check ties that
        // entry to the main section's own header.
        assertTrue( pdf.startsWith( "\n0000000000 65535 f ", mainEntries ) && pdf.lastIndexOf( "xref\n0 ", mainEntries ) > mainEntries - 16,
                    "/T is the line break before the first entry of the main xref" );

        Properties pdfa = new Properties();
        pdfa.setProperty( "pdfa", "1b" );
        pdf = write( pdfa, metaData( true, true ) );
        String trailer = checkStructure( pdf );
        assertTrue( trailer.contains( "/ID [<" ), "PDF/A needs a document ID" );
        assertTrue( pdf.contains( "/OutputIntents" ) && pdf.contains( "pdfaid:part" ), "output intent and XMP identification" );

        Properties tags = new Properties();
        tags.setProperty( "pdftags", "true" );
        pdf = write( tags, metaData( true, true ) );
        checkStructure( pdf );
        assertTrue( pdf.contains( "/StructTreeRoot" ) && pdf.contains( "/Lang" ), "structure tree and language in the catalog" );
    }

    @Test
    public void encodedImagesPassThrough() throws Exception {
        BufferedImage image = new BufferedImage( 64, 64, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = image.createGraphics();
        // A gradient gives the JPEG varied content rather than a flat image.
        g.setPaint( new java.awt.GradientPaint( 0, 0, Color.RED, 64, 64, Color.BLUE ) );
        g.fillRect( 0, 0, 64, 64 );
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write( image, "jpg", jpeg );
        // The encoded bytes are passed next to the image so the writer can embed them instead of
        // re-encoding.
        String pdf = write( new Properties(), metaData( true, true ), image, jpeg.toByteArray() );
        checkStructure( pdf );
        // Byte-for-byte containment works because ISO-8859-1 maps each byte to one char here and
        // in write.
        assertTrue( pdf.contains( new String( jpeg.toByteArray(), StandardCharsets.ISO_8859_1 ) ), "the JPEG is embedded unchanged" );
        assertTrue( Pattern.compile( "(?s)/DCTDecode[^>]*/Width 64|/Width 64[^>]*/DCTDecode" ).matcher( pdf ).find(), "DCT image of 64 pixels" );

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write( image, "png", png );
        pdf = write( new Properties(), metaData( true, true ), image, png.toByteArray() );
        checkStructure( pdf );
        assertTrue( pdf.contains( "/Width 64" ) && !pdf.contains( "/DCTDecode" ), "PNG data becomes a flate image" );
    }

    /**
     * DER element of the given tag holding the given contents.
     */
    private static byte[] der( int tag, byte[]... contents ) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for( byte[] c : contents ) {
            body.writeBytes( c );
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write( tag );
        int len = body.size();
        // Short form: lengths below 128 fit in the one length byte.
        if( len < 0x80 ) {
            out.write( len );
        } else {
            // Long form: 0x80 plus the count of length bytes, then the length big-endian.
            // BigInteger adds a zero sign byte when the top bit is set, and that byte is dropped.
            // For example, 200 gives 00 C8 and is written 81 C8, while 300 gives 01 2C and is
            // written 82 01 2C.
            byte[] l = BigInteger.valueOf( len ).toByteArray();
            int skip = l[0] == 0 ? 1 : 0;
            out.write( 0x80 | ( l.length - skip ) );
            out.write( l, skip, l.length - skip );
        }
        out.writeBytes( body.toByteArray() );
        return out.toByteArray();
    }

    /**
     * The elements inside the DER element at pos, each as {start of the element, start of its contents, end}.
     */
    private static List<int[]> children( byte[] d, int pos ) {
        List<int[]> list = new ArrayList<>();
        // Walks the outer element's contents sibling by sibling, since each child's end is where
        // the next starts.
        int[] outer = element( d, pos );
        for( int p = outer[1]; p < outer[2]; ) {
            int[] e = element( d, p );
            list.add( e );
            p = e[2];
        }
        return list;
    }

    /**
     * The DER element at pos as {pos, start of its contents, end}.
     */
    private static int[] element( byte[] d, int pos ) {
        // Reads a one-byte tag and a definite length in short or long form. For example, 82 01 2C
        // means 300 contents bytes starting four bytes after pos.
        int len = d[pos + 1] & 0xFF;
        int start = pos + 2;
        if( len >= 0x80 ) {
            int n = len & 0x7F;
            len = 0;
            for( int i = 0; i < n; i++ ) {
                len = ( len << 8 ) | ( d[start++] & 0xFF );
            }
        }
        return new int[] { pos, start, start + len };
    }

    @Test
    public void signatureSignsTheWholeFile( @TempDir Path dir ) throws Exception {
        // a self-signed certificate for a new RSA key, in a PKCS #12 key store
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( 2048 );
        KeyPair keys = generator.generateKeyPair();
        // The algorithm identifier goes both inside the signed part and next to the signature, and
        // X.509 requires the two to match.
        byte[] sha256WithRsa = der( 0x30, der( 0x06, HexFormat.of().parseHex( "2a864886f70d01010b" ) ), new byte[] { 5, 0 } );
        byte[] name = der( 0x30, der( 0x31, der( 0x30, der( 0x06, new byte[] { 0x55, 4, 3 } ), der( 0x0C, "Signer Test".getBytes( StandardCharsets.UTF_8 ) ) ) ) );
        byte[] validity = der( 0x30, der( 0x17, "250101000000Z".getBytes( StandardCharsets.US_ASCII ) ), der( 0x17, "451231235959Z".getBytes( StandardCharsets.US_ASCII ) ) );
        // The to-be-signed part in X.509 order: version, serial, algorithm, issuer, validity,
        // subject and the encoded public key. Using the same name as issuer and subject makes it
        // self-signed.
        byte[] tbs = der( 0x30, der( 0xA0, der( 0x02, new byte[] { 2 } ) ), der( 0x02, new byte[] { 1 } ), sha256WithRsa, name, validity, name,
                          keys.getPublic().getEncoded() );
        Signature rsa = Signature.getInstance( "SHA256withRSA" );
        rsa.initSign( keys.getPrivate() );
        rsa.update( tbs );
        byte[] signatureBits = rsa.sign();
        // A BIT STRING begins with its count of unused bits, here zero, so the signature is
        // shifted by one byte.
        byte[] bitString = new byte[signatureBits.length + 1];
        System.arraycopy( signatureBits, 0, bitString, 1, signatureBits.length );
        Certificate cert = CertificateFactory.getInstance( "X.509" ).generateCertificate( new java.io.ByteArrayInputStream( der( 0x30, tbs, sha256WithRsa, der( 0x03, bitString ) ) ) );
        KeyStore store = KeyStore.getInstance( "PKCS12" );
        // Loading with null creates an empty key store.
        store.load( null, null );
        store.setKeyEntry( "signer", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { cert } );
        Path file = dir.resolve( "signer.p12" );
        try( OutputStream out = Files.newOutputStream( file ) ) {
            store.store( out, "secret".toCharArray() );
        }
        CertificateInfo certificate = CertificateInfo.getInstance( "PKCS12", file.toString(), "secret", "signer", "secret", "SHA256" );

        String pdf;
        String enabled = ConfigKey.SIGN_PDF_ENABLED.getKey();
        // Signing is enabled in the shared configuration and reset in finally so other tests never
        // see it.
        ConfigurationManager.getInstance().getCurrent().put( enabled, "true" );
        try {
            pdf = write( new Properties(), metaData( true, true ), new BufferedImage( 8, 8, BufferedImage.TYPE_INT_RGB ), null, certificate );
        } finally {
            ConfigurationManager.getInstance().getCurrent().put( enabled, null );
        }
        checkStructure( pdf );
        assertTrue( pdf.contains( "/FT/Sig\n/T(Signature#1)" ) && pdf.contains( "/V " ) && pdf.contains( "/Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached" ), "signature field and value" );

        // the byte ranges cover the whole file but the hex string of /Contents
        Matcher range = Pattern.compile( "/ByteRange \\[0 (\\d+) (\\d+) (\\d+)\\]" ).matcher( pdf );
        assertTrue( range.find(), "byte range" );
        // In /ByteRange [0 a b c], the first range ends at a, the "<" of /Contents, and the second
        // starts at b, after its ">". b + c must equal the file length; for example, a 50000-byte
        // file with contents at 30000 to 46386 has [0 30000 46386 3614].
        int contentsStart = Integer.parseInt( range.group( 1 ) );
        int contentsEnd = Integer.parseInt( range.group( 2 ) );
        assertEquals( pdf.length(), contentsEnd + Integer.parseInt( range.group( 3 ) ) );
        assertEquals( '<', pdf.charAt( contentsStart ) );
        assertEquals( '>', pdf.charAt( contentsEnd - 1 ) );
        // The hex string must be the value of /Contents and not some other string.
        assertTrue( pdf.substring( contentsStart - 10, contentsStart ).endsWith( "/Contents " ) );
        String hex = pdf.substring( contentsStart + 1, contentsEnd - 1 );
        // All zeros would mean the space reserved for the signature was never filled.
        assertTrue( hex.matches( "[0-9A-F]+" ) && !hex.matches( "0+" ), "signature as hex digits" );

        // the PKCS #7 holds the digest of the byte ranges in its signed attributes, signed with the key
        byte[] bytes = pdf.getBytes( StandardCharsets.ISO_8859_1 );
        MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
        // The digest skips exactly the /Contents string, brackets included.
        sha256.update( bytes, 0, contentsStart );
        sha256.update( bytes, contentsEnd, bytes.length - contentsEnd );
        byte[] digest = sha256.digest();
        byte[] cms = HexFormat.of().parseHex( hex );
        // ContentInfo holds its content in its second element, an explicit [0], whose first child
        // is the SignedData sequence.
        int[] signedData = children( cms, children( cms, 0 ).get( 1 )[0] ).get( 0 );
        // In SignedData, index 3 is the certificates [0] and the signer-info set is last. This
        // holds only while certificates are present.
        List<int[]> signedDataParts = children( cms, signedData[0] );
        // The first signer info of the signer-info set.
        List<int[]> signerInfo = children( cms, children( cms, signedDataParts.getLast()[0] ).get( 0 )[0] );
        // The signed attributes are the [0]-tagged element of the signer info.
        int[] signedAttrs = signerInfo.stream().filter( e -> cms[e[0]] == (byte)0xA0 ).findFirst().orElseThrow();
        byte[] attrs = Arrays.copyOfRange( cms, signedAttrs[0], signedAttrs[2] );
        // A plain byte search for the digest, without parsing the message-digest attribute.
        assertTrue( Collections.indexOfSubList( toList( attrs ), toList( digest ) ) >= 0, "message digest of the byte ranges" );
        attrs[0] = 0x31; // the signature is over the attributes as a SET
        // The last element is taken as the signature value, which holds only while the signer info
        // has no unsigned attributes.
        int[] value = signerInfo.getLast();
        rsa.initVerify( cert.getPublicKey() );
        rsa.update( attrs );
        // value[1] to value[2] are the raw signature bytes inside the OCTET STRING.
        assertTrue( rsa.verify( Arrays.copyOfRange( cms, value[1], value[2] ) ), "RSA signature of the signed attributes" );
        assertArrayEquals( cert.getEncoded(), Arrays.copyOfRange( cms, children( cms, signedDataParts.get( 3 )[0] ).get( 0 )[0],
                                                                  children( cms, signedDataParts.get( 3 )[0] ).get( 0 )[2] ), "certificate embedded" );
    }

    /**
     * Boxed copy so Collections.indexOfSubList can search the bytes.
     */
    private static List<Byte> toList( byte[] bytes ) {
        List<Byte> list = new ArrayList<>( bytes.length );
        for( byte b : bytes ) {
            list.add( b );
        }
        return list;
    }
}
