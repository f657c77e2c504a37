package com.inet.report;

import com.inet.annotations.PublicApi;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

/**
 * This class is part of a Paragraph. It is a possible element in a paragraph and cannot be placed anywhere else.
 */
@PublicApi
public class TextPart extends AbstractFontElement
{
  /**
   * Null for a part made by the no-arg constructor. setText and indexOf allow this, but the
   * alignment methods delegate to the paragraph and need it set.
   */
  Paragraph parentParagraph;

  /**
   * Create a new empty TextPart
   */
  TextPart()
  {
    super( 59, null );
  }

  /**
   * Create a new TextPart
   * 
   * @param parent The parent paragraph.
   * @param rep The renderer of this element.
   */
  TextPart( Paragraph parent, RendererBase rep )
  {
    super( 59, rep );
    container = parent.container;
    parentParagraph = parent;
  }

  /**
   * A TextPart has no sub components. Returns null.
   */
  @Override
  public List<? extends ReportComponent> getSubComponents()
  {
    return null;
  }

  /**
   * Return the parent paragraph.
   * 
   * @return paragraph
   */
  public Paragraph getParentParagraph()
  {
    return parentParagraph;
  }

  /**
   * Return the text in this TextPart
   * 
   * @return text element
   */
  public String getText()
  {
    return bookmark;
  }

  /**
   * Set a new text and notify the parent paragraph, if there is one.
   * 
   * @param newValue The new text.
   */
  public void setText( String newValue )
  {
    bookmark = newValue;
    if( parentParagraph != null )
    {
      // The paragraph is told about the change only when the part is attached to one.
      ElementHelper.resetParagraph( parentParagraph );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String paramString()
  {
    return "Element type: " + getTypeAsString() + "\n@ index " + indexOf() + " of " + parentParagraph.paramString() + "\nText: \"" + bookmark
        + "\"";
  }

  /**
   * Locate this part in the containing paragraph. A search will be performed.
   * 
   * @return index or -1 if not found
   */
  @Override
  public int indexOf()
  {
    if( parentParagraph == null )
    {
      return -1;
    }
    if( parentParagraph.parts == null )
    {
      return -1;
    }
    // Matches by identity, so a different part with the same text is not found. A part missing
    // from the paragraph's array yields -1.
    for( int i = 0; i < parentParagraph.parts.length; i++ )
    {
      if( parentParagraph.parts[i] == this )
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Serialize element
   * 
   * @param pw the writer to write to
   * @param indent the indent depth
   */
  @Override
  void writeContent( PrintWriter pw, int indent )
  {
    String indentStr = BaseUtils.getIndent( indent );
    indent++;
    pw.print( indentStr + "<Element" + ReportXmlWriter.attribute( "type", getTypeAsString() ) + ">\n" );
    writeXml( pw, indent );
    if( bookmark != null )
    {
      // Carriage returns are removed from the stored text itself, not only from the output, so
      // serializing changes the text.
      bookmark = bookmark.replaceAll( "\r", "" );
      pw.print( indentStr + "  " + ReportXmlWriter.toXmlText( bookmark ) + "\n" );
    }
    pw.print( indentStr + "</Element>\n" );
  }

  /**
   * Parse text and append it to the current text
   * 
   * @param str the text to append
   * @param params the parser map
   */
  @Override
  public void parseText( String str, Map<String, Object> params )
  {
    String txt = getText();
    // A part without text counts as empty, so appending "abc" gives "abc".
    if( txt == null )
    {
      txt = "";
    }
    // Goes through setText so the parent paragraph is notified as well.
    setText( txt.concat( str ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getHorAlign()
  {
    // Alignment belongs to the paragraph. Every part of the same paragraph reads and writes the
    // same value.
    return parentParagraph.getHorAlign();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FormulaField getHorAlignFormula()
  {
    return parentParagraph.getHorAlignFormula();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHorAlign( int horAlign )
  {
    parentParagraph.setHorAlign( horAlign );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHorAlignFormula( FormulaField alignFormulaField )
  {
    parentParagraph.setHorAlignFormula( alignFormulaField );
  }
}
