package com.inet.report.layout.richhtml;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontFamily;
import com.inet.font.FontProvider;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.html.InetHtmlConfiguration;
import com.inet.html.InetHtmlDocument;
import com.inet.html.InetHtmlFactory;
import com.inet.html.InetHtmlFontFactory;
import com.inet.html.PainterFactory;
import com.inet.html.css.CSS;
import com.inet.html.css.HTML;
import com.inet.html.css.Styles;
import com.inet.html.parser.CssParser;
import com.inet.html.parser.converter.AttributeValue;
import com.inet.html.parser.converter.FontSize;
import com.inet.html.parser.converter.LengthUnit;
import com.inet.html.views.HtmlRootView;
import com.inet.lib.json.FastStringReader;
import com.inet.lib.util.ColorUtils;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.report.AbstractFontElement;
import com.inet.report.BaseUtils;
import com.inet.report.FieldElement;
import com.inet.report.PageBreakInfo;
import com.inet.report.ReportRenderer;
import com.inet.report.RichTextLayouter;
import com.inet.report.TextInterpretationPropertiesUtils;
import com.inet.report.layout.LayoutCallback;
import com.inet.report.layout.TextChunk;
import com.inet.report.renderer.ElementFontUtils;
import com.inet.report.renderer.RendererUtils;
import com.inet.report.renderer.base.RenderSession;
import com.inet.report.renderer.doc.DocumentSettings;
import com.inet.thread.SessionLocator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.swing.JEditorPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Position;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A layouter for HTML documents
 *
 */
public abstract class RichHtmlLayouter2 {
    /**
     * An AWT font that carries the FontLayout it was created from. Layout metrics are in units 15
     * times the font size (see getFont), so every measurement here is divided by 15.
     */
    static class LayoutFont extends Font {
        private final FontLayout layout;
        private com.inet.report.renderer.doc.DocumentSettings renderer;
        private InetHtmlFontFactory fontFactory;

        /**
         * Constructor.
         * @param attributes the font attributes.
         * @param layout the layout for this font.
         * @param renderer the rich text renderer to calculate the string bounds.
         * @param fontFactory the current font factory
         */
        private LayoutFont( Map<? extends AttributedCharacterIterator.Attribute, ?> attributes, FontLayout layout,
                com.inet.report.renderer.doc.DocumentSettings renderer, InetHtmlFontFactory fontFactory ) {
            super( attributes );
            this.layout = layout;
            this.renderer = renderer;
            this.fontFactory = fontFactory;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Rectangle2D getStringBounds( char[] chars, int beginIndex, int limit, FontRenderContext frc ) {
            String s = new String( chars, beginIndex, limit - beginIndex );
            // This plain width is only used by the fallback return below.
            float w = layout.stringWidth( s ) / 15.0F;
            // When the document renderer supports this layout, the text is measured by the
            // renderer instead. Its callback may be called for several chunks, so the bounds keep
            // the largest right edge and the tallest chunk seen.
            if( renderer != null && renderer.supportsFont( layout ) ) {
                // rich html
                TextChunk chunk = new TextChunk( s, new FontContext( layout, 0, getStyle() ) );
                Point2D size = new Point2D.Double();
                renderer.layoutText( chunk, 0, 0, 0, ( textChunk, x, y, z ) -> {
                    FontLayout layout2 = textChunk.getFontLayout();
                    double h = Math.max( size.getY(), ( layout2.getAscent() + layout2.getDescent() + layout2.getLeading() )
                            / 15.0F );
                    size.setLocation( Math.max( size.getX(), ( x + layout2.stringWidth( textChunk.getText() ) )
                            / 15.0F ), h );
                } );
                return new Rectangle2D.Double( 0, 0, size.getX(), size.getY() );
            }
            float h = ( layout.getAscent() + layout.getDescent() + layout.getLeading() ) / 15.0F;
            return new Rectangle2D.Float( 0f, 0f, w, h );
        }

        /**
         * get the font layout used for rendering
         *
         * @return a FontLayout object
         */
        public FontLayout getFontLayout() {
            return layout;
        }

        @Override
        public boolean canDisplay(char c) {
            // Matches canDisplayUpTo: with a document renderer every character counts as
            // displayable, otherwise the layout decides.
            return renderer != null ? true : layout.canDisplay(c);
        }

        @Override
        public int canDisplayUpTo(String value) {
            if (renderer != null) {
                // rich html can handle all
                return -1;
            } else {
                // Returns the index of the first character the layout cannot show, or -1 when all
                // can be shown or the string is empty.
                int l = value.length();
                for (int i = 0; i < l; i++) {
                    char c = value.charAt(i);
                    if (!layout.canDisplay(c)) {
                        return i;
                    }
                }
            }
            return -1;
        }


        @Override
        public boolean equals( Object obj ) {
            // Equal only to another object of exactly this class with the same float size. The
            // layout and renderer are not compared.
            return super.equals( obj ) && obj.getClass() == getClass() && ((Font)obj).getSize2D() == getSize2D() ;
        }

        @Override
        public int hashCode() {
            // Adding 1 still keeps the hash consistent with equals, because equal objects are also
            // equal under super.equals.
            return super.hashCode() + 1;
        }

        @Override
        public Font deriveFont( float size ) {
            return deriveFont( getStyle(), size );
        }
        @Override
        public Font deriveFont( int style ) {
            return deriveFont( style, getSize2D() );
        }
        @Override
        public Font deriveFont( int style, float size ) {
            // Derived fonts go back through the factory, so they are again backed by a FontLayout.
            // A null sample text becomes " " in getFont.
            return fontFactory.getFont( getName(), style, size, null );
        }
    }

    /**
     * Matched by prefix against family names, so any family whose name starts with one of these
     * entries counts.
     */
    private final static List<String> preferredFonts = Arrays.asList( "DejaVu Sans", "Serif.plain", "Lucida Sans Unicode", "MS Gothic", "Arial Unicode" );

    /**
     * Cached styles for alignments 0 and 1 only. Other alignments build fresh styles on every
     * call.
     */
    private Styles baseStyles;

    private DocumentSettings docRenderer;

    /**
     * A set of fonts that are used by this layouter.
     */
    private Set<FontFamily> usedFamilies = new HashSet<>();

    static {
        // register the HTML editor kit
        JEditorPane.registerEditorKitForContentType("text/html", "com.inet.html.InetHtmlEditorKit");

        AttributeValue value = AttributeValue.INHERIT;

        // init DPI for font creation
        LengthUnit.setSystemDPI( 96 );

        //-- configure HTML logging

        final Logger logger = LogManager.getLogger( "HTML(advanced)" );      // will be propagated as log level for the HTML logger

        // setValue runs whenever the log level configuration changes. The stream redirection and
        // level update are done on the common pool, so they may not be in effect yet when setValue
        // returns.
        new ConfigValue<String>( ConfigKey.LOG_LEVELS ) {
            @Override
            protected void setValue( String strValue ) throws IllegalArgumentException {
                super.setValue( strValue );
                ForkJoinPool.commonPool().execute( () -> {
                    PrintStream logStream = LogManager.getLogStream();
                    if(logStream != null) {
                        // ensure that the logging goes to the log stream
                        com.inet.html.utils.Logger.setLogStream( new PrintStream(logStream) {
                            @Override
                            public void println( String x ) {
                                // The prefix is exactly 10 characters, e.g. "[WARNING ]", and
                                // matching is case-sensitive. Shorter lines and unknown prefixes
                                // are printed unchanged.
                                if(x != null && x.length() > 10) {       // filter the [debug   ] prefix
                                    String s = x.substring( 0, 10 );
                                    String msg = x.substring( 10 ).trim();
                                    switch (s) {
                                    case "[CRITICAL]":
                                        logger.fatal( msg );
                                        return;
                                    case "[ERROR   ]":
                                        logger.error( msg );
                                        return;
                                    case "[WARNING ]":
                                        logger.warn( msg );
                                        return;
                                    case "[info    ]":
                                        logger.info( msg );
                                        return;
                                    case "[debug   ]":
                                        logger.debug( msg );
                                        return;
                                    }
                                }
                                super.println( x );
                            }
                        });
                    }
                    // The level is passed on even when there is no log stream.
                    com.inet.html.utils.Logger.setLogLevel( logger.getLogLevel() );
                } );
            }
        };
    }

    /**
     * Create a new HTML layouter.
     * @param renderer the external renderer for HTML content.
     */
    public RichHtmlLayouter2( DocumentSettings renderer ) {
        docRenderer = renderer;
    }


    /**
     * Lays out the HTML text of a field, if not done yet, and returns the height of the part that is painted next.
     *
     * @param field the field
     * @param htmlText the HTML text of the field
     * @param remainingHeight the height that is available in twips
     * @param renderer the renderer
     * @return the height in twips
     */
    public abstract int measureHeight( FieldElement field, String htmlText, int remainingHeight, ReportRenderer<?> renderer );

    /**
     * Paints the part of the field that was measured last and moves to the next part.
     *
     * @param field the field
     * @param renderer the renderer
     */
    public abstract void paint( FieldElement field, ReportRenderer<?> renderer );

    /**
     * Returns the HTML of the part of the field that is written next and moves to the next part.
     *
     * @param field the field
     * @param originalText the HTML text of the field
     * @param height the height that is available in twips
     * @return the HTML of the part
     */
    public abstract String getPagedText( FieldElement field, String originalText, int height );

    /**
     * Calculates the height of the next part of an HTML field.
     *
     * @param field the field
     * @param htmlText the HTML text of the field
     * @param maxHeight the height that is available in twips
     * @param renderer the renderer
     * @return the height in twips
     */
    public int computeHeight( FieldElement field, String htmlText, int maxHeight, ReportRenderer<?> renderer ) {
        return measureHeight( field, htmlText, maxHeight, renderer );
    }

    /**
     * Writes the part of an HTML field whose height was calculated last.
     *
     * @param field the field
     * @param renderer the renderer
     */
    public void writeElement( FieldElement field, ReportRenderer<?> renderer ) {
        paint( field, renderer );
    }

    /**
     * Check if the field has a layout of its HTML that is not completely rendered.
     *
     * @param field the field
     * @return true if a layout exists
     */
    protected boolean hasLayout( FieldElement field ) {
        PageBreakInfo pageBreakInfo = RichTextLayouter.getPageBreakInfo( field );
        return pageBreakInfo instanceof TextLayoutState && ( (TextLayoutState)pageBreakInfo ).getPageView() != null;
    }

    /**
     * Get or create the layout state of the field.
     *
     * @param field the field
     * @return the state
     */
    protected TextLayoutState getLayoutState( FieldElement field ) {
        return getOrCreateState( field );
    }

    /**
     * Prepares the rendering of a field whose height was calculated.
     *
     * @param field the field
     * @throws IllegalStateException if the field was not layouted
     */
    protected void prepareLayout( FieldElement field ) {
        checkLayouted( field );
        getOrCreateState( field ).clearPending();
    }

    /**
     * Adds the hyperlinks of the painted views to the renderer.
     *
     * @param renderer the renderer that receives the links
     * @param g the graphics of the painted part
     * @param view the painted view
     * @param baseUrl the base URL of relative links
     * @param pageView the page view of the document
     * @param startPaintPos the position in twips where the painted part starts
     */
    protected void addLinks( ReportRenderer<?> renderer, Graphics2D g, View view, String baseUrl, HtmlPageView pageView, int startPaintPos ) {
        collectLinks( renderer, g, view, baseUrl, pageView, startPaintPos );
    }

    /**
     * Create a new doc instance.
     * @param baseUrl the base url (for resolving relative images)
     * @param fontElement the element whose font settings are used as default styles
     * @return the new document
     */
    InetHtmlDocument createDocument( String baseUrl, AbstractFontElement fontElement ) {
        // Each call returns a new document that has the element's font as default styles, print
        // media and an optional base URL.
        InetHtmlDocument document = new InetHtmlDocument();
        document.setAsynchronousLoadPriority(-1); // load synchronously
        document.setPreservesUnknownTags(false); // use a validating parser to avoid odd situations
        document.setTokenThreshold(100000);      // increase the token threshold for big documents
        document.putProperty( "IgnoreCharsetDirective", Boolean.TRUE );   // ignore the charset directive

        // default styles based on font settings for the element

        MutableAttributeSet tempAttributes = new SimpleAttributeSet();

        int fontSize = ElementFontUtils.getFontSize( fontElement ); //in points
        tempAttributes.addAttribute(CSS.Attribute.FONT_SIZE, new FontSize(fontSize));
        String font = ElementFontUtils.getFontName( fontElement );
        CSS.setFontFamily( tempAttributes, font );

        int style = ElementFontUtils.getFontStyle( fontElement );
        CSS.setFontWeight(tempAttributes, (style & Font.BOLD) != 0);
        CSS.setFontStyle(tempAttributes, (style & Font.ITALIC) != 0);
        int textdecoration = 0;
        // Style bits 4 and 8 sit above Font.BOLD and Font.ITALIC. Underline maps to 1 and
        // strikethrough to 4, so both together give 5.
        if ((style & 4) != 0) {    // UNDERLINE
            textdecoration++;
        }
        if ((style & 8) != 0) {    // STRIKETHROUGH
            textdecoration += 4;
        }
        if (textdecoration != 0) {
            CSS.setTextDecoration(tempAttributes, textdecoration);
        }

        int color = ElementFontUtils.getFontColor( fontElement );
        // Only the RGB parts of the font color are used.
        CSS.setTextColor(tempAttributes, new Color(ColorUtils.getRed(color), ColorUtils.getGreen(color), ColorUtils.getBlue( color )));


        document.putProperty( InetHtmlDocument.PROPERTY_DEFAULT_FONT, tempAttributes );

        document.putProperty( InetHtmlDocument.PROPERTY_PERSISTENT_STYLES, createStyles(RendererUtils.getAlignment(fontElement)) );

        document.putProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );
        // A malformed base URL is logged, and the document is then used without a "stream"
        // property.
        if (baseUrl != null && baseUrl.trim().length() > 0) {
            try {
                URL hrl = new URL( baseUrl );
                document.putProperty( "stream", hrl );
            } catch (MalformedURLException e) {
                BaseUtils.error(e);
            }
        }
        try {
            document.remove(0, 1);
        } catch (BadLocationException e) {
            BaseUtils.printStackTrace(e);
        }
        return document;
    }

    private Styles createStyles( int alignment ) {
        // Alignments 2, 3 and 4 add a text-align rule. Any value other than 0 or 1 also bypasses
        // the cache; for example 5 is parsed on every call and adds no rule.
        boolean dynamic = alignment != 0 && alignment != 1;

        // prevent caching CSS for centered, right aligned and justified text
        if( baseStyles != null && !dynamic ) {
            return baseStyles;
        }

        Styles c = new Styles( "CC_BASE" );
        // getBaseStyleSheet can be overridden in the package. The cached styles hold whatever it returned on
        // the first non-dynamic call.
        String css = getBaseStyleSheet();
        if( dynamic ) {
            switch( alignment ) {
            case 2:
                css += "\nBODY {text-align: center;}";
                break;
            case 3:
                css += "\nBODY {text-align: right;}";
                break;
            case 4:
                css += "\nBODY {text-align: justify;}";
                break;
            default:
            }
        }
        CssParser parser = new CssParser( css, c, null, true, true );
        try {
            parser.parse();
        } catch( IOException e ) {
            // After a parse error the partly filled styles are still returned, and cached when not
            // dynamic.
            BaseUtils.error( e );
        }
        if( !dynamic ) {
            baseStyles = c;
        }
        return c;
    }

    /**
     * Get the base CSS used for rendering
     *
     * @return a CSS String
     */
    String getBaseStyleSheet() {
        return "BODY {margin:0px;}";        // avoid the browser default
    }

    /**
     * Get or create the internal state of a text field
     *
     * @param field the field
     * @return the current state
     */
    protected TextLayoutState getOrCreateState( com.inet.report.Element field ) {
        // Any other kind of PageBreakInfo on the field is replaced by a fresh state that is still
        // pending.
        PageBreakInfo pageBreakInfo = RichTextLayouter.getPageBreakInfo( field );
        if( !( pageBreakInfo instanceof TextLayoutState ) ) {
            pageBreakInfo = new TextLayoutState();
            RichTextLayouter.setPageBreakInfo( field, pageBreakInfo );
        }
        return (TextLayoutState)pageBreakInfo;
    }

    /**
     * Throws an exception if the element was not layouted.
     * @param field the field.
     * @throws IllegalStateException if the field was not layouted by this layout service.
     */
    protected void checkLayouted( com.inet.report.Element field ) {
        // This checks only that a state exists, not that its pending flag was cleared.
        if( !isLayouted( field ) ) {
            throw new IllegalStateException( "Cannot read runtime render properties of '" + field + "' as it has not been layouted yet" );
        }
    }

    /**
     * Returns true if the element was layouted.
     * @param field the field to check.
     * @return true if the field was layouted.
     */
    protected boolean isLayouted( com.inet.report.Element field ) {
        return RichTextLayouter.getPageBreakInfo( field ) instanceof TextLayoutState;
    }

    public int getPageIndex( FieldElement field ) {
        checkLayouted( field );
        return getOrCreateState( field ).getPageIndex();
    }

    /**
     * Get the document set into the view created by {@link #measureHeight(FieldElement, String, int, ReportRenderer)}.
     * @param field the field
     * @return the document
     */
    public InetHtmlDocument getHtmlDocument( FieldElement field ) {
        checkLayouted( field );
        // The cast relies on the view's document having been created by createDocument.
        return (InetHtmlDocument)getOrCreateState( field ).getPageView().getDocument();
    }

    /**
     * Returns the layouted width of the field.
     *
     * @param field the field
     * @return the width
     */
    public int getWidth( FieldElement field ) {
        checkLayouted( field );
        return getOrCreateState( field ).getWidth();
    }

    public int getHeight( FieldElement field ) {
        checkLayouted( field );
        return getOrCreateState( field ).getHeight();
    }

    /**
     * Create a new document to be rendered.
     *
     * @param field the current field.
     * @param text the html text
     * @param layoutRenderer the current renderer
     * @return the created document
     */
    protected @Nonnull InetHtmlDocument createDocument( FieldElement field, String text, ReportRenderer<?> layoutRenderer ) {

        String baseUrl = TextInterpretationPropertiesUtils.evalBaseUrl( field );
        InetHtmlDocument document1 = createDocument( baseUrl, field );
        document1.setDocumentProperty( InetHtmlDocument.PROPERTY_MEDIA, "print" );
        document1.setDocumentProperty( InetHtmlDocument.PROPERTY_CONFIGURATION, InetHtmlConfiguration.getBrowserConfig() );
        document1.setDocumentProperty( InetHtmlDocument.PROPERTY_BREAK_MODE, InetHtmlDocument.BREAK_MODE_WORDBREAK );
        document1.setDocumentProperty( InetHtmlDocument.PROPERTY_CONNECTION_TIMEOUT, ImageDownloader.timeoutProvider );

        InetHtmlDocument doc;
        try {
            // A null text is parsed as an empty document.
            document1.parse( new FastStringReader( text != null ? text : "" ), 0);
            doc = document1;
        } catch( Exception e ) {
            // After any parse failure the partial document is dropped. An empty one with the same
            // defaults takes its place, and images are still processed on it.
            if(BaseUtils.isError()) {
                BaseUtils.error( e );
            }
            // in case of error simply create a new document
            document1 = createDocument( baseUrl, field );
            doc = document1;
        }
        new ImageDownloader( layoutRenderer.getImageContext() ).downloadAndReplaceImages( doc );
        return doc;
    }

    /**
     * Creates a new font factory for every call.
     *
     * @param renderer the current renderer
     * @return the font factory
     */
    protected InetHtmlFontFactory createFontFactory( final ReportRenderer<?> renderer ) {

        return new InetHtmlFontFactory() {

            /**
             * The session that was current when this factory was created.
             */
            private RenderSession session;

            /**
             * True if preferred fonts are already added.
             */
            private boolean preferredFontsAdded = false;

            {
                // Captures the session of the thread that creates the factory. getFont may later
                // run on other threads.
                session = RenderSession.getCurrent();
            }

            public Font getFont( String name, int fontStyle, int size, String s ) {
                return getFont( name, fontStyle, (float)size, s );
            }

            public boolean requiresText() {
                return true;
            }


            @Override
            public Font getFont( String name, int fontStyle, float size, String s ) {
                // The captured session is bound only when this thread has no session or a
                // different one, and the binding is reset in finally.
                boolean setThreadLocal = !( SessionLocator.exists() && session == RenderSession.getCurrent() );
                if( setThreadLocal ) {
                    session.setThreadLocal();
                }
                try {
                    // query the font

                    FontLayout layout = renderer.getFontLayoutByName( name, fontStyle, Math.round( size * 15.0F ), s != null ? s : " " ).unwrap();
                    if( layout instanceof JavaFontLayout ) {
                        return ( (JavaFontLayout)layout ).getFont();
                    }
                    Map<AttributedCharacterIterator.Attribute, Object> attr = new HashMap<>();
                    attr.put( TextAttribute.FAMILY, layout.getName() );
                    if( ( fontStyle & Font.BOLD ) != 0 ) {
                        // 2.0 is TextAttribute.WEIGHT_BOLD and 0.2 is
                        // TextAttribute.POSTURE_OBLIQUE.
                        attr.put( TextAttribute.WEIGHT, 2f );
                    }
                    if( ( fontStyle & Font.ITALIC ) != 0 ) {
                        attr.put( TextAttribute.POSTURE, 0.2f );
                    }
                    attr.put( TextAttribute.SIZE, size );
                    // The factory passes itself so that deriveFont on the result goes back through
                    // this factory.
                    return new LayoutFont( attr, layout, docRenderer, this );
                } finally {
                    if( setThreadLocal ) {
                        session.resetThreadLocal();
                    }
                }
            }

            /**
             * Searches a font that can display all characters of the given string. Preferred and already used fonts
             * are checked first.
             *
             * @param s the string
             * @param style the font style
             * @param size the size
             * @return a font
             */
            @Override
            public Font searchFontFor( String s, int style, float size ) {
                char[] chars = s.toCharArray();

                // Runs once per factory. Because every call to createFontFactory makes a new
                // factory, the available fonts are scanned again for each one.
                if( !preferredFontsAdded ) {
                    for( FontFamily family : FontProvider.getInstance().getAvailableFonts() ) {
                        if( preferredFonts.stream().filter( name -> family.getName().startsWith( name ) ).findAny().isPresent() ) {
                            usedFamilies.add( family );
                        }
                    }
                    preferredFontsAdded = true;
                }

                // first check all fonts already used
                for( FontFamily family : usedFamilies ) {
                    if( supportsAll( family, style, chars ) ) {
                        return getFont( family.getName(), style, size, s );
                    }
                }

                // then check all fonts
                for( FontFamily family : FontProvider.getInstance().getAvailableFonts() ) {
                    // A newly found family is remembered, so later searches try it first.
                    if( !usedFamilies.contains( family ) && supportsAll( family, style, chars ) ) {
                        usedFamilies.add( family );
                        return getFont( family.getName(), style, size, s );
                    }
                }

                return InetHtmlFontFactory.super.searchFontFor( s, style, size );
            }

            private boolean supportsAll( FontFamily family, int style, char[] chars ) {
                // Coverage is checked at layout size 180, that is 12 times 15, whatever size was
                // requested.
                FontLayout fontLayout = renderer.getFontLayoutByName( family.getName(), style, 180, null ).unwrap();
                for( char c : chars ) {
                    if( !fontLayout.canDisplay( c ) ) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    /**
     * "Attaches" hyperlinks to the LayoutRun. If a View has a Hyperlink references attached in the Model, then add
     * these references as title and as target link.
     *
     * @param callback the layout callback
     * @param g2d the graphics 2d to measure text
     * @param view the current view
     * @param url base url
     * @param rootView the root view
     * @param baseline the baseline in twips
     */
    protected void collectLinks( LayoutCallback callback, Graphics2D g2d, View view, String url, HtmlPageView rootView, int baseline ) {
        // Children are visited first, then the view itself, so every view in the tree is checked
        // for links.
        for( int i = 0; i < view.getViewCount(); i++ ) {
            collectLinks( callback, g2d, view.getView( i ), url, rootView, baseline );
        }
        addLinkClip( view, callback, g2d, view.getElement(), url, rootView, baseline );
    }

    /**
     * Adds a link clip for the view if the element or one of its parents is an anchor with a href.
     */
    private void addLinkClip( View view, LayoutCallback callback, Graphics2D g2d, javax.swing.text.Element element, String url, HtmlPageView rootView, int baseline ) {
        if( element.getParentElement() != null ) {
            // Walks up to the root first, so runs are added from the outermost anchor inward.
            // Nested anchors each add a run for the same view.
            addLinkClip( view, callback, g2d, element.getParentElement(), url, rootView, baseline );
        }
        AttributeSet attributes = element.getAttributes();
        Object nameAttribute = StyleConstants.NameAttribute;
        if( attributes.getAttribute( nameAttribute ) == HTML.Tag.A && attributes.getAttribute( HTML.Attribute.HREF ) != null ) {
            String urlPath = attributes.getAttribute( HTML.Attribute.HREF ).toString();
            // The "blocked:" prefix is matched case-insensitively and removed; the rest is used as
            // the link.
            if( urlPath != null && urlPath.toLowerCase().startsWith( "blocked:" ) ) {
                urlPath = urlPath.substring( "blocked:".length() );
            }
            String title = (String)attributes.getAttribute( com.inet.html.css.HTML.Attribute.TITLE );
            if( title == null ) {
                title = urlPath;
            }

            int p0 = view.getStartOffset();
            int p1 = view.getEndOffset();
            try {
                // A huge allocation keeps modelToView from clipping positions.
                Rectangle tmpRect = new Rectangle( 100000000, 100000000 );
                HtmlRootView htmlRootView = rootView.getRootView();
                Shape rectStart = htmlRootView.modelToView( p0, tmpRect, Position.Bias.Forward );
                Shape rectEnd = htmlRootView.modelToView( p1, tmpRect, Position.Bias.Forward );
                // rectangle dimensions are in pixels
                java.awt.Rectangle boundRect = rectStart.getBounds().createUnion( rectEnd.getBounds2D() ).getBounds();
                // how to check linkLocation for invalid URL? create a URL object -> takes care of:
                // relative vs absolute url
                // leading/trailing spaces considered
                String validatedLinkLocation;
                // Without a base URL the href must be absolute, otherwise MalformedURLException
                // drops the link. With a base, relative hrefs are resolved against it.
                if( url == null || url.length() == 0 ) {
                    URL linkLocationObject = new URL( urlPath );
                    validatedLinkLocation = linkLocationObject.toURI().toString();
                } else {
                    URL baseUrl = new URL( url );
                    URL linkLocationObject = new URL( baseUrl, urlPath );
                    validatedLinkLocation = linkLocationObject.toURI().toString();
                }

                // The baseline is converted from twips to pixels, e.g. 300 / 15 = 20 pixels
                // upward.
                callback.addRun( boundRect.x, boundRect.y - ( baseline / 15 ), boundRect.width, boundRect.height, validatedLinkLocation,
                        title );
            } catch( BadLocationException e1 ) {
                // nothing to do at all.
            } catch( MalformedURLException e ) {
                // A link whose URL cannot be parsed gets no run; this is logged only at debug
                // level.
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not set hyperlink clip:" );
                    BaseUtils.debug( e.getMessage() );
                }
            } catch( URISyntaxException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not set hyperlink clip:" );
                    BaseUtils.debug( e.getMessage() );
                }
            }

        }
    }

    /**
     * Creates a new view for rendering
     *
     * @param viewFactory the view factory
     * @param doc the root view
     * @param el the element
     * @param index the start index
     * @return the view
     */
    protected HtmlPageView createPageView( ViewFactory viewFactory, HtmlRootView doc, javax.swing.text.Element el, int index ) {
        return new HtmlPageView( viewFactory, doc, el, index );
    }

    /**
     * Creates a view factory for rendering
     *
     * @param layoutRenderer the layout renderer
     * @return the factory
     */
    protected ViewFactory getViewFactory( ReportRenderer<?> layoutRenderer ) {
        InetHtmlFactory inetHtmlFactory = new InetHtmlFactory( createPainterFactory(), createFontFactory( layoutRenderer ) );
        // Images are scaled automatically by the factory.
        inetHtmlFactory.setAutoScaleImages( true );
        return inetHtmlFactory;
    }

    /**
     * Creates a painter factory for rendering. This should be overwritten by subclasses that implement additional HTML
     * mechanisms like animations.
     *
     * @return the PainterFactory
     */
    PainterFactory createPainterFactory() {
        return new HtmlPainterFactory();
    }

}
