package com.inet.report;

import com.inet.font.layout.FontContext;
import com.inet.report.formula.Collations;
import com.inet.report.layout.Layouter;
import com.inet.report.layout.LayoutContext;
import com.inet.report.layout.LayoutException;
import com.inet.report.layout.LayoutSettings;
import com.inet.report.layout.LineProcessor;
import com.inet.report.renderer.FontUtils;
import com.inet.report.renderer.RendererUtils;

public class ReportElementLayouter extends RichTextLayouter {

    /**
     * Create a layouter which collects the layout of the element.
     *
     * @param settings the settings for the layouter
     * @return the created ReportElementLayouter
     */
    static final ReportElementLayouter create2( ReportSettings settings ) {
        // The collector is the only line processor, so lines are gathered for the layout and not
        // drawn.
        LayoutCollector collector = new LayoutCollector();
        LineProcessor lcs[] = new LineProcessor[]
                                                {
                                                    collector
                                                };
        return new ReportElementLayouter( settings, collector, lcs );
    }

    /**
     * Create a layouter.
     * 
     * @param renderer the renderer for the layouter
     * @param collector the collector of the layout
     * @param processors the line processors which receive the lines
     */
    public ReportElementLayouter( ReportRenderer renderer, LayoutCollector collector, LineProcessor[] processors )
    {
        super( renderer, null, collector, new TextChunkPainter(), processors );
    }

    private static final LayoutSettings emptyLayoutSettings = new LayoutSettings();

    /**
     * Layouting of normal elements (e.g. fields, text, etc.)
     *
     * @param el the element to layout
     * @param renderer the renderer of the element
     * @param isdrawer true, if the element is a field element, false if it is a text
     * @return the bottom of the element or 0 if there is nothing to layout
     * @throws ReportException
     */
    public final int layoutElement( Element el, ReportRenderer renderer, boolean isdrawer ) throws ReportException {
        LayoutContext lineCreator = getLineCreator();
        // The width is unbounded, so lines break only at explicit breaks and not at the element
        // edge.
        lineCreator.setMaxWidth( Integer.MAX_VALUE );
        lineCreator.startLayout();
        String str;
        Object rawValue = null;
        if( isdrawer ) {
            str = null;
            FieldElement fe = (FieldElement)el;
            Field f = null;
            try {
                f = fe.getField();
                if( !fe.inCrossTab ) {
                    rawValue = renderer.getDataHandler().getFieldValueByField( false, f );
                    if( rawValue == null ) {
                        str = null;
                    } else {
                        str = fe.formatValue( renderer, rawValue );
                    }
                } else {
                    str = fe.bookmark;
                }
                // For fields of type 12 the formatted string replaces the raw value in the
                // duplicate check below.
                if( f != null && f.type == 12 ) {
                    rawValue = str;
                }
            } catch( Throwable th ) {
                // An exception while reading the field becomes the text of the element and is also
                // reported to the engine as an error message.
                BaseUtils.printStackTrace( th );
                str = String.valueOf( th.getMessage() );
                renderer.getEngine().setErrorMsg( str );
            }

            // Null or empty field text lays out nothing and returns 0.
            if( str == null || str.length() == 0 ) {
                return 0;
            }
            // test if the element need to be rendered
            boolean needsDrawing = RendererUtils.isSuppressIfDuplicated( fe );
            // When a field is suppressed if duplicated, a value equal to the last rendered one
            // returns 0. Otherwise the previous value moves to layoutCache.
            if( needsDrawing ) {
                // test if the last value is different to the current value
                if( renderer.getFormulaContext() != null ) {
                    if( 0 == renderer.getFormulaContext().getComparator().compare( fe.renderCache, rawValue ) ) {
                        return 0;
                    }
                } else {
                    if( 0 == Collations.compare( fe.renderCache, rawValue ) ) {
                        return 0;
                    }
                }

                fe.layoutCache = fe.renderCache;
                fe.renderCache = rawValue;
            }
            try {
                int interpretation = TextInterpretationPropertiesUtils.evalTextInterpretation( fe, renderer );
                switch( interpretation ) {
                    case 1:
                    case 2:
                        Layouter layouter = RichTextLayouter.createTextLayout( interpretation );
                        layouter.init( str, FontUtils.getFont( fe ),
                                FontUtils.getForeColor( fe ),
                                fe.evalLineSpacing( renderer ), fe.evalIndent( renderer ), RendererUtils.getHorizontalAlignment( fe ), 4 );
                        layouter.layout( lineCreator, renderer );
                        break;
                    default:
                        // Plain text uses an empty font context, so interpretations other than 1
                        // and 2 lay out without font or alignment settings.
                        lineCreator.setFontContext( new FontContext( emptyLayoutSettings, 0, 0 ) );
                        lineCreator.addText( str );
                        break;
                }
            } catch( LayoutException e ) {
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( e.toString() );
                }
            }
        } else { // element is a text
            boolean emptyTextSeen = true;
            Paragraph[] texts = ( (Text)el ).paragraphs;
            for( int k = 0; k < texts.length; k++ ) {
                AbstractFontElement[] lines = texts[k].parts;
                for( int i = 0; i < lines.length; i++ ) {
                    Element e1 = lines[i];
                    switch( e1.elementType ) {
                        case 59: // text part
                            str = e1.bookmark;
                            break;
                        case 60: // field part
                            try {
                                str = ( (FieldPart)e1 ).formatValue( renderer,
                                        renderer.getDataHandler().getFieldValueByField( false, e1.getField() ) );
                            } catch( ReportException ex ) {
                                str = ex.getMessage();
                            }
                            break;
                        default:
                            str = "Error - neither text nor field";
                            break;
                    }
                    // Parts that are only whitespace are skipped; if every part is skipped the
                    // method returns 0 without finishing the layout.
                    if( str != null && str.trim().length() != 0 ) {
                        // support this element only with more than whitespaces
                        emptyTextSeen = false;
                        lineCreator.setFontContext( new FontContext( emptyLayoutSettings, 0, 0 ) );
                        try {
                            lineCreator.addText( str );
                        } catch( LayoutException e ) {
                            if( BaseUtils.isDebug() ) {
                                BaseUtils.debug( e.toString() );
                            }
                        }
                    }
                }
            }
            // avoid the execution of the lines without text
            if( emptyTextSeen ) {
                return 0;
            }
        }
        try {
            lineCreator.finishLayout();
        } catch( LayoutException e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e.toString() );
            }
        }
        // The return value is the bottom of the element, its y offset plus its height, not the
        // height of the text.
        return el.yOffset + el.getHeight();
    }
}
