package com.inet.report.renderer.doc.controller;

import com.inet.font.layout.FontContext;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.BooleanFormatSpec;
import com.inet.report.renderer.doc.CellDistribution;
import com.inet.report.renderer.doc.ComponentLayout;
import com.inet.report.renderer.doc.DateFormatSpec;
import com.inet.report.renderer.doc.DateTimeFormatSpec;
import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.doc.EditableLayout;
import com.inet.report.renderer.doc.FixedLayout;
import com.inet.report.renderer.doc.HtmlLayout;
import com.inet.report.renderer.doc.Layout;
import com.inet.report.renderer.doc.LayoutCallbacks;
import com.inet.report.renderer.doc.NumberFormatSpec;
import com.inet.report.renderer.doc.PageLayoutSupport;
import com.inet.report.renderer.doc.StructureWriter;
import com.inet.report.renderer.doc.StyledLayout;
import com.inet.report.renderer.doc.TableLayout;
import com.inet.report.renderer.doc.TimeFormatSpec;
import com.inet.report.renderer.doc.ValueLayout;

import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hands every item of a page to the part of the document writer that its layout kind names: the document writer
 * itself, its layout in one of the layout kinds, or its structure writer. Items for a kind that the layout does not
 * have are left out, as are markers.
 */
class PageWriterImpl implements PageWriter
{

    @Nonnull
    private final DocumentWriter documentWriter;

    /**
     * Creates the page writer.
     *
     * @param documentWriter the document writer
     */
    PageWriterImpl( @Nonnull DocumentWriter documentWriter )
    {
        this.documentWriter = documentWriter;
    }

    @Override
    public boolean supports( @Nonnull Class<?> layoutClass )
    {
        // Asks for the layout at each call, so the answer follows the layout the document writer
        // holds at that moment.
        return layoutClass.isInstance( documentWriter.getLayout() );
    }

    @Override
    public void writePage( @Nonnull ItemList items ) throws ReportException
    {
        Layout layout = documentWriter.getLayout();
        // Resolved once per page, so a layout with value callbacks gets a single adapter for all
        // the value items of the page.
        ValueLayout valueLayout = valueLayout( layout );
        StructureWriter structureWriter = documentWriter.getStructureWriter();
        // An index loop, because band operations receive the position of their item in the list.
        for( int i = 0; i < items.size(); i++ )
        {
            LayoutItem item = items.get( i );
            // The kind decides the cast below. An item that reports a kind must extend the
            // matching base type, or the cast throws ClassCastException.
            switch( item.layoutKind() )
            {
                // DocumentWriter and Layout items are written to every document; the layout is not
                // checked for them.
                case DocumentWriter:
                    ((DocumentOp)item).write( documentWriter );
                    break;
                case Layout:
                    ((LayoutCommand)item).draw( layout );
                    break;
                case FixedLayout:
                // PaintedLayout items are LayoutOp items too and also go only to a fixed layout.
                case PaintedLayout:
                    if( layout instanceof FixedLayout )
                    {
                        ((LayoutOp)item).write( (FixedLayout)layout );
                    }
                    break;
                case StyledLayout:
                    if( layout instanceof StyledLayout )
                    {
                        ((StyledLayoutCommand)item).write( (StyledLayout)layout );
                    }
                    break;
                case EditableLayout:
                    if( layout instanceof EditableLayout )
                    {
                        ((EditableOperation)item).write( (EditableLayout)layout );
                    }
                    break;
                case ValueLayout:
                    if( valueLayout != null )
                    {
                        ((ValueLayoutCommand)item).write( valueLayout );
                    }
                    break;
                case HtmlLayout:
                    if( layout instanceof HtmlLayout )
                    {
                        ((HtmlCommand)item).draw( (HtmlLayout)layout );
                    }
                    break;
                case TableLayout:
                    if( layout instanceof TableLayout )
                    {
                        ((TableLayoutCommand)item).write( (TableLayout)layout );
                    }
                    break;
                case BandLayout:
                    // Band operations go only to a fixed layout as well, together with their index
                    // in the page.
                    if( layout instanceof FixedLayout )
                    {
                        ((BandOperation)item).apply( i, (FixedLayout)layout );
                    }
                    break;
                case StructureWriter:
                    // Tags are skipped for a document writer without a structure writer.
                    if( structureWriter != null )
                    {
                        ((ElementTag)item).write( structureWriter );
                    }
                    break;
                case ComponentLayout:
                    if( layout instanceof ComponentLayout )
                    {
                        ((ComponentItem)item).write( (ComponentLayout)layout );
                    }
                    break;
                // This writer writes nothing for markers and for any kind not listed.
                case Marker:
                default:
                    break;
            }
        }
    }

    /**
     * The receiver of the field values: the layout itself, or an adapter for a layout that draws values with its own
     * callbacks.
     */
    @Nullable
    private static ValueLayout valueLayout( Layout layout )
    {
        // A layout that is itself a ValueLayout takes precedence over its callbacks.
        if( layout instanceof ValueLayout )
        {
            return (ValueLayout)layout;
        }
        if( layout instanceof LayoutCallbacks )
        {
            return new CallbackValueLayout( (LayoutCallbacks)layout );
        }
        return null;
    }

    /**
     * Passes the values to the value callbacks of a layout.
     */
    private static class CallbackValueLayout implements ValueLayout
    {

        @Nonnull
        private final LayoutCallbacks callbacks;

        CallbackValueLayout( @Nonnull LayoutCallbacks callbacks )
        {
            this.callbacks = callbacks;
        }

        @Override
        public @Nonnull CellDistribution getCellDistribution()
        {
            // Without page layout support, values use the static cell distribution.
            return callbacks instanceof PageLayoutSupport ? ((PageLayoutSupport)callbacks).getCellDistribution() : CellDistribution.staticlayout;
        }

        @Override
        public boolean usesCellLayout()
        {
            // Cells are used exactly when the callbacks also support page layout, which matches
            // getCellDistribution.
            return callbacks instanceof PageLayoutSupport;
        }

        @Override
        public void drawNumber( Number value, String text, NumberFormatSpec format, FontContext fontContext, int align ) throws ReportException
        {
            callbacks.drawNumberValue( value, text, format, fontContext, align );
        }

        @Override
        public void drawDate( Date value, String text, DateFormatSpec format, FontContext fontContext, int align ) throws ReportException
        {
            callbacks.drawDateValue( value, text, format, fontContext, align );
        }

        @Override
        public void drawTime( Date value, String text, TimeFormatSpec format, FontContext fontContext, int align ) throws ReportException
        {
            callbacks.drawTimeValue( value, text, format, fontContext, align );
        }

        @Override
        public void drawDateTime( Date value, String text, DateTimeFormatSpec format, DateFormatSpec dateFormat, TimeFormatSpec timeFormat,
                                  FontContext fontContext, int align ) throws ReportException
        {
            callbacks.drawDateTimeValue( value, text, format, dateFormat, timeFormat, fontContext, align );
        }

        @Override
        public void drawBoolean( Boolean value, String text, BooleanFormatSpec format, FontContext fontContext, int align ) throws ReportException
        {
            callbacks.drawBooleanValue( value, text, format, fontContext, align );
        }
    }
}
