package com.inet.report.layout.richhtml;

import com.inet.annotations.InternalApi;
import com.inet.cache.CacheStrategy;
import com.inet.cache.HardDiskStoreMap;
import com.inet.cache.StoreMap;
import com.inet.html.InetHtmlDocument;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.TemporaryStyle;
import com.inet.html.image.AnimationObserver;
import com.inet.html.image.ImageCache;
import com.inet.html.image.ImageFetcher;
import com.inet.html.image.RemoteImage;
import com.inet.html.parser.URLResolver;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.UriValue;
import com.inet.html.parser.converter.UrlValue;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.permissions.PermissionChecker;
import com.inet.report.util.ReportSourceUtils;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.thread.SessionLocator;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;

/**
 * A class to convert images referenced by the given URL's in the HTML into embedded images.<br>
 * <br>
 * To convert the images of the html use <br>
 *
 * <pre>
 * ImageDownloader imageDownloader = new ImageDownloader( reportURL );
 * imageDownloader.downloadAndReplaceImages( document );
 * List&lt;ImageRefData&gt; images = ImageDownloader.getPendingImagesForCurrentSession();
 * // write images ..
 * </pre>
 *
 * The call {@link ImageDownloader#getPendingImagesForCurrentSession() ImageDownloader.getPendingImagesForCurrentSession()} returns a
 * list of the image references that were not written yet. When the internal reference is saved in a file an exporter
 * will resolve the references to images during the export.
 */
@InternalApi
public class ImageDownloader
{
    /**
     * The configured timeouts are in seconds and are returned in milliseconds, e.g. 30 gives
     * 30000.
     */
    static final InetHtmlDocument.TimeoutProvider timeoutProvider = new InetHtmlDocument.TimeoutProvider()
    {
        @Override
        public int getTimeout( URL url )
        {
            return ReportSourceUtils.connectTimeout.get() * 1000;
        }

        @Override
        public int getReadTimeout( URL url )
        {
            return ReportSourceUtils.readTimeout.get() * 1000;
        }
    };

    /**
     * Prefix of the temporary ID for localized images.
     */
    public static final String IMAGE_PREFIX = "LOCALIZED_IMAGE_";

    /**
     * Suffix of the temporary ID for localized images.
     */
    public static final String IMAGE_SUFFIX = "_REFERENCE";

    private static final Map<String, String> extensionByContentType = new HashMap<String, String>();

    private static final List<Object> imageAttributes = new ArrayList<Object>();

    /**
     * A resolve map to resolve image references.
     */
    public static final SessionLocal<Map<String, ImageRefData>> RESOLVE_MAP_REFERENCE = new SessionLocal<>();

    /**
     * A attachement buffer to save the image data or the references to them.
     */
    public static final SessionLocal<AttachmentBuffer> ATTACHMENT_BUFFER = new SessionLocal<>();

    static {
        // Keys are the subtype after "image/", e.g. "image/jpeg" maps to "jpg". An unmapped
        // subtype gives null, and the suffix is then taken from the path.
        extensionByContentType.put( "gif", "gif" );
        extensionByContentType.put( "jpeg", "jpg" );
        extensionByContentType.put( "png", "png" );
        extensionByContentType.put( "tif", "tif" );
        extensionByContentType.put( "bmp", "bmp" );
        extensionByContentType.put( "x-icon", "ico" );

        // Every element is checked for each of these attributes, in this order.
        imageAttributes.add( HTML.Attribute.SRC );
        imageAttributes.add( TemporaryStyle.Attribute.LIST_STYLE_IMAGE );
        imageAttributes.add( TemporaryStyle.Attribute.BACKGROUND_IMAGE );
    }

    /**
     * A class to store the data of an download image.
     *
     * @see ImageDownloader#getPendingImagesForCurrentSession()
     */
    @InternalApi
    public static class ImageRefData {

        private URL source;

        private String storageKey;

        private URL reportURL;

        private String storeName;

        private String typeSuffix;

        private boolean written = false;

        /**
         * An image reference to unsaved image data, can be stored in the final document or exporter.
         *
         * @param source source url of the image
         * @param storageKey the key of the image in the resolve map
         * @param storeName the referenced location in the exported document
         * @param typeSuffix the oginal image suffix
         * @param reportURL the URL of the source of a report
         */
        public ImageRefData( URL source, String storageKey, String storeName, String typeSuffix, URL reportURL )
        {
            this.source = source;
            this.storageKey = storageKey;
            this.storeName = storeName;
            this.typeSuffix = typeSuffix;
            this.reportURL = reportURL;
        }

        /**
         * Returns the byte data of the image
         *
         * @return the image data coded as byte. null is returned if there was an issues for example it can be an issue
         *         because check not passed.
         */
        @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Will only be called if permitted by the active configuration")
        public byte[] getDataToExport()
        {
            // Set before the permission check, so an image whose check fails is no longer listed
            // as pending either.
            written = true;

            try {
                PermissionChecker.checkAccessPermission( source, reportURL );
            } catch( ReportException e ) {
                BaseUtils.error( e );
                return null;
            }

            // File images are read again from their source; all others come from the session's
            // attachment buffer under the store name. A null source, as in the access-denied
            // marker, takes the buffer path.
            if( source != null && "file".equalsIgnoreCase( source.getProtocol() ) ) {
                try( InputStream is = source.openStream() ) {
                    return IOFunctions.readBytes( is );
                } catch( IOException e ) {
                    BaseUtils.error( e );
                    return null;
                }
            } else {
                AttachmentBuffer attachmentBuffer = ATTACHMENT_BUFFER.get();
                if( attachmentBuffer == null ) {
                    return null;
                }

                return attachmentBuffer.getStore().get( storeName );
            }
        }

        /**
         * Returns the content of the image stored under the {@link #storeName}
         *
         * @return the InputStream for reading the data. Null if there was an issues for example it can be an issue
         *         because check not passed.
         */
        @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Will only be called if permitted by the active configuration")
        public InputStream getData()
        {

            try {
                PermissionChecker.checkAccessPermission( source, reportURL );
            } catch( ReportException e ) {
                BaseUtils.error( e );
                return null;
            }

            if( source != null && "file".equalsIgnoreCase( source.getProtocol() ) ) {
                try {
                    // The caller owns the returned stream and must close it.
                    return source.openStream();
                } catch( IOException e ) {
                    BaseUtils.error( e );
                    return null;
                }
            } else {
                AttachmentBuffer attachmentBuffer = ATTACHMENT_BUFFER.get();
                if( attachmentBuffer == null ) {
                    return null;
                }

                byte[] bytes = attachmentBuffer.getStore().get( storeName );
                return bytes != null ? new FastByteArrayInputStream( bytes ) : null;
            }
        }

        /**
         * @return <code>true</code> if the data was requested before
         */
        public boolean isWritten()
        {
            return written;
        }

        /**
         * @return the name under which the image data is stored
         */
        public String getStoreName()
        {
            return storeName;
        }

        /**
         * @return the file type suffix of the image, for example "png" or "jpg"
         */
        public String getTypeSuffix()
        {
            return typeSuffix;
        }
    }

    private URL reportURL;

    private final Map<String, RemoteImage> remoteImages = new LinkedHashMap<>();

    /**
     * Create new instance.
     *
     * @param reportURL source URL of a report ("_src_url_" in html), may be null
     */
    public ImageDownloader( URL reportURL )
    {
        this.reportURL = reportURL;
    }

    /**
     * Replaces all downloadable images in the html-document and stores the image data in the attachment buffer of the
     * current session with the internal key that is used in the replacement reference.
     *
     * @param doc html document
     */
    public void downloadAndReplaceImages( InetHtmlDocument doc )
    {
        // replace images of the element basicElement
        Element element = doc.getRootElements()[0];
        // All remote downloads are started over the whole tree first, so they run in parallel; the
        // replacement pass then waits for each one.
        preloadImages( element );
        replaceImages( element );
    }

    /**
     * Preloads the images, so that they can be loaded in parallel.
     *
     * @param e element html-element
     */
    private void preloadImages( Element e )
    {
        if( e == null ) {
            return;
        }
        AttributeSet attributes = e.getAttributes();

        for( Object attribute : imageAttributes ) {
            if( attributes.isDefined( attribute ) ) {
                URLResolver resolver = toResolver( e, attributes.getAttribute( attribute ) );
                if( resolver == null ) {
                    // no image, NONE
                    continue;
                }
                // toResolver only ever returns a SessionImageResolver, so this cast holds.
                SessionImageResolver imageResolver = (SessionImageResolver)resolver;
                imageResolver.preload();
            }
        }

        for( int a = 0; a < e.getElementCount(); a++ ) {
            preloadImages( e.getElement( a ) );
        }
    }

    /**
     * Recursive replacement of images in children of the element or the element itself.
     *
     * @param e html-element to start with
     */
    private void replaceImages( Element e )
    {
        if( e == null ) {
            return;
        }
        replaceImageAttributes( e );

        for( int a = 0; a < e.getElementCount(); a++ ) {
            replaceImages( e.getElement( a ) );
        }
    }

    /**
     * Should be called for every export start in order to create the resolve map and the attachment buffer of the
     * current session, if a session exists.
     */
    public static void startForCurrentSession()
    {
        // Without a session nothing is created here; resolveImageData still creates a buffer when
        // it first needs one.
        if( SessionLocator.exists() ) {
            getResolveMap();
            if( ATTACHMENT_BUFFER.get() == null ) {
                ATTACHMENT_BUFFER.set( new AttachmentBuffer() );
            }
        }
    }

    /**
     * Return a shared map to provide unique image names.
     *
     * @return A shared map.
     */
    private static Map<String, ImageRefData> getResolveMap()
    {
        Map<String, ImageRefData> resolveMap = RESOLVE_MAP_REFERENCE.get();
        if( resolveMap == null ) {
            // The lock is one static object, shared by all sessions; the second read keeps two
            // threads from each setting their own map.
            synchronized( RESOLVE_MAP_REFERENCE ) {
                resolveMap = RESOLVE_MAP_REFERENCE.get();
                if( resolveMap == null ) {
                    resolveMap = new ConcurrentHashMap<>();
                    RESOLVE_MAP_REFERENCE.set( resolveMap );
                }
            }
        }
        return resolveMap;
    }

    /**
     * Returns the images of the current session that were not written yet.
     *
     * @return the list of images not written yet, or {@code null} if there is no resolve map or no such image
     */
    public static List<ImageRefData> getPendingImagesForCurrentSession()
    {
        Map<String, ImageRefData> resolveMap = RESOLVE_MAP_REFERENCE.get();
        if( resolveMap == null ) {
            return null;
        }
        List<ImageRefData> retval = new ArrayList<>();
        resolveMap.values().stream().filter( e -> !e.isWritten() ).forEach( e -> retval.add( e ) );
        // Returns null instead of an empty list, so callers must check for null.
        return retval.isEmpty() ? null : retval;
    }

    /**
     * Replace all images in the given attributes by its reference (only special for img-tag).
     *
     * @param e html-element my have attributes with images
     */
    private void replaceImageAttributes( Element e )
    {
        AttributeSet attributes = e.getAttributes();

        for( Object a : imageAttributes ) {
            if( attributes.isDefined( a ) ) {
                // convert image to reference
                URLResolver resolver = toResolver( e, attributes.getAttribute( a ) );
                if( resolver == null ) {
                    // no image, NONE
                    continue;
                }
                ImageRefData imageRefData = resolveImageData( resolver );

                // Compared by identity with the access-denied marker; the attribute is left as
                // written.
                if( imageRefData == accessDeniedData ) { // NOSONAR intended to check on same instance
                    // keep original attribute to have consistent report sources after save
                    continue;
                }

                // The old attributes are copied and changed in the copy, then set on the element
                // as a whole.
                SimpleAttributeSet newAttributes = new SimpleAttributeSet( attributes );

                // The CSS attribute and the temporary one both get the same value.
                if( a == TemporaryStyle.Attribute.LIST_STYLE_IMAGE && imageRefData != null ) {
                    newAttributes.removeAttribute( a );
                    UriValue src = new UriValue();
                    src.setResolver( new ImageDataResolver( imageRefData ) );
                    src.getResolver().setBase( resolver.getBaseURL() );
                    newAttributes.addAttribute( CSS.Attribute.LIST_STYLE_IMAGE, src );
                    newAttributes.addAttribute( TemporaryStyle.Attribute.LIST_STYLE_IMAGE, src );
                }

                if( a == TemporaryStyle.Attribute.BACKGROUND_IMAGE && imageRefData != null ) {
                    newAttributes.removeAttribute( a );
                    UriValue src = new UriValue();
                    src.setResolver( new ImageDataResolver( imageRefData ) );
                    src.getResolver().setBase( resolver.getBaseURL() );
                    newAttributes.addAttribute( CSS.Attribute.BACKGROUND_IMAGE, src );
                    newAttributes.addAttribute( TemporaryStyle.Attribute.BACKGROUND_IMAGE, src );
                }

                if( a == HTML.Attribute.SRC ) {
                    // A failed image keeps its src; when there is no alt text, the original URI is
                    // shown as alt text.
                    if( imageRefData == null ) { // invalid url, network failure, ..
                        if( !newAttributes.isDefined( HTML.Attribute.ALT ) ) {
                            AttributeValue newValue = AttributeValue.convertValue( (InetHtmlDocument)e.getDocument(), HTML.Tag.IMG, HTML.Attribute.ALT, resolver.getOriginalURI() );
                            if( newValue != null ) {
                                newAttributes.addAttribute( HTML.Attribute.ALT, newValue );
                            }
                        }
                    } else {
                        newAttributes.removeAttribute( a ); // remove the old value first
                        // The src text is the internal store name, e.g. "LOCALIZED_IMAGE_3" + guid
                        // + "_REFERENCE"; patchImageReferences can later swap it for a real
                        // reference.
                        UrlValue src = new UrlValue( imageRefData.storeName );
                        src.setResolver( new ImageDataResolver( imageRefData ) );
                        src.getResolver().setBase( resolver.getBaseURL() );
                        newAttributes.addAttribute( a, src );
                    }
                }

                ((InetHtmlDocument)e.getDocument()).setElementAttributes( e, newAttributes, true );
            }
        }
    }

    /**
     * Converts URI-Value or String or <tt>null</tt> to URLResolver.
     *
     * @param e html element which has an URLResolver
     * @param value value to convert
     * @return the resolver or null if no image is used
     */
    private SessionImageResolver toResolver( Element e, Object value )
    {
        SessionImageResolver resolver;
        if( value instanceof UriValue ) {
            UriValue uriValue = (UriValue)value;
            // A value of NONE means there is no image.
            if( uriValue.isNone() ) {
                return null;
            }

            resolver = wrapResolver( uriValue.getResolver() );
            // The value keeps the wrapped resolver, so the preload and replace passes see the same
            // instance and its load latch.
            uriValue.setResolver( resolver );
        } else if( value instanceof UrlValue ) {
            UrlValue urlValue = (UrlValue)value;
            resolver = wrapResolver( urlValue.getResolver() );
            urlValue.setResolver( resolver );
        } else {
            // A null value becomes an empty URI, resolved against the document base.
            resolver = new SessionImageResolver( value != null ? value.toString() : "", ((InetHtmlDocument)e.getDocument()).getBase() );
        }
        return resolver;
    }

    /**
     * @param resolver a resolver, to be replaced by SessionImageResolver
     * @return the resolver as SessionImageResolver
     */
    private SessionImageResolver wrapResolver( @Nonnull URLResolver resolver )
    {
        if( resolver instanceof SessionImageResolver ) {
            return (SessionImageResolver)resolver;
        }
        return new SessionImageResolver( resolver.getOriginalURI(), resolver.getBaseURL() );
    }

    private ImageRefData resolveImageData( URLResolver resolver )
    {
        URL fullURL;
        try {
            // A malformed URL is not final; the image is then looked up by its original URI in the
            // image cache.
            fullURL = resolver.getFullURL();
        } catch( MalformedURLException ex ) {
            // the image URL seems to be malformed, it may still be an embedded image or file or linked resource
            fullURL = null;
        }

        try {
            byte[] bytes = null;
            String imageURL;
            String type = "png";
            if( fullURL != null ) {
                imageURL = fullURL.toString();
                // Important: make a check for file and embedded images
                PermissionChecker.checkAccessPermission( fullURL, reportURL );

                // The same full URL shares one entry, so each image is stored only once per
                // session.
                ImageRefData ird = getResolveMap().get( imageURL );
                if( ird != null ) {
                    return ird;
                }

                String mimeType;
                if( "file".equalsIgnoreCase( fullURL.getProtocol() ) ) {
                    // resolver gives back no content type for file protocol
                    URLConnection connection = ImageFetcher.openConnection( fullURL, -1 );
                    mimeType = connection.getContentType();
                    // File images store an empty array; their data is read from the source on
                    // export.
                    bytes = new byte[0];
                } else {
                    // Only preloaded remote images have data. Without an entry, bytes stays null
                    // and no reference is created.
                    RemoteImage localImage = remoteImages.get( imageURL );
                    if( localImage != null ) {
                        if( resolver instanceof SessionImageResolver ) {
                            // ensure that the image was fully loaded
                            ((SessionImageResolver)resolver).awaitLoad();
                        }
                        bytes = localImage.getImageData();
                    }
                    mimeType = resolver.getContentType();
                }

                String path = fullURL.getPath();
                if( mimeType != null && mimeType.startsWith( "image/" ) ) {
                    // The offset 6 is the length of "image/".
                    type = extensionByContentType.get( mimeType.substring( 6 ) );
                }
                // The suffix is taken from the path, e.g. "/img/logo.PNG" gives "png".
                if( type == null && path.indexOf( '.' ) >= 0 ) {
                    type = path.substring( path.lastIndexOf( '.' ) + 1 ).toLowerCase();
                }
                if( type == null ) {
                    // An empty array, as stored for file images, never matches and gives "jpg".
                    type = isPng( bytes ) ? "png" : "jpg";
                }
            } else {
                // Fallback for images that can not be resolved as URL
                imageURL = resolver.getOriginalURI();
                Image image = ImageCache.getStaticInstance().getCachedImage( resolver.getOriginalURI(), null );
                if( image instanceof RenderedImage ) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        // Images without alpha are written as JPG; others stay PNG.
                        if( !((RenderedImage)image).getColorModel().hasAlpha() ) {
                            type = "jpg";
                        }
                        // ImageIO.write returns false when it has no writer for the format, and
                        // bytes then stays null.
                        if( ImageIO.write( (RenderedImage)image, type.toUpperCase(), baos ) ) {
                            bytes = baos.toByteArray();
                        }
                    } catch( IOException e ) {
                        BaseUtils.error( e );
                    }
                }
            }
            if( bytes == null ) {
                return null;
            }

            Map<String, ImageRefData> resolveMap = getResolveMap();

            // create internal reference
            AttachmentBuffer buffer = ATTACHMENT_BUFFER.get();
            if( buffer == null ) {
                ATTACHMENT_BUFFER.set( buffer = new AttachmentBuffer() );
            }
            // Built from prefix, map size + 1, buffer GUID and suffix; with 2 entries it is
            // "LOCALIZED_IMAGE_3" + guid + "_REFERENCE".
            String realReference = IMAGE_PREFIX + (resolveMap.size() + 1) + buffer.guid + IMAGE_SUFFIX;
            buffer.getStore().put( realReference, bytes );

            ImageRefData imageRefData = new ImageRefData( fullURL, imageURL, realReference, type, reportURL );

            resolveMap.put( imageURL, imageRefData );
            return imageRefData;
        } catch( Throwable t ) {
            BaseUtils.error( t );
            if( t instanceof AccessDeniedException ) {
                return accessDeniedData;
            }
        }
        return null;
    }

    /**
     * Checks the first four bytes of the PNG signature, so at least 4 bytes are needed.
     */
    private static boolean isPng( byte[] data )
    {
        if( data != null && //
                data.length > 3 && //
                (data[0] & 0xff) == 0x89 && //
                data[1] == 0x50 && //
                data[2] == 0x4e && //
                data[3] == 0x47 ) {
            return true;
        }
        return false;
    }

    /**
     * A single marker instance, recognised only by identity.
     */
    private static final ImageRefData accessDeniedData = new ImageRefData( null, null, "ACCESS_DENIED_BY_PERMISSIONS", null, null );

    /**
     * ImageResolver that gives back the byte data of the HTML-Image
     */
    private static class ImageDataResolver extends URLResolver
    {
        private ImageRefData data;

        private StoreMap<String, byte[]> buffer;

        public ImageDataResolver( ImageRefData data )
        {
            super( data.storeName );
            this.data = data;
            // The buffer is bound when the resolver is created; without one, non-file content is
            // null.
            AttachmentBuffer attBuffer = ATTACHMENT_BUFFER.get();
            if( attBuffer != null ) {
                buffer = attBuffer.getStore();
            }
        }

        @SuppressWarnings("resource")
        @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Will only be called if permitted by the active configuration")
        @Override
        public InputStream getContent( InetHtmlDocument.TimeoutProvider timeoutProvider ) throws MalformedURLException, IOException
        {
            InputStream is;
            try {
                PermissionChecker.checkAccessPermission( data.source, data.reportURL );
            } catch( ReportException e ) {
                BaseUtils.error( e );
                return null;
            }
            if( data.source != null && "file".equalsIgnoreCase( data.source.getProtocol() ) ) {
                try {
                    return data.source.openStream();
                } catch( IOException e ) {
                    BaseUtils.error( e );
                    return null;
                }
            } else {
                if( buffer == null ) {
                    return null;
                }
                // This local hides the field of the same name; this.data is the ImageRefData.
                byte[] data = buffer.get( this.data.storeName );
                is = data != null ? new FastByteArrayInputStream( data ) : null;
            }
            return is;
        }
    }

    /**
     * Resolver that allows to set the session where the image is loaded.
     */
    private class SessionImageResolver extends URLResolver
    {
        /**
         * The starting session. The current session may be different compared to when the image is needed, so we mark
         * start and end.
         */
        private RunnableSession session;

        /**
         * The latch that locks while requesting the image.
         */
        private CountDownLatch loadLatch;

        SessionImageResolver( String originalUri, URL base )
        {
            super( originalUri, base );
            // Binds the session of the creating thread, so a background load can run in it.
            this.session = SessionLocator.getCurrent();
        }

        @Override
        public InputStream getContent( InetHtmlDocument.TimeoutProvider timeoutProvider ) throws MalformedURLException, IOException
        {
            RunnableSession session = this.session;
            // The session is applied only once; later calls run in the caller's own context.
            this.session = null;
            if( session == null ) {
                // the session was already used before
                return super.getContent( timeoutProvider );
            }
            session.setThreadLocal();
            try {
                return super.getContent( timeoutProvider );
            } finally {
                session.resetThreadLocal();
            }
        }

        /**
         * Starts loading the remote image in background.
         */
        private void preload()
        {
            try {
                URL fullURL = getFullURL();
                // File URLs are read directly later, so they are not preloaded.
                if( fullURL == null || "file".equalsIgnoreCase( fullURL.getProtocol() ) ) {
                    // no remote image
                    return;
                }
                String imageURL = fullURL.toString();
                Map<String, ImageRefData> resolvedImages = getResolveMap();
                // Skips images that are already resolved or already loading.
                if( resolvedImages.containsKey( imageURL ) || remoteImages.containsKey( imageURL ) ) {
                    // already loaded...
                    return;
                }
                // When denied, the exception is swallowed and nothing is preloaded;
                // resolveImageData checks again.
                PermissionChecker.checkAccessPermission( fullURL, reportURL );

                // The latch is created before the load starts, so the callback never sees a null
                // latch.
                loadLatch = new CountDownLatch( 1 );

                AnimationObserver imageloader = new AnimationObserver()
                {
                    @Override
                    public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height )
                    {
                        // Counts down on completion, abort or error; returning false stops further
                        // updates. awaitLoad blocks until one of these flags arrives.
                        if( (infoflags & (ImageObserver.ABORT | ImageObserver.ALLBITS | ImageObserver.ERROR)) != 0 ) {
                            loadLatch.countDown();
                            return false;
                        }
                        return true;
                    }

                    @Override
                    public boolean doAnimate()
                    {
                        return false;
                    }
                };

                // Passing this resolver makes the load use its getContent and so the bound
                // session.
                RemoteImage image = ImageCache.getStaticInstance().getImage( this, timeoutProvider, false, imageloader );
                if( image != null ) {
                    remoteImages.put( imageURL, image );
                }
            } catch( Exception e ) {
                // failures are ignored
            }
        }

        /**
         * Wait until the image is loaded.
         *
         * @throws InterruptedException of thread is interrupted during waiting
         */
        void awaitLoad() throws InterruptedException
        {
            // Without a preload there is no latch and nothing to wait for.
            if( loadLatch != null ) {
                loadLatch.await();
            }
        }
    }

    /**
     * A class to store image data. It allows to buffer the image data with a map for reuse.
     */
    private static class AttachmentBuffer
    {
        private StoreMap<String, byte[]> store;

        private GUID guid;

        AttachmentBuffer()
        {
            // Each buffer has its own GUID, so references from different buffers differ even when
            // their counters match.
            guid = GUID.generateNew();
        }

        /**
         * Returns the store for the map.
         *
         * @return the store for the map
         */
        public synchronized StoreMap<String, byte[]> getStore()
        {
            // Created on first use; synchronized so a buffer never gets two stores.
            if( store == null ) {
                store = new HardDiskStoreMap<>( CacheStrategy.RarelyUsed );
            }
            return store;
        }
    }

    /**
     * Will replace all found localized image references, which start with {@code IMAGE_PREFIX} and end with
     * {@code IMAGE_SUFFIX}, by the value from the given map under the key of the found reference.
     *
     * @param html the html string to be patched
     * @param replaceMap a map with keys as the localized image references and their replacements as values
     * @return a patched string
     */
    public static String patchImageReferences( String html, Map<String, String> replaceMap )
    {
        if( replaceMap.isEmpty() ) {
            return html;
        }

        int startIndex = html.indexOf( IMAGE_PREFIX );

        if( startIndex < 0 ) {
            return html;
        }

        StringBuilder sb = new StringBuilder( html.length() );

        int lastIndex = 0;

        while( startIndex >= 0 ) {

            // Copies the plain text before each reference.
            if( startIndex > lastIndex ) {
                sb.append( html, lastIndex, startIndex );
                lastIndex = startIndex;
            }

            int endIndex = html.indexOf( IMAGE_SUFFIX, startIndex );

            // A prefix with no suffix after it ends the scan; the rest is copied unchanged below.
            if( endIndex < 0 ) {
                break;
            }

            endIndex += IMAGE_SUFFIX.length();

            String reference = html.substring( startIndex, endIndex );

            String realReference = replaceMap.get( reference );

            // An unknown reference does not advance lastIndex, so its text is copied as it is with
            // the next chunk.
            if( realReference != null ) {
                sb.append( realReference );
                lastIndex = endIndex;
            }

            // find next index to start from
            startIndex = html.indexOf( IMAGE_PREFIX, endIndex );
        }

        // append not processed rest
        if( lastIndex < html.length() ) {
            sb.append( html, lastIndex, html.length() );
        }

        return sb.toString();
    }
}
